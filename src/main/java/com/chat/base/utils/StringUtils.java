/*
 * Emptiness checks in which a string of only whitespace counts as empty and a null list counts as
 * empty.
 */
package com.chat.base.utils;

import java.util.List;

public class StringUtils {
    private StringUtils() {
    }

    /** Null, empty or only blanks. */
    public static Boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
