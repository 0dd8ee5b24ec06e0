/*
 * A lazily created singleton that turns moment operations into MomentService calls. Each result
 * goes to the given listener through the base model's request helper, except create, which uses
 * SocialRequest.request. The JVM initialises Holder's INSTANCE on the first getInstance call.
 */
package com.chat.uikit.moment;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.social.SocialRequest;

public class MomentModel extends WKBaseModel {

    private static class Holder {
        private static final MomentModel INSTANCE = new MomentModel();
    }

    private MomentModel() {
    }

    public static MomentModel getInstance() {
        return Holder.INSTANCE;
    }

    public void list(long beforeId, int pageSize, IRequestResultListener<MomentListResponse> listener) {
        request(createService(MomentService.class).list(beforeId, pageSize), listener);
    }

    public void create(MomentCreateRequest request, IRequestResultListener<MomentIdResponse> listener) {
        SocialRequest.request(createService(MomentService.class).create(request), listener);
    }

    public void detail(long momentId, IRequestResultListener<MomentItem> listener) {
        request(createService(MomentService.class).detail(momentId), listener);
    }

    public void delete(long momentId, IRequestResultListener<CommonResponse> listener) {
        request(createService(MomentService.class).delete(momentId), listener);
    }

    public void setLike(long momentId, boolean liked, IRequestResultListener<CommonResponse> listener) {
        // liked is the wanted state and not a toggle: true calls like, false calls unlike.
        request(liked ? createService(MomentService.class).like(momentId) : createService(MomentService.class).unlike(momentId), listener);
    }

    public void comment(long momentId, String content, long replyCommentId, IRequestResultListener<MomentIdResponse> listener) {
        // The content and replyCommentId become a MomentCommentRequest sent as the request body.
        request(createService(MomentService.class).comment(momentId, new MomentCommentRequest(content, replyCommentId)), listener);
    }

    public void hideUser(String userUID, boolean hidden, IRequestResultListener<CommonResponse> listener) {
        // hidden chooses between hideUser and unhideUser for the same uid.
        request(hidden ? createService(MomentService.class).hideUser(userUID) : createService(MomentService.class).unhideUser(userUID), listener);
    }
}
