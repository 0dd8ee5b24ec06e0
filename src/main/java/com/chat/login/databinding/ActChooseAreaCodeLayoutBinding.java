/*
 * Holds typed references to the views of the act_choose_area_code_layout resource, whose root must
 * be a LinearLayout. Callers either inflate the layout, which then hands the new view to bind, or
 * call bind on a view they already have. bind looks up seven children by id and builds an instance
 * only when every one is found; otherwise it throws, naming the first id it could not find. The
 * fields are final, so the references stay fixed for the life of the object.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.views.sidebar.QuickSideBarTipsView;
import com.chat.base.views.sidebar.QuickSideBarView;
import com.chat.login.R;

public final class ActChooseAreaCodeLayoutBinding implements ViewBinding {
  /**
   * The view passed to bind, returned by getRoot; every public field below refers to a view found
   * beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout commonCountriesContainer;

  @NonNull
  public final LinearLayout commonSection;

  @NonNull
  public final QuickSideBarTipsView quickSideBarTipsView;

  @NonNull
  public final QuickSideBarView quickSideBarView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView searchEmptyTv;

  @NonNull
  public final AppCompatEditText searchEt;

  /**
   * Private, so bind is the only way to get an instance, and bind calls this only after checking
   * each argument for null.
   */
  private ActChooseAreaCodeLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout commonCountriesContainer, @NonNull LinearLayout commonSection,
      @NonNull QuickSideBarTipsView quickSideBarTipsView, @NonNull QuickSideBarView quickSideBarView,
      @NonNull RecyclerView recyclerView, @NonNull TextView searchEmptyTv,
      @NonNull AppCompatEditText searchEt) {
    this.rootView = rootView;
    this.commonCountriesContainer = commonCountriesContainer;
    this.commonSection = commonSection;
    this.quickSideBarTipsView = quickSideBarTipsView;
    this.quickSideBarView = quickSideBarView;
    this.recyclerView = recyclerView;
    this.searchEmptyTv = searchEmptyTv;
    this.searchEt = searchEt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActChooseAreaCodeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to derive layout params for the root from,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActChooseAreaCodeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false still lets parent supply layout params for the root,
    // while attaching is done separately by addView, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.act_choose_area_code_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActChooseAreaCodeLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its id.
    int id;
    // id always holds the last id tried, so after a break it names the first missing view; for
    // example, if commonCountriesContainer is found but commonSection is not, the block stops at
    // the second lookup and the remaining five are never searched.
    missingId: {
      id = R.id.commonCountriesContainer;
      // The lookup result takes the type of the variable, so a view with this id but a different
      // class throws ClassCastException instead of breaking out.
      LinearLayout commonCountriesContainer = ViewBindings.findChildViewById(rootView, id);
      if (commonCountriesContainer == null) {
        break missingId;
      }

      id = R.id.commonSection;
      LinearLayout commonSection = ViewBindings.findChildViewById(rootView, id);
      if (commonSection == null) {
        break missingId;
      }

      id = R.id.quickSideBarTipsView;
      QuickSideBarTipsView quickSideBarTipsView = ViewBindings.findChildViewById(rootView, id);
      if (quickSideBarTipsView == null) {
        break missingId;
      }

      id = R.id.quickSideBarView;
      QuickSideBarView quickSideBarView = ViewBindings.findChildViewById(rootView, id);
      if (quickSideBarView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.searchEmptyTv;
      TextView searchEmptyTv = ViewBindings.findChildViewById(rootView, id);
      if (searchEmptyTv == null) {
        break missingId;
      }

      id = R.id.searchEt;
      AppCompatEditText searchEt = ViewBindings.findChildViewById(rootView, id);
      if (searchEt == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException here, only after all seven lookups have succeeded.
      return new ActChooseAreaCodeLayoutBinding((LinearLayout) rootView, commonCountriesContainer,
          commonSection, quickSideBarTipsView, quickSideBarView, recyclerView, searchEmptyTv,
          searchEt);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry, so a missing
    // commonSection yields a message ending in :id/commonSection.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
