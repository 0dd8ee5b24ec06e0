/*
 * Gives typed access to act_chat_bg_setting_layout's LinearLayout root, a nested LinearLayout and
 * a RecyclerView. The inflate overloads build the tree and pass it to bind, which finds both IDs
 * in order and throws at the first that is absent; otherwise it builds the binding through the
 * private constructor.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ActChatBgSettingLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout chooseFromAlbum;

    @NonNull
    public final RecyclerView recyclerView;

    private ActChatBgSettingLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout chooseFromAlbum,
            @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.chooseFromAlbum = chooseFromAlbum;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActChatBgSettingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater returns the layout's own root because attachToRoot is false. Attaching happens
     * afterwards through addView, so a null parent with attachToParent true throws
     * NullPointerException.
     */
    @NonNull
    public static ActChatBgSettingLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.act_chat_bg_setting_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * chooseFromAlbum is checked before recyclerView, so when both are absent only chooseFromAlbum
     * is reported; the binding is never built with a missing view.
     */
    @NonNull
    public static ActChatBgSettingLayoutBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first view that is not found.
        int id;
        missingId: {
            id = R.id.chooseFromAlbum;
            LinearLayout chooseFromAlbum = ViewBindings.findChildViewById(rootView, id);
            if (chooseFromAlbum == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            return new ActChatBgSettingLayoutBinding((LinearLayout) rootView, chooseFromAlbum, recyclerView);
        }
        // Reached only through a break; the message carries the resource name of the failing ID,
        // not its number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
