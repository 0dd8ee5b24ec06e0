/*
 * Chooses an image source. A trimmed local path wins if localExists confirms it; otherwise a
 * trimmed non-empty remote URL is used; otherwise the result is Unavailable.
 */
package com.chat.uikit.chat.provider

internal object ReplyImageSourceResolver {
    fun resolve(localPath: String?, remoteUrl: String?, localExists: (String) -> Boolean): ReplyImageSource {
        val path = localPath?.trim().orEmpty()
        if (path.isNotEmpty() && localExists(path)) {
            return ReplyImageSource.Local(path)
        }
        val url = remoteUrl?.trim().orEmpty()
        return if (url.isNotEmpty()) ReplyImageSource.Remote(url) else ReplyImageSource.Unavailable
    }
}
