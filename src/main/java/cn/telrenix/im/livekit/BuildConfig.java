package cn.telrenix.im.livekit;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "cn.telrenix.im.livekit";
    public static final String BUILD_TYPE = "debug";
}
