package org.telegram.messenger;

/** The sticker adapters' dp conversion. */
public class AndroidUtilities {
    private AndroidUtilities() {
    }

    public static int dp2(float value) {
        return com.chat.base.utils.AndroidUtilities.dp(value);
    }
}
