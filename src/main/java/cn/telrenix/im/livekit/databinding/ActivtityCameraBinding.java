/*
 * Wraps the root of the activtity_camera layout, a ConstraintLayout with no child views bound, so
 * the binding gives access to that root only. inflate builds the layout and passes it to bind,
 * which checks the root and casts it.
 */
package cn.telrenix.im.livekit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import cn.telrenix.im.livekit.R;

public final class ActivtityCameraBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    private ActivtityCameraBinding(@NonNull ConstraintLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * parent only supplies layout params to the inflater. The root is added to it only when
     * attachToParent is true, which needs a non-null parent.
     */
    @NonNull
    public static ActivtityCameraBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activtity_camera, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivtityCameraBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivtityCameraBinding bind(@NonNull View rootView) {
        // Casting null would succeed and store a null root, so null is rejected here with the
        // message rootView. A root of another class throws ClassCastException on the next line.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new ActivtityCameraBinding((ConstraintLayout) rootView);
    }
}
