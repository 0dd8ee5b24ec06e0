/*
 * True only for a non-null collection holding at least one element.
 */
package com.chat.base.utils;

import java.util.Collection;

public class WKReader {
    private WKReader() {
    }

    public static boolean isNotEmpty(Collection<?> list) {
        return list != null && !list.isEmpty();
    }
}
