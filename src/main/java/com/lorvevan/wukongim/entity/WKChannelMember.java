package com.lorvevan.wukongim.entity;

public class WKChannelMember {
    public String channelID;
    public byte channelType;
    public String memberUID;
    public String memberName;
    public String memberRemark;
    public String remark;
    /** 1 owner, 2 manager, 0 member. */
    public int role;
    /** 2 blacklisted in the group; otherwise a member in good standing. */
    public int status;
    public String memberAvatarCacheKey;
}
