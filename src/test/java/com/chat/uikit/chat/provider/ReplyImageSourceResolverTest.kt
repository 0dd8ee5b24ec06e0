package com.chat.uikit.chat.provider

import org.junit.Assert.assertEquals
import org.junit.Test

/** A reply's thumbnail: the local file when it exists, else the remote address, else none. */
class ReplyImageSourceResolverTest {
    @Test
    fun localFileWinsThenRemoteThenNothing() {
        assertEquals(ReplyImageSource.Local("/a.jpg"), ReplyImageSourceResolver.resolve(" /a.jpg ", "http://x/a.jpg") { true })
        assertEquals(ReplyImageSource.Remote("http://x/a.jpg"), ReplyImageSourceResolver.resolve("/a.jpg", "http://x/a.jpg") { false })
        assertEquals(ReplyImageSource.Remote("http://x/a.jpg"), ReplyImageSourceResolver.resolve("  ", " http://x/a.jpg") { true })
        assertEquals(ReplyImageSource.Unavailable, ReplyImageSourceResolver.resolve(null, " ") { true })
    }
}
