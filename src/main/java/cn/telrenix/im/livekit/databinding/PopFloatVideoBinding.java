/*
 * Holds the views of the pop_float_video layout, a CardView root that contains one LiveKit
 * SurfaceViewRenderer. inflate builds the layout and passes it to bind, which casts the root and
 * finds the renderer by id, throwing if it is absent.
 */
package cn.telrenix.im.livekit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.livekit.R;

import io.livekit.android.renderer.SurfaceViewRenderer;

/**
 * 悬浮窗视频模式
 */
public final class PopFloatVideoBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    /**
     * bind assigns the root itself here, so frySmall and getRoot() are the same CardView.
     */
    @NonNull
    public final CardView frySmall;

    /**
     * Found below the root by id. This class only stores it and does not initialise it.
     */
    @NonNull
    public final SurfaceViewRenderer mineRender;

    private PopFloatVideoBinding(@NonNull CardView rootView, @NonNull CardView frySmall,
                                 @NonNull SurfaceViewRenderer mineRender) {
        this.rootView = rootView;
        this.frySmall = frySmall;
        this.mineRender = mineRender;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static PopFloatVideoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PopFloatVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        View root = inflater.inflate(R.layout.pop_float_video, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PopFloatVideoBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // The cast runs before the lookup, so a root of another class throws
            // ClassCastException even if mineRender exists.
            CardView frySmall = (CardView) rootView;

            id = R.id.mineRender;
            SurfaceViewRenderer mineRender = ViewBindings.findChildViewById(rootView, id);
            if (mineRender != null) {
                return new PopFloatVideoBinding((CardView) rootView, frySmall, mineRender);
            }
        }
        // Reached only when mineRender is missing, so the message always names mineRender's
        // resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
