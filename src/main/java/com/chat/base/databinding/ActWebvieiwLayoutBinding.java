/*
 * Binds the web-view screen layout to typed fields. inflate builds the view tree from the layout
 * resource, and bind looks up twelve child views by id, in field order, before building the
 * binding. Lookups stop at the first id not found, and that id becomes the NullPointerException
 * message, so a binding either holds every view or is never created. Fields are final and set once
 * in the private constructor.
 */
package com.chat.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.R;
import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * getRoot returns the FrameLayout that every other field sits beneath.
 */
public final class ActWebvieiwLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout businessHostBar;

  @NonNull
  public final TextView businessHostClose;

  @NonNull
  public final TextView businessHostTitle;

  @NonNull
  public final TextView businessStateMessage;

  @NonNull
  public final LinearLayout businessStatePanel;

  @NonNull
  public final TextView businessStatePrimary;

  @NonNull
  public final ProgressBar businessStateProgress;

  @NonNull
  public final TextView businessStateReturn;

  @NonNull
  public final TextView businessStateTitle;

  /**
   * progress and businessStateProgress are separate ProgressBar ids, each looked up on its own.
   */
  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final FrameLayout shortDramaPlayerSurfaceHost;

  /**
   * The field type comes from the jsbridge library; the generic lookup casts to it, so a plain
   * WebView under this id would throw ClassCastException.
   */
  @NonNull
  public final BridgeWebView webView;

  /**
   * Private, so instances only come from bind, after it has confirmed that every view is present.
   */
  private ActWebvieiwLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout businessHostBar, @NonNull TextView businessHostClose,
      @NonNull TextView businessHostTitle, @NonNull TextView businessStateMessage,
      @NonNull LinearLayout businessStatePanel, @NonNull TextView businessStatePrimary,
      @NonNull ProgressBar businessStateProgress, @NonNull TextView businessStateReturn,
      @NonNull TextView businessStateTitle, @NonNull ProgressBar progress,
      @NonNull FrameLayout shortDramaPlayerSurfaceHost, @NonNull BridgeWebView webView) {
    this.rootView = rootView;
    this.businessHostBar = businessHostBar;
    this.businessHostClose = businessHostClose;
    this.businessHostTitle = businessHostTitle;
    this.businessStateMessage = businessStateMessage;
    this.businessStatePanel = businessStatePanel;
    this.businessStatePrimary = businessStatePrimary;
    this.businessStateProgress = businessStateProgress;
    this.businessStateReturn = businessStateReturn;
    this.businessStateTitle = businessStateTitle;
    this.progress = progress;
    this.shortDramaPlayerSurfaceHost = shortDramaPlayerSurfaceHost;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActWebvieiwLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent; the tree comes back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActWebvieiwLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout params are resolved against it, but attaching is
    // done by hand; with attachToParent true, a null parent throws at addView.
    View root = inflater.inflate(R.layout.act_webvieiw_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActWebvieiwLayoutBinding bind(@NonNull View rootView) {
    // id is declared outside the block so that its last value survives the break.
    int id;
    missingId: {
      // Each step stores the id before the lookup, so at break time id names exactly the view that
      // was not found.
      id = R.id.businessHostBar;
      RelativeLayout businessHostBar = ViewBindings.findChildViewById(rootView, id);
      if (businessHostBar == null) {
        break missingId;
      }

      id = R.id.businessHostClose;
      TextView businessHostClose = ViewBindings.findChildViewById(rootView, id);
      if (businessHostClose == null) {
        break missingId;
      }

      id = R.id.businessHostTitle;
      TextView businessHostTitle = ViewBindings.findChildViewById(rootView, id);
      if (businessHostTitle == null) {
        break missingId;
      }

      id = R.id.businessStateMessage;
      TextView businessStateMessage = ViewBindings.findChildViewById(rootView, id);
      if (businessStateMessage == null) {
        break missingId;
      }

      id = R.id.businessStatePanel;
      LinearLayout businessStatePanel = ViewBindings.findChildViewById(rootView, id);
      if (businessStatePanel == null) {
        break missingId;
      }

      id = R.id.businessStatePrimary;
      TextView businessStatePrimary = ViewBindings.findChildViewById(rootView, id);
      if (businessStatePrimary == null) {
        break missingId;
      }

      id = R.id.businessStateProgress;
      ProgressBar businessStateProgress = ViewBindings.findChildViewById(rootView, id);
      if (businessStateProgress == null) {
        break missingId;
      }

      id = R.id.businessStateReturn;
      TextView businessStateReturn = ViewBindings.findChildViewById(rootView, id);
      if (businessStateReturn == null) {
        break missingId;
      }

      id = R.id.businessStateTitle;
      TextView businessStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (businessStateTitle == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.shortDramaPlayerSurfaceHost;
      FrameLayout shortDramaPlayerSurfaceHost = ViewBindings.findChildViewById(rootView, id);
      if (shortDramaPlayerSurfaceHost == null) {
        break missingId;
      }

      id = R.id.webView;
      // If a view under this id is found but is not a BridgeWebView, the assignment throws
      // ClassCastException instead of breaking out.
      BridgeWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a FrameLayout.
      return new ActWebvieiwLayoutBinding((FrameLayout) rootView, businessHostBar,
          businessHostClose, businessHostTitle, businessStateMessage, businessStatePanel,
          businessStatePrimary, businessStateProgress, businessStateReturn, businessStateTitle,
          progress, shortDramaPlayerSurfaceHost, webView);
    }
    // getResourceName gives the "package:type/name" form of the id, which makes the error
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
