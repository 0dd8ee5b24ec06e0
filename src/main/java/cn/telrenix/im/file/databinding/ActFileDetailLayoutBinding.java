/*
 * Wraps an inflated act_file_detail_layout and exposes its LinearLayout root plus five children as
 * final fields: the action button, the progress bar and the name, size and type text views.
 * inflate builds the view tree detached, optionally adds it to the parent, and hands the root to
 * bind. bind resolves the children in a fixed order and builds the binding only when all five are
 * found.
 */
package cn.telrenix.im.file.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.file.R;

/** Binding for act_file_detail_layout: the file's type, name and size, the progress bar and the action button. */
public final class ActFileDetailLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button operationBtn;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvFileType;

  private ActFileDetailLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button operationBtn,
      @NonNull ProgressBar progressBar, @NonNull TextView tvFileName, @NonNull TextView tvFileSize,
      @NonNull TextView tvFileType) {
    this.rootView = rootView;
    this.operationBtn = operationBtn;
    this.progressBar = progressBar;
    this.tvFileName = tvFileName;
    this.tvFileSize = tvFileSize;
    this.tvFileType = tvFileType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActFileDetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActFileDetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached so the returned root is this layout and not the parent it
    // might join.
    View root = inflater.inflate(R.layout.act_file_detail_layout, parent, false);
    // A true attachToParent with a null parent throws from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActFileDetailLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order button, progress bar, name, size, type; id always holds the id
    // being searched, so the first absent view is the one reported.
    missingId: {
      id = R.id.operationBtn;
      Button operationBtn = ViewBindings.findChildViewById(rootView, id);
      if (operationBtn == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvFileSize;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tvFileType;
      TextView tvFileType = ViewBindings.findChildViewById(rootView, id);
      if (tvFileType == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; the root must be a LinearLayout or the cast
      // throws.
      return new ActFileDetailLayoutBinding((LinearLayout) rootView, operationBtn, progressBar,
          tvFileName, tvFileSize, tvFileType);
    }
    // getResourceName turns the numeric id into its full resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
