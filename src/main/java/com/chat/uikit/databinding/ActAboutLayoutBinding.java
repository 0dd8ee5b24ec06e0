/*
 * Gives typed, already-found references to the sixteen named views of the act_about_layout layout
 * and to its LinearLayout root, so callers do not need their own ID lookups. Both inflate
 * overloads build the tree from that layout and hand it to bind. bind looks up every required
 * child by ID in a fixed order and throws at the first one that is absent; otherwise it passes all
 * of them to the private constructor. Instances therefore come only from bind, and every field
 * points into the tree it was given.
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

public final class ActAboutLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Each public view field is final and set once from bind's lookups, so it stays tied to one
     * inflated tree; reaching the views of another tree needs a new inflate or bind call.
     */
    @NonNull
    public final TextView appNameTv;

    @NonNull
    public final LinearLayout authorizationInfoLayout;

    @NonNull
    public final AppCompatImageView brandIv;

    @NonNull
    public final LinearLayout collectionListLayout;

    @NonNull
    public final LinearLayout contactSupportLayout;

    @NonNull
    public final LinearLayout exportMediaDiagnosticsLayout;

    @NonNull
    public final TextView icpTV;

    @NonNull
    public final LinearLayout permissionsInfoLayout;

    @NonNull
    public final LinearLayout privacyGuideLayout;

    @NonNull
    public final LinearLayout privacyPolicyLayout;

    @NonNull
    public final LinearLayout thirdPartiesLayout;

    @NonNull
    public final LinearLayout userAgreementLayout;

    @NonNull
    public final AppCompatImageView versionDotIv;

    @NonNull
    public final LinearLayout versionLayout;

    @NonNull
    public final TextView versionSummaryTv;

    @NonNull
    public final TextView versionTv;

    /**
     * Private so that only bind creates instances, and only after it has checked that each
     * argument is non-null; it stores references and performs no lookups.
     */
    private ActAboutLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView appNameTv,
            @NonNull LinearLayout authorizationInfoLayout, @NonNull AppCompatImageView brandIv,
            @NonNull LinearLayout collectionListLayout, @NonNull LinearLayout contactSupportLayout,
            @NonNull LinearLayout exportMediaDiagnosticsLayout, @NonNull TextView icpTV,
            @NonNull LinearLayout permissionsInfoLayout, @NonNull LinearLayout privacyGuideLayout,
            @NonNull LinearLayout privacyPolicyLayout, @NonNull LinearLayout thirdPartiesLayout,
            @NonNull LinearLayout userAgreementLayout, @NonNull AppCompatImageView versionDotIv,
            @NonNull LinearLayout versionLayout, @NonNull TextView versionSummaryTv, @NonNull TextView versionTv) {
        this.rootView = rootView;
        this.appNameTv = appNameTv;
        this.authorizationInfoLayout = authorizationInfoLayout;
        this.brandIv = brandIv;
        this.collectionListLayout = collectionListLayout;
        this.contactSupportLayout = contactSupportLayout;
        this.exportMediaDiagnosticsLayout = exportMediaDiagnosticsLayout;
        this.icpTV = icpTV;
        this.permissionsInfoLayout = permissionsInfoLayout;
        this.privacyGuideLayout = privacyGuideLayout;
        this.privacyPolicyLayout = privacyPolicyLayout;
        this.thirdPartiesLayout = thirdPartiesLayout;
        this.userAgreementLayout = userAgreementLayout;
        this.versionDotIv = versionDotIv;
        this.versionLayout = versionLayout;
        this.versionSummaryTv = versionSummaryTv;
        this.versionTv = versionTv;
    }

    /**
     * Returns the exact view that bind received, typed as LinearLayout so callers need no cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout parameters from a container and is not
     * attached anywhere.
     */
    @NonNull
    public static ActAboutLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passes false to the inflater so that it returns the layout's own root rather than parent,
     * while parent still supplies layout parameters. Attaching is then done by addView, so
     * attachToParent true needs a non-null parent or addView throws NullPointerException. The
     * result goes through bind, so a layout that lacks a required ID fails here.
     */
    @NonNull
    public static ActAboutLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.act_about_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Assigns id before each lookup so that a break leaves id naming the view that failed. For
     * example, if appNameTv and authorizationInfoLayout are found but brandIv is not, the third
     * check breaks with id equal to R.id.brandIv and no binding is built. findChildViewById
     * searches only below rootView, so if rootView is not a ViewGroup the very first check, for
     * appNameTv, fails.
     */
    @NonNull
    public static ActAboutLayoutBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first view that is not found.
        int id;
        missingId: {
            id = R.id.appNameTv;
            TextView appNameTv = ViewBindings.findChildViewById(rootView, id);
            if (appNameTv == null) {
                break missingId;
            }

            id = R.id.authorizationInfoLayout;
            LinearLayout authorizationInfoLayout = ViewBindings.findChildViewById(rootView, id);
            if (authorizationInfoLayout == null) {
                break missingId;
            }

            id = R.id.brandIv;
            AppCompatImageView brandIv = ViewBindings.findChildViewById(rootView, id);
            if (brandIv == null) {
                break missingId;
            }

            id = R.id.collectionListLayout;
            LinearLayout collectionListLayout = ViewBindings.findChildViewById(rootView, id);
            if (collectionListLayout == null) {
                break missingId;
            }

            id = R.id.contactSupportLayout;
            LinearLayout contactSupportLayout = ViewBindings.findChildViewById(rootView, id);
            if (contactSupportLayout == null) {
                break missingId;
            }

            id = R.id.exportMediaDiagnosticsLayout;
            LinearLayout exportMediaDiagnosticsLayout = ViewBindings.findChildViewById(rootView, id);
            if (exportMediaDiagnosticsLayout == null) {
                break missingId;
            }

            id = R.id.icpTV;
            TextView icpTV = ViewBindings.findChildViewById(rootView, id);
            if (icpTV == null) {
                break missingId;
            }

            id = R.id.permissionsInfoLayout;
            LinearLayout permissionsInfoLayout = ViewBindings.findChildViewById(rootView, id);
            if (permissionsInfoLayout == null) {
                break missingId;
            }

            id = R.id.privacyGuideLayout;
            LinearLayout privacyGuideLayout = ViewBindings.findChildViewById(rootView, id);
            if (privacyGuideLayout == null) {
                break missingId;
            }

            id = R.id.privacyPolicyLayout;
            LinearLayout privacyPolicyLayout = ViewBindings.findChildViewById(rootView, id);
            if (privacyPolicyLayout == null) {
                break missingId;
            }

            id = R.id.thirdPartiesLayout;
            LinearLayout thirdPartiesLayout = ViewBindings.findChildViewById(rootView, id);
            if (thirdPartiesLayout == null) {
                break missingId;
            }

            id = R.id.userAgreementLayout;
            LinearLayout userAgreementLayout = ViewBindings.findChildViewById(rootView, id);
            if (userAgreementLayout == null) {
                break missingId;
            }

            id = R.id.versionDotIv;
            AppCompatImageView versionDotIv = ViewBindings.findChildViewById(rootView, id);
            if (versionDotIv == null) {
                break missingId;
            }

            id = R.id.versionLayout;
            LinearLayout versionLayout = ViewBindings.findChildViewById(rootView, id);
            if (versionLayout == null) {
                break missingId;
            }

            id = R.id.versionSummaryTv;
            TextView versionSummaryTv = ViewBindings.findChildViewById(rootView, id);
            if (versionSummaryTv == null) {
                break missingId;
            }

            id = R.id.versionTv;
            TextView versionTv = ViewBindings.findChildViewById(rootView, id);
            if (versionTv == null) {
                break missingId;
            }

            // Reached only after all sixteen lookups succeed; the cast throws ClassCastException
            // if the view passed to bind is not a LinearLayout.
            return new ActAboutLayoutBinding((LinearLayout) rootView, appNameTv, authorizationInfoLayout, brandIv,
                    collectionListLayout, contactSupportLayout, exportMediaDiagnosticsLayout, icpTV,
                    permissionsInfoLayout, privacyGuideLayout, privacyPolicyLayout, thirdPartiesLayout,
                    userAgreementLayout, versionDotIv, versionLayout, versionSummaryTv, versionTv);
        }
        // Reached only through a break; getResourceName turns the numeric ID into its
        // package:type/entry name, so in the brandIv example the message ends with that name
        // rather than with a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        // No partial binding is returned: the views already found are dropped and the caller gets
        // only the exception.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
