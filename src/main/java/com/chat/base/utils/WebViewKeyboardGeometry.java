/*
 * Returns the larger of the navigation bar height and the part of the root hidden below the
 * visible frame, with neither going below zero.
 */
package com.chat.base.utils;

final class WebViewKeyboardGeometry {
    private WebViewKeyboardGeometry() {
    }

    static int bottomInset(int navigationBottom, int rootBottom, int visibleBottom) {
        return Math.max(
                Math.max(0, navigationBottom),
                Math.max(0, rootBottom - visibleBottom)
        );
    }
}
