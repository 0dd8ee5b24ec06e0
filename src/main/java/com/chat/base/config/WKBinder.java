/*
 * Global debug switches held in static fields that anyone can change, all false by default.
 */
package com.chat.base.config;

public class WKBinder {
    public static boolean isDebug = false;

    public static boolean debugHttp = false;
    public static boolean debugGetChatData = false;
}
