/*
 * Binds the brick ledger list item layout, exposing its deltaTv, sceneTv and timeTv text views as
 * typed fields alongside the LinearLayout root. inflate hands the inflated root to bind. bind
 * looks up each child by ID in a fixed order and stops with an exception naming the first one
 * absent.
 */
package cn.telrenix.im.crystalgift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.crystalgift.R;

public final class ItemBrickLedgerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deltaTv;

  @NonNull
  public final TextView sceneTv;

  @NonNull
  public final TextView timeTv;

  private ItemBrickLedgerBinding(@NonNull LinearLayout rootView, @NonNull TextView deltaTv,
      @NonNull TextView sceneTv, @NonNull TextView timeTv) {
    this.rootView = rootView;
    this.deltaTv = deltaTv;
    this.sceneTv = sceneTv;
    this.timeTv = timeTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBrickLedgerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBrickLedgerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is only used for layout parameters here. When attachToParent is true it must be
    // non-null, because addView is called on it next.
    View root = inflater.inflate(R.layout.item_brick_ledger, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBrickLedgerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If any lookup returns null, the break skips construction and id still holds that view's
      // ID. With deltaTv and sceneTv present but timeTv absent, the error names timeTv.
      id = R.id.deltaTv;
      TextView deltaTv = ViewBindings.findChildViewById(rootView, id);
      if (deltaTv == null) {
        break missingId;
      }

      id = R.id.sceneTv;
      TextView sceneTv = ViewBindings.findChildViewById(rootView, id);
      if (sceneTv == null) {
        break missingId;
      }

      id = R.id.timeTv;
      TextView timeTv = ViewBindings.findChildViewById(rootView, id);
      if (timeTv == null) {
        break missingId;
      }

      // The unchecked cast makes a root that is not a LinearLayout fail with ClassCastException.
      return new ItemBrickLedgerBinding((LinearLayout) rootView, deltaTv, sceneTv, timeTv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
