package com.chat.uikit.message;

/**
 * Requires channel type 1 and an exact match of both ids; a null uid or peer gives false.
 */
public final class ArchiveRecoveryScope {
    private ArchiveRecoveryScope() {}

    // Archive recovery is only enabled for one fixed personal conversation.
    public static boolean allows(String uid, String peer, byte channelType) {
        return channelType == 1 && "0204597e8e384fca930ec0219d8fc2df".equals(uid)
                && "1072c776350e416a818a0976c9bb8ee2".equals(peer);
    }
}
