/*
 * Binds the record item layout, giving typed access to one image view and three text views under a
 * LinearLayout root. Callers either inflate the layout through one of the inflate overloads or
 * pass an existing view to bind. Both paths end in bind, which requires all four children and the
 * LinearLayout root before it builds the instance.
 */
package cn.telrenix.im.crystalgift.databinding;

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

import cn.telrenix.im.crystalgift.R;

public final class ItemRecordLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView openCrystalGiftIV;

  @NonNull
  public final TextView receiveCreateAtTV;

  @NonNull
  public final TextView receiveQuantityTV;

  @NonNull
  public final TextView receiveUserNameTV;

  private ItemRecordLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView openCrystalGiftIV, @NonNull TextView receiveCreateAtTV,
      @NonNull TextView receiveQuantityTV, @NonNull TextView receiveUserNameTV) {
    this.rootView = rootView;
    this.openCrystalGiftIV = openCrystalGiftIV;
    this.receiveCreateAtTV = receiveCreateAtTV;
    this.receiveQuantityTV = receiveQuantityTV;
    this.receiveUserNameTV = receiveUserNameTV;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecordLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecordLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when a parent is given, so the parent's layout parameters
    // apply. The single-argument overload passes a null parent and false, giving a detached view.
    View root = inflater.inflate(R.layout.item_record_layout, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true, which is why that flag needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecordLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The four lookups run in field order, and each failure breaks out of this block with id set
    // to the failing ID. So only the first missing view is reported, even if several are absent.
    missingId: {
      id = R.id.open_crystal_gift_i_v;
      AppCompatImageView openCrystalGiftIV = ViewBindings.findChildViewById(rootView, id);
      if (openCrystalGiftIV == null) {
        break missingId;
      }

      id = R.id.receive_create_at_t_v;
      TextView receiveCreateAtTV = ViewBindings.findChildViewById(rootView, id);
      if (receiveCreateAtTV == null) {
        break missingId;
      }

      id = R.id.receive_quantity_t_v;
      TextView receiveQuantityTV = ViewBindings.findChildViewById(rootView, id);
      if (receiveQuantityTV == null) {
        break missingId;
      }

      id = R.id.receive_user_name_t_v;
      TextView receiveUserNameTV = ViewBindings.findChildViewById(rootView, id);
      if (receiveUserNameTV == null) {
        break missingId;
      }

      // Everything was found. The root is cast, so a root of another type throws
      // ClassCastException rather than the missing-view error.
      return new ItemRecordLayoutBinding((LinearLayout) rootView, openCrystalGiftIV,
          receiveCreateAtTV, receiveQuantityTV, receiveUserNameTV);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
