/*
 * Gives typed references to the eight required views of act_add_friends_layout (three
 * AppCompatImageViews, three LinearLayouts and two TextViews) plus the LinearLayout root. Either
 * inflate overload builds the tree and sends it to bind. bind looks up each ID in a fixed order
 * and throws on the first that is missing; otherwise it passes all eight to the private
 * constructor.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ActAddFriendsLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatImageView copyIv;

    @NonNull
    public final AppCompatImageView iconScanner;

    @NonNull
    public final TextView identityTv;

    @NonNull
    public final LinearLayout inviteLayout;

    @NonNull
    public final AppCompatImageView qrIv;

    @NonNull
    public final LinearLayout scanLayout;

    @NonNull
    public final LinearLayout searchLayout;

    @NonNull
    public final TextView searchTitleTv;

    /**
     * Private, so every instance comes from bind with each view already checked as non-null.
     */
    private ActAddFriendsLayoutBinding(@NonNull LinearLayout rootView, @NonNull AppCompatImageView copyIv,
            @NonNull AppCompatImageView iconScanner, @NonNull TextView identityTv,
            @NonNull LinearLayout inviteLayout, @NonNull AppCompatImageView qrIv,
            @NonNull LinearLayout scanLayout, @NonNull LinearLayout searchLayout,
            @NonNull TextView searchTitleTv) {
        this.rootView = rootView;
        this.copyIv = copyIv;
        this.iconScanner = iconScanner;
        this.identityTv = identityTv;
        this.inviteLayout = inviteLayout;
        this.qrIv = qrIv;
        this.scanLayout = scanLayout;
        this.searchLayout = searchLayout;
        this.searchTitleTv = searchTitleTv;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActAddFriendsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false so that the call returns the layout's root, using parent
     * only for layout parameters. Attaching is done afterwards with addView, which needs parent to
     * be non-null whenever attachToParent is true.
     */
    @NonNull
    public static ActAddFriendsLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.act_add_friends_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each id assignment comes before its lookup so that the code after the block can name the
     * missing view. For example, with copyIv, icon_scanner, identityTv and inviteLayout present
     * but qrIv absent, the fifth check breaks and id holds R.id.qrIv; scanLayout, searchLayout and
     * searchTitleTv are never looked up. The icon_scanner ID fills the iconScanner field, so its
     * error shows the underscore form.
     */
    @NonNull
    public static ActAddFriendsLayoutBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first view that is not found.
        int id;
        missingId: {
            id = R.id.copyIv;
            AppCompatImageView copyIv = ViewBindings.findChildViewById(rootView, id);
            if (copyIv == null) {
                break missingId;
            }

            id = R.id.icon_scanner;
            AppCompatImageView iconScanner = ViewBindings.findChildViewById(rootView, id);
            if (iconScanner == null) {
                break missingId;
            }

            id = R.id.identityTv;
            TextView identityTv = ViewBindings.findChildViewById(rootView, id);
            if (identityTv == null) {
                break missingId;
            }

            id = R.id.inviteLayout;
            LinearLayout inviteLayout = ViewBindings.findChildViewById(rootView, id);
            if (inviteLayout == null) {
                break missingId;
            }

            id = R.id.qrIv;
            AppCompatImageView qrIv = ViewBindings.findChildViewById(rootView, id);
            if (qrIv == null) {
                break missingId;
            }

            id = R.id.scanLayout;
            LinearLayout scanLayout = ViewBindings.findChildViewById(rootView, id);
            if (scanLayout == null) {
                break missingId;
            }

            id = R.id.searchLayout;
            LinearLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
            if (searchLayout == null) {
                break missingId;
            }

            id = R.id.searchTitleTv;
            TextView searchTitleTv = ViewBindings.findChildViewById(rootView, id);
            if (searchTitleTv == null) {
                break missingId;
            }

            // Reached only if all eight views were found; casting rootView throws
            // ClassCastException when the root is not a LinearLayout.
            return new ActAddFriendsLayoutBinding((LinearLayout) rootView, copyIv, iconScanner, identityTv,
                    inviteLayout, qrIv, scanLayout, searchLayout, searchTitleTv);
        }
        // Converts the failing numeric ID to its resource name, so in the example above the
        // message is the fixed prefix followed by the qrIv resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
