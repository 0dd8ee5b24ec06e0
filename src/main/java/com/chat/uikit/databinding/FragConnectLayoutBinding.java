/*
 * Gives typed access to the views of frag_connect_layout, a tree rooted in a LinearLayout with
 * eighteen required children, among them text views, images, frame containers and seven hotspot
 * views. An instance is created either through inflate, which builds the tree and delegates to
 * bind, or through bind on a tree the caller already holds. bind resolves each id in a fixed order
 * and builds the instance only when every one is found. All fields are final and non-null, so the
 * binding does not change after construction.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class FragConnectLayoutBinding implements ViewBinding {
    /**
     * Set from the view passed to bind after a cast to LinearLayout, which throws if the layout's
     * root is of another class.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView balanceDataState;

    @NonNull
    public final ImageView balanceImage;

    @NonNull
    public final FrameLayout balanceLayout;

    /**
     * Typed as plain View, like the seven hotspot fields, so any view class carrying this id is
     * accepted, and only the View API is available without a cast.
     */
    @NonNull
    public final View balanceToggle;

    @NonNull
    public final TextView crystalBalanceValue;

    @NonNull
    public final LinearLayout ecosystemContent;

    @NonNull
    public final TextView emberBalanceValue;

    @NonNull
    public final TextView exchangeEntry;

    /**
     * First of seven plain-View fields that bind checks one after another; the absence of any one
     * of them stops construction.
     */
    @NonNull
    public final View hotspotAlliance;

    @NonNull
    public final View hotspotDrama;

    @NonNull
    public final View hotspotDream;

    @NonNull
    public final View hotspotInternational;

    @NonNull
    public final View hotspotLive;

    @NonNull
    public final View hotspotStar;

    @NonNull
    public final View hotspotZhixuan;

    @NonNull
    public final FrameLayout mapFrame;

    @NonNull
    public final ImageView mapImage;

    @NonNull
    public final TextView titleText;

    /**
     * Reachable only from bind, which passes the arguments in field order. Because many parameters
     * share a type, swapping two TextView or View arguments would still compile and would bind the
     * wrong views.
     */
    private FragConnectLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView balanceDataState,
            @NonNull ImageView balanceImage, @NonNull FrameLayout balanceLayout,
            @NonNull View balanceToggle, @NonNull TextView crystalBalanceValue,
            @NonNull LinearLayout ecosystemContent, @NonNull TextView emberBalanceValue,
            @NonNull TextView exchangeEntry, @NonNull View hotspotAlliance,
            @NonNull View hotspotDrama, @NonNull View hotspotDream,
            @NonNull View hotspotInternational, @NonNull View hotspotLive,
            @NonNull View hotspotStar, @NonNull View hotspotZhixuan,
            @NonNull FrameLayout mapFrame, @NonNull ImageView mapImage,
            @NonNull TextView titleText) {
        this.rootView = rootView;
        this.balanceDataState = balanceDataState;
        this.balanceImage = balanceImage;
        this.balanceLayout = balanceLayout;
        this.balanceToggle = balanceToggle;
        this.crystalBalanceValue = crystalBalanceValue;
        this.ecosystemContent = ecosystemContent;
        this.emberBalanceValue = emberBalanceValue;
        this.exchangeEntry = exchangeEntry;
        this.hotspotAlliance = hotspotAlliance;
        this.hotspotDrama = hotspotDrama;
        this.hotspotDream = hotspotDream;
        this.hotspotInternational = hotspotInternational;
        this.hotspotLive = hotspotLive;
        this.hotspotStar = hotspotStar;
        this.hotspotZhixuan = hotspotZhixuan;
        this.mapFrame = mapFrame;
        this.mapImage = mapImage;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the layout_ attributes on the root are not applied and the
     * root comes back detached.
     */
    @NonNull
    public static FragConnectLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToParent false even when attaching is requested, so the result is the
     * layout root that bind expects. parent, when given, still generates the root's LayoutParams,
     * and it must be non-null when attachToParent is true.
     */
    @NonNull
    public static FragConnectLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.frag_connect_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves ids in the order the fields are declared and writes each one into id before looking
     * it up, so the throw below reports the first id that is absent.
     */
    @NonNull
    public static FragConnectLayoutBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.balanceDataState;
            TextView balanceDataState = ViewBindings.findChildViewById(rootView, id);
            if (balanceDataState == null) {
                break missingId;
            }

            id = R.id.balanceImage;
            ImageView balanceImage = ViewBindings.findChildViewById(rootView, id);
            if (balanceImage == null) {
                break missingId;
            }

            id = R.id.balanceLayout;
            FrameLayout balanceLayout = ViewBindings.findChildViewById(rootView, id);
            if (balanceLayout == null) {
                break missingId;
            }

            id = R.id.balanceToggle;
            View balanceToggle = ViewBindings.findChildViewById(rootView, id);
            if (balanceToggle == null) {
                break missingId;
            }

            id = R.id.crystalBalanceValue;
            TextView crystalBalanceValue = ViewBindings.findChildViewById(rootView, id);
            if (crystalBalanceValue == null) {
                break missingId;
            }

            id = R.id.ecosystemContent;
            LinearLayout ecosystemContent = ViewBindings.findChildViewById(rootView, id);
            if (ecosystemContent == null) {
                break missingId;
            }

            id = R.id.emberBalanceValue;
            TextView emberBalanceValue = ViewBindings.findChildViewById(rootView, id);
            if (emberBalanceValue == null) {
                break missingId;
            }

            id = R.id.exchangeEntry;
            TextView exchangeEntry = ViewBindings.findChildViewById(rootView, id);
            if (exchangeEntry == null) {
                break missingId;
            }

            // The hotspot lookups run back to back. For example, if hotspotAlliance and
            // hotspotDrama are present but hotspotDream is absent, the block breaks with id equal
            // to R.id.hotspotDream, and the remaining four hotspots and the map views are never
            // checked.
            id = R.id.hotspotAlliance;
            View hotspotAlliance = ViewBindings.findChildViewById(rootView, id);
            if (hotspotAlliance == null) {
                break missingId;
            }

            id = R.id.hotspotDrama;
            View hotspotDrama = ViewBindings.findChildViewById(rootView, id);
            if (hotspotDrama == null) {
                break missingId;
            }

            id = R.id.hotspotDream;
            View hotspotDream = ViewBindings.findChildViewById(rootView, id);
            if (hotspotDream == null) {
                break missingId;
            }

            id = R.id.hotspotInternational;
            View hotspotInternational = ViewBindings.findChildViewById(rootView, id);
            if (hotspotInternational == null) {
                break missingId;
            }

            id = R.id.hotspotLive;
            View hotspotLive = ViewBindings.findChildViewById(rootView, id);
            if (hotspotLive == null) {
                break missingId;
            }

            id = R.id.hotspotStar;
            View hotspotStar = ViewBindings.findChildViewById(rootView, id);
            if (hotspotStar == null) {
                break missingId;
            }

            id = R.id.hotspotZhixuan;
            View hotspotZhixuan = ViewBindings.findChildViewById(rootView, id);
            if (hotspotZhixuan == null) {
                break missingId;
            }

            id = R.id.mapFrame;
            FrameLayout mapFrame = ViewBindings.findChildViewById(rootView, id);
            if (mapFrame == null) {
                break missingId;
            }

            id = R.id.mapImage;
            ImageView mapImage = ViewBindings.findChildViewById(rootView, id);
            if (mapImage == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // All eighteen lookups succeeded, and the arguments follow the constructor's parameter
            // order exactly.
            return new FragConnectLayoutBinding((LinearLayout) rootView, balanceDataState, balanceImage,
                    balanceLayout, balanceToggle, crystalBalanceValue, ecosystemContent, emberBalanceValue,
                    exchangeEntry, hotspotAlliance, hotspotDrama, hotspotDream, hotspotInternational,
                    hotspotLive, hotspotStar, hotspotZhixuan, mapFrame, mapImage, titleText);
        }
        // Runs only after a break; getResourceName turns the stored int id back into its resource
        // name, so the message identifies which view the layout lacks.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
