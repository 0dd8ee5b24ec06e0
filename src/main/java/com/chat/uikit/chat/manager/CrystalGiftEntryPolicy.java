/*
 * Treats only response code 200 as success, and replaces a null, empty or whitespace-only server
 * message with a fixed configuration fallback text.
 */
package com.chat.uikit.chat.manager;

/** 金豆赠送公共入口的成功条件与用户可见失败文案。 */
public final class CrystalGiftEntryPolicy {

    private static final String CONFIGURATION_FALLBACK = "金豆赠送尚未完成服务配置，请稍后再试";

    private CrystalGiftEntryPolicy() {
    }

    public static boolean shouldOpenComposer(int responseCode) {
        return responseCode == 200;
    }

    public static String failureMessage(String serverMessage) {
        return serverMessage == null || serverMessage.trim().isEmpty()
                ? CONFIGURATION_FALLBACK
                : serverMessage;
    }
}
