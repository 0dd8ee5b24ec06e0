// Stand-in for the player SDK's AliPlayerFactory (the SDK is not served here).
package com.aliyun.player;

import android.content.Context;

public final class AliPlayerFactory {
    private AliPlayerFactory() { }

    public static AliPlayer createAliPlayer(Context context) { return new AliPlayer(); }

    public static String getSdkVersion() { return "stand-in"; }
}
