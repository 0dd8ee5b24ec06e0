// Stand-in for the player SDK's TrackInfo (the SDK is not served here).
package com.aliyun.player.nativeclass;

public class TrackInfo {
    public enum Type { TYPE_VIDEO, TYPE_AUDIO, TYPE_SUBTITLE, TYPE_VOD }

    private int index = -1;
    private int videoBitrate;

    public int getIndex() { return index; }
    public int getVideoBitrate() { return videoBitrate; }
}
