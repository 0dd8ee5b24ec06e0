/*
 * Gives typed access to act_change_account_layout's LinearLayout root and its one required child,
 * a RecyclerView. The inflate overloads build the tree and pass it to bind, which checks for that
 * child and throws if it is absent; otherwise it builds the binding through the private
 * constructor.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ActChangeAccountLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView recyclerRecordView;

    private ActChangeAccountLayoutBinding(@NonNull LinearLayout rootView,
            @NonNull RecyclerView recyclerRecordView) {
        this.rootView = rootView;
        this.recyclerRecordView = recyclerRecordView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActChangeAccountLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching, then adds the root to parent only when attachToParent is true;
     * parent must be non-null in that case.
     */
    @NonNull
    public static ActChangeAccountLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.act_change_account_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * With a single lookup, id can only be R.id.recyclerRecordView when the block is left, so that
     * is the only name a failure message can carry.
     */
    @NonNull
    public static ActChangeAccountLayoutBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first view that is not found.
        int id;
        missingId: {
            id = R.id.recyclerRecordView;
            RecyclerView recyclerRecordView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerRecordView == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the view given to bind is not a LinearLayout.
            return new ActChangeAccountLayoutBinding((LinearLayout) rootView, recyclerRecordView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
