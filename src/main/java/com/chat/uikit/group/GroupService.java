package com.chat.uikit.group;

import com.chat.base.net.entity.CommonResponse;
import com.lorvevan.wukongim.entity.WKChannelMember;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** The group API. */
public interface GroupService {
    /** The group's members with their role and status. */
    @GET("groups/{group_no}/members")
    Observable<List<WKChannelMember>> members(@Path("group_no") String groupNo);

    /** The owner takes the member's manager role away. */
    @DELETE("groups/{group_no}/managers/{uid}")
    Observable<CommonResponse> removeManager(@Path("group_no") String groupNo, @Path("uid") String uid);

    /** The owner or a manager takes the member off the group's blacklist. */
    @DELETE("groups/{group_no}/blacklist/{uid}")
    Observable<CommonResponse> removeBlacklist(@Path("group_no") String groupNo, @Path("uid") String uid);
}
