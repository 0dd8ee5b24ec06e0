package com.chat.base.config;

/** Local folders the modules share, and avatar addresses by channel. */
public class WKConstants {
    /** Downloaded chat files; set by the file module's init. */
    public static String fileDir = "";
    /** Downloads before Android 10, in the public Downloads folder; set by WKBaseApplication.init. */
    public static String chatDownloadFileDir = "";
    /** Voice files; set by WKBaseApplication.init. */
    public static String voiceDir = "";

    private WKConstants() {
    }

    /** Channel type 2 is a group; any other channel is a person. */
    public static String getAvatarURL(String channelId, Byte channelType) {
        return channelType != null && channelType == 2
                ? WKApiConfig.getGroupAvatarUrl(channelId)
                : WKApiConfig.getAvatarUrl(channelId);
    }
}
