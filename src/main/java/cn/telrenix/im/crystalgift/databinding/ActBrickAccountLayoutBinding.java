/*
 * View binding for the gold-bean account screen: inflate builds the view tree and bind looks up
 * five required children by id, stopping at the first one absent. The root must be a LinearLayout
 * because bind casts it.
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

public final class ActBrickAccountLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView availableTv;

  @NonNull
  public final TextView emptyTv;

  @NonNull
  public final TextView frozenTv;

  @NonNull
  public final LinearLayout ledgerContainer;

  @NonNull
  public final TextView refreshTv;

  private ActBrickAccountLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView availableTv, @NonNull TextView emptyTv, @NonNull TextView frozenTv,
      @NonNull LinearLayout ledgerContainer, @NonNull TextView refreshTv) {
    this.rootView = rootView;
    this.availableTv = availableTv;
    this.emptyTv = emptyTv;
    this.frozenTv = frozenTv;
    this.ledgerContainer = ledgerContainer;
    this.refreshTv = refreshTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActBrickAccountLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActBrickAccountLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent only supplies layout params; attaching is done by hand
    // afterwards, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.act_brick_account_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActBrickAccountLayoutBinding bind(@NonNull View rootView) {
    // id holds the id last tried, so breaking out of the labelled block leaves it on the missing
    // view for the error message.
    int id;
    missingId: {
      id = R.id.availableTv;
      TextView availableTv = ViewBindings.findChildViewById(rootView, id);
      if (availableTv == null) {
        break missingId;
      }

      id = R.id.emptyTv;
      TextView emptyTv = ViewBindings.findChildViewById(rootView, id);
      if (emptyTv == null) {
        break missingId;
      }

      id = R.id.frozenTv;
      TextView frozenTv = ViewBindings.findChildViewById(rootView, id);
      if (frozenTv == null) {
        break missingId;
      }

      id = R.id.ledgerContainer;
      LinearLayout ledgerContainer = ViewBindings.findChildViewById(rootView, id);
      if (ledgerContainer == null) {
        break missingId;
      }

      id = R.id.refreshTv;
      TextView refreshTv = ViewBindings.findChildViewById(rootView, id);
      if (refreshTv == null) {
        break missingId;
      }

      // Reached only when all five lookups found their view.
      return new ActBrickAccountLayoutBinding((LinearLayout) rootView, availableTv, emptyTv,
          frozenTv, ledgerContainer, refreshTv);
    }
    // getResourceName turns the numeric id into its package:type/name form so the exception names
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
