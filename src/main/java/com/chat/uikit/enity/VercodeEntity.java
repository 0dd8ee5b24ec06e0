/*
 * Holds invite-related status fields and resolves which status applies.
 */
package com.chat.uikit.enity;

public class VercodeEntity {
    public int status;
    /** 非 0 时优先于 status */
    public int invite_status;
    public String invite_url;
    public String invite_code;

    /**
     * 获取有效的状态
     */
    public int getEffectiveStatus() {
        // 优先使用 invite_status
        if (invite_status != 0) return invite_status;
        // invite_status is zero here, so the plain status is used; for example invite_status 0 and
        // status 2 give 2.
        return status;
    }
}
