/*
 * Gives typed, final references to the root and fourteen child views of the item_feed_layout
 * layout, so callers need no id lookups of their own. Callers either use inflate, which builds the
 * view tree from R.layout.item_feed_layout and hands it to bind, or call bind on a tree they
 * already hold. bind finds each child by id in a fixed order and passes them, with the root cast
 * to LinearLayout, to the private constructor. Every field is set once there, so a binding stays
 * tied to the one tree it was built from.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ItemFeedLayoutBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot; it holds the same object that bind received, after
   * the cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView avatarIv;

  @NonNull
  public final TextView contentTv;

  @NonNull
  public final TextView expandTv;

  @NonNull
  public final TextView feedMoreTv;

  @NonNull
  public final RecyclerView imagesRv;

  @NonNull
  public final LinearLayout linkLayout;

  @NonNull
  public final TextView linkTv;

  @NonNull
  public final TextView mediaExpiredTv;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final TextView officialTv;

  @NonNull
  public final TextView timeTv;

  @NonNull
  public final ImageView videoCoverIv;

  @NonNull
  public final TextView videoDurationTv;

  @NonNull
  public final FrameLayout videoLayout;

  /**
   * Only bind calls this, after checking that each looked-up view is non-null, so no field of a
   * built binding is ever null.
   */
  private ItemFeedLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatarIv,
      @NonNull TextView contentTv, @NonNull TextView expandTv, @NonNull TextView feedMoreTv,
      @NonNull RecyclerView imagesRv, @NonNull LinearLayout linkLayout, @NonNull TextView linkTv,
      @NonNull TextView mediaExpiredTv, @NonNull TextView nameTv, @NonNull TextView officialTv,
      @NonNull TextView timeTv, @NonNull ImageView videoCoverIv, @NonNull TextView videoDurationTv,
      @NonNull FrameLayout videoLayout) {
    this.rootView = rootView;
    this.avatarIv = avatarIv;
    this.contentTv = contentTv;
    this.expandTv = expandTv;
    this.feedMoreTv = feedMoreTv;
    this.imagesRv = imagesRv;
    this.linkLayout = linkLayout;
    this.linkTv = linkTv;
    this.mediaExpiredTv = mediaExpiredTv;
    this.nameTv = nameTv;
    this.officialTv = officialTv;
    this.timeTv = timeTv;
    this.videoCoverIv = videoCoverIv;
    this.videoDurationTv = videoDurationTv;
    this.videoLayout = videoLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root is not given layout parameters from
   * any container.
   */
  @NonNull
  public static ItemFeedLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * LayoutInflater is always told not to attach. When attachToParent is true, the root is added
   * afterward with addView, so parent must then be non-null because addView is called on it
   * directly.
   */
  @NonNull
  public static ItemFeedLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent here still lets the inflater build layout parameters that suit that
    // parent, even though it does not attach.
    View root = inflater.inflate(R.layout.item_feed_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required child in the fixed order below and stops at the first one that is
   * absent; when several are absent, only the earliest in this order is reported.
   */
  @NonNull
  public static ItemFeedLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break leaves the block, skips the return and reaches the exception, so only a run where
    // all fourteen lookups succeed returns a binding. id is set before each lookup so that, after
    // a break, it holds the id of the view that was not found.
    missingId: {
      id = R.id.avatarIv;
      ImageView avatarIv = ViewBindings.findChildViewById(rootView, id);
      if (avatarIv == null) {
        break missingId;
      }

      id = R.id.contentTv;
      TextView contentTv = ViewBindings.findChildViewById(rootView, id);
      if (contentTv == null) {
        break missingId;
      }

      id = R.id.expandTv;
      TextView expandTv = ViewBindings.findChildViewById(rootView, id);
      if (expandTv == null) {
        break missingId;
      }

      id = R.id.feedMoreTv;
      TextView feedMoreTv = ViewBindings.findChildViewById(rootView, id);
      if (feedMoreTv == null) {
        break missingId;
      }

      id = R.id.imagesRv;
      RecyclerView imagesRv = ViewBindings.findChildViewById(rootView, id);
      if (imagesRv == null) {
        break missingId;
      }

      id = R.id.linkLayout;
      LinearLayout linkLayout = ViewBindings.findChildViewById(rootView, id);
      if (linkLayout == null) {
        break missingId;
      }

      id = R.id.linkTv;
      TextView linkTv = ViewBindings.findChildViewById(rootView, id);
      if (linkTv == null) {
        break missingId;
      }

      id = R.id.mediaExpiredTv;
      TextView mediaExpiredTv = ViewBindings.findChildViewById(rootView, id);
      if (mediaExpiredTv == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.officialTv;
      TextView officialTv = ViewBindings.findChildViewById(rootView, id);
      if (officialTv == null) {
        break missingId;
      }

      id = R.id.timeTv;
      TextView timeTv = ViewBindings.findChildViewById(rootView, id);
      if (timeTv == null) {
        break missingId;
      }

      id = R.id.videoCoverIv;
      ImageView videoCoverIv = ViewBindings.findChildViewById(rootView, id);
      if (videoCoverIv == null) {
        break missingId;
      }

      id = R.id.videoDurationTv;
      TextView videoDurationTv = ViewBindings.findChildViewById(rootView, id);
      if (videoDurationTv == null) {
        break missingId;
      }

      id = R.id.videoLayout;
      FrameLayout videoLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoLayout == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; a root of another type
      // fails here with ClassCastException.
      return new ItemFeedLayoutBinding((LinearLayout) rootView, avatarIv, contentTv, expandTv,
          feedMoreTv, imagesRv, linkLayout, linkTv, mediaExpiredTv, nameTv, officialTv, timeTv,
          videoCoverIv, videoDurationTv, videoLayout);
    }
    // Example: if every view up to officialTv is found but timeTv is not, id still holds
    // R.id.timeTv, and getResourceName turns it into its full package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
