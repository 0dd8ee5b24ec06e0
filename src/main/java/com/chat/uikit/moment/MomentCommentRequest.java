/*
 * Request body for a moment comment, holding the text and the id passed as replyCommentId to
 * MomentModel.comment.
 */
package com.chat.uikit.moment;

public class MomentCommentRequest {
    public String content;
    public long reply_comment_id;

    public MomentCommentRequest(String content, long replyCommentId) {
        this.content = content;
        this.reply_comment_id = replyCommentId;
    }
}
