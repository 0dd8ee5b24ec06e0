/*
 * A view binding for the disconnect lock layout. inflate builds the layout and bind looks up its
 * one required child, the timer text, returning a binding that holds the root and that view. bind
 * throws a NullPointerException naming the resource when the child is absent, so a layout without
 * tvDisconnectTimer fails at binding time.
 */
package com.elvirex.im.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvirex.im.local.R;

/**
 * Binding for act_disconnect_lock_layout: the lock screen's disconnected-for text.
 */
public final class ActDisconnectLockLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvDisconnectTimer;

  private ActDisconnectLockLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvDisconnectTimer) {
    this.rootView = rootView;
    this.tvDisconnectTimer = tvDisconnectTimer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActDisconnectLockLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActDisconnectLockLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the root afterwards only when asked, so bind always receives the
    // new root. attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.act_disconnect_lock_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActDisconnectLockLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of the labelled block to the error path below; success returns
    // from inside it.
    missingId: {
      id = R.id.tvDisconnectTimer;
      TextView tvDisconnectTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvDisconnectTimer == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActDisconnectLockLayoutBinding((LinearLayout) rootView, tvDisconnectTimer);
    }
    // getResourceName gives the full resource name of the missing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
