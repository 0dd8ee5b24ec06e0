/*
 * Finds an image's position in parallel id arrays. A clientNo match wins, then a messageId match
 * unless that id is "0", otherwise 0. With no clientNo and messageId "0" the result is 0, and null
 * arrays or empty ids never match.
 */
package com.chat.base.customer;

public final class CustomerImageSelection {

    private CustomerImageSelection() {
    }

    public static int indexOf(String[] messageIds, String[] clientNos,
                              String messageId, String clientNo) {
        int index = find(clientNos, clientNo);
        if (index >= 0) return index;
        index = "0".equals(messageId) ? -1 : find(messageIds, messageId);
        return index >= 0 ? index : 0;
    }

    private static int find(String[] values, String expected) {
        if (values == null || expected == null || expected.isEmpty()) return -1;
        for (int index = 0; index < values.length; index++) {
            if (expected.equals(values[index])) return index;
        }
        return -1;
    }
}
