/*
 * Carries out the user actions on a moment item: like and unlike, comment or reply, delete, open
 * details, favorite, hide the author, and report. The owner passes in the host activity and a
 * refresh Runnable. Successful server calls run refresh rather than changing the item locally.
 * Failures show a toast. showMore builds a menu whose entries depend on the item, and sends each
 * choice to one of the private actions.
 */
package com.chat.uikit.moment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.chat.base.act.WKWebViewActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.user.collection.CollectionModel;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MomentActionHandler {
    private final Activity activity;
    /**
     * This runs after each successful like, comment, delete or hide. It is the only way those
     * changes show up on screen.
     */
    private final Runnable refresh;

    public MomentActionHandler(Activity activity, Runnable refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    public void toggleLike(MomentItem item) {
        // The target state is computed before the request and captured, so the failure toast
        // matches the action tried. For example, an item already liked sends false and gets the
        // unlike failure text.
        boolean next = !item.liked_by_me;
        MomentModel.getInstance().setLike(item.id, next, new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                refresh.run();
            }

            @Override
            public void onFail(int code, String msg) {
                WKToastUtils.getInstance().showToastFail(next ? "没有点赞成功，请重试" : "没有取消点赞，请重试");
            }
        });
    }

    public void comment(MomentItem item, MomentItem.Comment replyTo) {
        // A top-level comment uses a fixed title. A reply adds the reply target's author name, or
        // the fallback from authorName when that author is missing.
        String title = replyTo == null ? "评论" : ("回复 " + authorName(replyTo.author));
        WKDialogUtils.getInstance().showInputDialog(activity, title, "", "",
                replyTo == null ? "写下你的评论" : "写下你的回复", 1000, text -> {
                    // Input is trimmed and a null becomes empty, so "  ok " is sent as "ok". Blank
                    // input shows a toast and sends no request.
                    String content = text == null ? "" : text.trim();
                    if (content.isEmpty()) {
                        WKToastUtils.getInstance().showToastNormal("内容不能为空");
                        return;
                    }
                    // A reply id of 0L marks a top-level comment; otherwise the replied-to
                    // comment's id is sent.
                    MomentModel.getInstance().comment(item.id, content, replyTo == null ? 0L : replyTo.id, new IRequestResultListener<MomentIdResponse>() {
                        @Override
                        public void onSuccess(MomentIdResponse result) {
                            refresh.run();
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            WKToastUtils.getInstance().showToastFail("内容没有发出去，请重试");
                        }
                    });
                });
    }

    public void confirmDelete(MomentItem item) {
        WKDialogUtils.getInstance().showDialog(activity, "删除这条朋友圈？", "删除后朋友将无法再看到，且不能恢复。",
                true, "取消", "删除", 0, activity.getColor(R.color.red), index -> {
                    // Only index 1, the delete button, continues; cancelling makes no request.
                    if (index != 1) return;
                    MomentModel.getInstance().delete(item.id, new IRequestResultListener<CommonResponse>() {
                        @Override
                        public void onSuccess(CommonResponse result) {
                            refresh.run();
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            WKToastUtils.getInstance().showToastFail("没有删除成功，请重试");
                        }
                    });
                });
    }

    public void openDetail(MomentItem item) {
        Intent intent = new Intent(activity, MomentDetailActivity.class);
        intent.putExtra("moment_id", item.id);
        activity.startActivity(intent);
    }

    public void showMore(View anchor, MomentItem item) {
        // "View details" and "Favorite" are always listed. "Hide this person's moments" and
        // "Report" are added only when the item can't be deleted by the viewer and its author has
        // a non-empty uid. So the viewer's own moment shows two entries and another user's moment
        // shows four.
        List<String> actions = new ArrayList<>();
        actions.add("查看详情");
        actions.add("收藏");
        if (!item.can_delete && item.author != null && !TextUtils.isEmpty(item.author.uid)) {
            actions.add("不看此人的朋友圈");
            actions.add("举报");
        }

        new AlertDialog.Builder(activity)
                .setItems(actions.toArray(new String[0]), (dialog, which) -> {
                    // The choice is sent on by its label text, so each string in the list must
                    // match its comparison below exactly. A label changed in only one place would
                    // do nothing when picked.
                    String action = actions.get(which);
                    if ("查看详情".equals(action)) {
                        openDetail(item);
                    } else if ("收藏".equals(action)) {
                        favorite(item);
                    } else if ("不看此人的朋友圈".equals(action)) {
                        confirmHide(item);
                    } else if ("举报".equals(action)) {
                        report(item);
                    }
                })
                .show();
    }

    private void favorite(MomentItem item) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", 1);
            // Empty moment text is replaced by a media placeholder, so the saved content always
            // has the moment prefix and some text.
            payload.put("content", "[朋友圈] " + (TextUtils.isEmpty(item.content) ? "[朋友圈媒体]" : item.content));
            String uid = item.author == null ? "" : item.author.uid;
            // The collection key is "moment_" plus the item id, and the author's uid is passed in
            // two of the arguments.
            String name = authorName(item.author);
            // channel type 1: personal channel of the author
            CollectionModel.getInstance().collectionsAdd(uid, WKChannelType.PERSONAL, 1, "moment_" + item.id, name, uid, payload.toString(),
                    (code, msg) -> WKToastUtils.getInstance().showToast(code == 200 ? "已收藏" : "收藏失败，请重试"));
        } catch (Exception e) {
            // This catches JSONException from org.json put calls, and any exception thrown while
            // starting the collection request.
            WKToastUtils.getInstance().showToastFail("收藏失败，请重试");
        }
    }

    private void confirmHide(MomentItem item) {
        // The uid is read before the dialog opens. If the author is missing it falls back to an
        // empty string, although showMore only offers this action when the uid is non-empty.
        final String uidToHide = item.author == null ? "" : item.author.uid;
        WKDialogUtils.getInstance().showDialog(activity, "不看此人的朋友圈？", "确认后，对方的朋友圈将不再显示。",
                true, "取消", "确认", 0, activity.getColor(R.color.red), index -> {
                    if (index != 1) return;
                    // The hide request is sent with true. On success it shows a toast and then
                    // refreshes, so the hidden author's moments can drop out of the list.
                    MomentModel.getInstance().hideUser(uidToHide, true, new IRequestResultListener<CommonResponse>() {
                        @Override
                        public void onSuccess(CommonResponse result) {
                            WKToastUtils.getInstance().showToastSuccess("已屏蔽此人的朋友圈");
                            refresh.run();
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            WKToastUtils.getInstance().showToastFail("屏蔽失败，请重试");
                        }
                    });
                });
    }

    private void report(MomentItem item) {
        // This returns quietly when there is no author uid, because the report page needs a
        // personal channel id.
        if (item.author == null || TextUtils.isEmpty(item.author.uid)) return;
        Intent intent = new Intent(activity, WKWebViewActivity.class);
        intent.putExtra("channelType", WKChannelType.PERSONAL);
        intent.putExtra("channelID", item.author.uid);
        // The report page is opened in the in-app web view, with the author's uid passed as a
        // personal channel.
        intent.putExtra("url", WKApiConfig.baseWebUrl + "report.html");
        activity.startActivity(intent);
    }

    /**
     * A null author or an empty name returns the same fixed fallback label. The reply title uses
     * this helper, and so do the favorite's name field.
     */
    private static String authorName(MomentItem.Author author) {
        return author == null || TextUtils.isEmpty(author.name) ? "联结用户" : author.name;
    }
}
