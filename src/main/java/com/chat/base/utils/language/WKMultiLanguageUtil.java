package com.chat.base.utils.language;

import java.util.Locale;

/** The app's language as a switch type: "cn" for Chinese, "en" otherwise. */
public class WKMultiLanguageUtil {
    private WKMultiLanguageUtil() {
    }

    private static class Holder {
        private static final WKMultiLanguageUtil INSTANCE = new WKMultiLanguageUtil();
    }

    public static WKMultiLanguageUtil getInstance() {
        return Holder.INSTANCE;
    }

    public String getSwitchType() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? "cn" : "en";
    }
}
