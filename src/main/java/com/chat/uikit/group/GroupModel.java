package com.chat.uikit.group;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelMember;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.Collections;
import java.util.List;


/** A group's members on the server, kept in the IM layer's channel members. */
public class GroupModel extends WKBaseModel {
    private static final GroupModel instance = new GroupModel();

    private GroupModel() {
    }

    public static GroupModel getInstance() {
        return instance;
    }

    /** Fetches the group's members and saves them into the IM layer's channel members. */
    public void syncMembers(String groupNo, ICommonListener listener) {
        request(service().members(groupNo), new IRequestResultListener<List<WKChannelMember>>() {
            @Override
            public void onSuccess(List<WKChannelMember> result) {
                for (WKChannelMember member : result) {
                    member.channelID = groupNo;
                    member.channelType = WKChannelType.GROUP;
                }
                WKIM.getInstance().getChannelMembersManager().saveOrUpdateChannelMembers(result);
                listener.onResult(200, "");
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg);
            }
        });
    }

    /** Takes the member's manager role away; once the server agrees, the stored member is a plain member. */
    public void removeManager(String groupNo, WKChannelMember member, ICommonListener listener) {
        commonRequest(service().removeManager(groupNo, member.memberUID), (code, msg) -> {
            if (code == 200) {
                member.role = 0;
                WKIM.getInstance().getChannelMembersManager().saveOrUpdateChannelMembers(Collections.singletonList(member));
            }
            listener.onResult(code, msg);
        });
    }

    /** Takes the member off the blacklist; once the server agrees, the stored member is in good standing. */
    public void removeBlacklist(String groupNo, WKChannelMember member, ICommonListener listener) {
        commonRequest(service().removeBlacklist(groupNo, member.memberUID), (code, msg) -> {
            if (code == 200) {
                member.status = 1;
                WKIM.getInstance().getChannelMembersManager().saveOrUpdateChannelMembers(Collections.singletonList(member));
            }
            listener.onResult(code, msg);
        });
    }

    private GroupService service() {
        return createService(GroupService.class);
    }
}
