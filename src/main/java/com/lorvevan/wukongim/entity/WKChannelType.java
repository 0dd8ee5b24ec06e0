/*
 * Byte codes for channel kinds, stored in the channel_type columns.
 */
package com.lorvevan.wukongim.entity;

public final class WKChannelType {
    public static final byte PERSONAL = 1;
    public static final byte GROUP = 2;

    private WKChannelType() {
    }
}
