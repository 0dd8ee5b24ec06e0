/*
 * Wraps an inflated act_choose_file_layout and exposes its LinearLayout root, the text view and
 * the recycler view as final fields. Both inflate overloads inflate without attaching, add the
 * root to the parent on request, then pass it to bind. bind looks up each child by id and stops at
 * the first one that is absent, reporting that id's resource name.
 */
package cn.telrenix.im.file.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.file.R;

/** Binding for act_choose_file_layout: the "choose from phone" entry above the list of recent files. */
public final class ActChooseFileLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView choosePhoneTv;

  @NonNull
  public final RecyclerView recyclerView;

  private ActChooseFileLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView choosePhoneTv, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.choosePhoneTv = choosePhoneTv;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActChooseFileLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActChooseFileLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root rather than the parent, so
    // bind gets the LinearLayout; attaching is done by hand below.
    View root = inflater.inflate(R.layout.act_choose_file_layout, parent, false);
    // With attachToParent true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActChooseFileLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so a break leaves id naming the first missing
    // view for the message below.
    missingId: {
      id = R.id.choosePhoneTv;
      TextView choosePhoneTv = ViewBindings.findChildViewById(rootView, id);
      if (choosePhoneTv == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast expects the layout root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActChooseFileLayoutBinding((LinearLayout) rootView, choosePhoneTv, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing child surfaces as a NullPointerException carrying the resource name, never as a
    // binding with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
