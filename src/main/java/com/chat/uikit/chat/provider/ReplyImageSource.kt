package com.chat.uikit.chat.provider

/** Where a reply's thumbnail comes from: a local file, a remote address, or nowhere. */
internal sealed class ReplyImageSource {
    data class Local(val path: String) : ReplyImageSource()
    data class Remote(val url: String) : ReplyImageSource()
    object Unavailable : ReplyImageSource()
}
