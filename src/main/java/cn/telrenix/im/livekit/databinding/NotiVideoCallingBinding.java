/*
 * Holds the six child views of the noti_video_calling layout, whose root is a CardView. inflate
 * builds the layout and passes its root to bind, and bind can also be called on a root the caller
 * already has. bind finds each child by id in a fixed order and throws on the first missing one,
 * so a returned binding has every field set.
 */
package cn.telrenix.im.livekit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.livekit.R;

/**
 * 视频通话请求
 * 弹窗
 */
public final class NotiVideoCallingBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    @NonNull
    public final ImageView ivAvatar;

    @NonNull
    public final ImageView ivCallAccept;

    @NonNull
    public final ImageView ivCallRefuse;

    @NonNull
    public final LinearLayout llyTouch;

    @NonNull
    public final TextView tvDesc;

    @NonNull
    public final TextView tvName;

    /**
     * Private, so it is only called from bind, after all six lookups have returned non-null views.
     */
    private NotiVideoCallingBinding(@NonNull CardView rootView, @NonNull ImageView ivAvatar,
                                    @NonNull ImageView ivCallAccept, @NonNull ImageView ivCallRefuse,
                                    @NonNull LinearLayout llyTouch, @NonNull TextView tvDesc,
                                    @NonNull TextView tvName) {
        this.rootView = rootView;
        this.ivAvatar = ivAvatar;
        this.ivCallAccept = ivCallAccept;
        this.ivCallRefuse = ivCallRefuse;
        this.llyTouch = llyTouch;
        this.tvDesc = tvDesc;
        this.tvName = tvName;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * parent lends layout params during inflation without being attached to. The root is added
     * only when attachToParent is true, which requires a non-null parent. bind still runs
     * afterwards, so a missing view can throw after the root was already added.
     */
    @NonNull
    public static NotiVideoCallingBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.noti_video_calling, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NotiVideoCallingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NotiVideoCallingBinding bind(@NonNull View rootView) {
        // Set before each lookup, so when the block is left it still holds the id that failed.
        int id;
        missingId:
        {
            // Each miss falls out of the labelled block with id naming the view that was not
            // found. For example, if ivCallRefuse is absent, the lookups for llyTouch, tvDesc and
            // tvName never run and ivCallRefuse is reported.
            id = R.id.ivAvatar;
            ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
            if (ivAvatar != null) {
                id = R.id.ivCallAccept;
                ImageView ivCallAccept = ViewBindings.findChildViewById(rootView, id);
                if (ivCallAccept != null) {
                    id = R.id.ivCallRefuse;
                    ImageView ivCallRefuse = ViewBindings.findChildViewById(rootView, id);
                    if (ivCallRefuse != null) {
                        id = R.id.llyTouch;
                        LinearLayout llyTouch = ViewBindings.findChildViewById(rootView, id);
                        if (llyTouch != null) {
                            id = R.id.tvDesc;
                            TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
                            if (tvDesc != null) {
                                id = R.id.tvName;
                                TextView tvName = ViewBindings.findChildViewById(rootView, id);
                                if (tvName != null) {
                                    // The root must be a CardView, but this cast only happens
                                    // after all six views are found, so a missing view is reported
                                    // before a wrong root type.
                                    return new NotiVideoCallingBinding((CardView) rootView, ivAvatar, ivCallAccept
                                            , ivCallRefuse, llyTouch, tvDesc, tvName);
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName gives the full name, in package:id/entry form, of the last id tried,
        // which is the missing one.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
