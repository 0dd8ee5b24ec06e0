/*
 * Holds the views of the pop_float_audio layout, whose root is a LinearLayout. inflate builds the
 * layout and hands its root to bind, which casts the root and looks up a single child by id. If
 * that child is absent, bind throws with the resource name of its id.
 */
package cn.telrenix.im.livekit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.livekit.R;

/**
 * 悬浮窗音频模式
 */
public final class PopFloatAudioBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * bind does not look this up; it stores the root itself here, so it is the same LinearLayout
     * as getRoot().
     */
    @NonNull
    public final LinearLayout llyFloatAudioWaiting;

    @NonNull
    public final TextView tvAudioSmall;

    private PopFloatAudioBinding(@NonNull LinearLayout rootView,
                                 @NonNull LinearLayout llyFloatAudioWaiting, @NonNull TextView tvAudioSmall) {
        this.rootView = rootView;
        this.llyFloatAudioWaiting = llyFloatAudioWaiting;
        this.tvAudioSmall = tvAudioSmall;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PopFloatAudioBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PopFloatAudioBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // parent may be null. It only supplies layout params and is added to only when
        // attachToParent is true, which then needs it to be non-null.
        View root = inflater.inflate(R.layout.pop_float_audio, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PopFloatAudioBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // A root that is not a LinearLayout throws ClassCastException here, before the
            // tvAudioSmall lookup is tried.
            LinearLayout llyFloatAudioWaiting = (LinearLayout) rootView;

            // The only lookup. If tvAudioSmall is absent, control leaves the block with id set to
            // it, and the message names tvAudioSmall.
            id = R.id.tvAudioSmall;
            TextView tvAudioSmall = ViewBindings.findChildViewById(rootView, id);
            if (tvAudioSmall != null) {
                return new PopFloatAudioBinding((LinearLayout) rootView, llyFloatAudioWaiting, tvAudioSmall);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
