/*
 * Gives typed access to act_chat_bg_preview_layout's LinearLayout root, an ImageView and a nested
 * LinearLayout. Both inflate overloads build the tree and hand it to bind, which looks up the two
 * IDs in order and throws on the first missing one; otherwise it passes both views to the private
 * constructor.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ActChatBgPreviewLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivBgPreview;

    @NonNull
    public final LinearLayout llyChatBgSet;

    private ActChatBgPreviewLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBgPreview,
            @NonNull LinearLayout llyChatBgSet) {
        this.rootView = rootView;
        this.ivBgPreview = ivBgPreview;
        this.llyChatBgSet = llyChatBgSet;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActChatBgPreviewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching so that the layout's own root comes back; attachToParent true
     * then adds it to parent, which must be non-null.
     */
    @NonNull
    public static ActChatBgPreviewLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.act_chat_bg_preview_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * ivBgPreview is checked first, so if both views are absent the error names ivBgPreview; if
     * only llyChatBgSet is absent, the second check breaks with id equal to R.id.llyChatBgSet.
     */
    @NonNull
    public static ActChatBgPreviewLayoutBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first view that is not found.
        int id;
        missingId: {
            id = R.id.ivBgPreview;
            ImageView ivBgPreview = ViewBindings.findChildViewById(rootView, id);
            if (ivBgPreview == null) {
                break missingId;
            }

            id = R.id.llyChatBgSet;
            LinearLayout llyChatBgSet = ViewBindings.findChildViewById(rootView, id);
            if (llyChatBgSet == null) {
                break missingId;
            }

            // Reached only when both lookups succeed; the cast fails with ClassCastException for a
            // root that is not a LinearLayout.
            return new ActChatBgPreviewLayoutBinding((LinearLayout) rootView, ivBgPreview, llyChatBgSet);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
