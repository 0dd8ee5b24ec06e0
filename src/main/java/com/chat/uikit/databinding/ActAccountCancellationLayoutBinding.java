/*
 * Gives typed references to the six required views of act_account_cancellation_layout (a
 * MaterialButton, a CheckBox and four TextViews) plus its LinearLayout root. The inflate overloads
 * build the tree and pass it to bind. bind resolves each ID in order and throws at the first one
 * that is absent; otherwise it hands all six to the private constructor, the only place the fields
 * are set.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;
import com.google.android.material.button.MaterialButton;

public final class ActAccountCancellationLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton cancellationBtn;

    @NonNull
    public final CheckBox checkbox;

    @NonNull
    public final TextView destroyAccountSpecificationTv;

    @NonNull
    public final TextView myTv;

    @NonNull
    public final TextView tvNum;

    @NonNull
    public final TextView userAgreementTv;

    private ActAccountCancellationLayoutBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton cancellationBtn, @NonNull CheckBox checkbox,
            @NonNull TextView destroyAccountSpecificationTv, @NonNull TextView myTv, @NonNull TextView tvNum,
            @NonNull TextView userAgreementTv) {
        this.rootView = rootView;
        this.cancellationBtn = cancellationBtn;
        this.checkbox = checkbox;
        this.destroyAccountSpecificationTv = destroyAccountSpecificationTv;
        this.myTv = myTv;
        this.tvNum = tvNum;
        this.userAgreementTv = userAgreementTv;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActAccountCancellationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching so that the layout's own root is returned, then adds it to parent
     * by hand; attachToParent true with a null parent throws NullPointerException at addView.
     */
    @NonNull
    public static ActAccountCancellationLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.act_account_cancellation_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Two resource IDs differ from their field names: destroy_account_specification_tv fills
     * destroyAccountSpecificationTv and tv_num fills tvNum, so an error names the XML ID. For
     * example, if cancellationBtn and checkbox are found but the third lookup fails, id stays at
     * R.id.destroy_account_specification_tv and the message ends with that resource name.
     */
    @NonNull
    public static ActAccountCancellationLayoutBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first view that is not found.
        int id;
        missingId: {
            id = R.id.cancellationBtn;
            MaterialButton cancellationBtn = ViewBindings.findChildViewById(rootView, id);
            if (cancellationBtn == null) {
                break missingId;
            }

            id = R.id.checkbox;
            CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
            if (checkbox == null) {
                break missingId;
            }

            id = R.id.destroy_account_specification_tv;
            TextView destroyAccountSpecificationTv = ViewBindings.findChildViewById(rootView, id);
            if (destroyAccountSpecificationTv == null) {
                break missingId;
            }

            id = R.id.myTv;
            TextView myTv = ViewBindings.findChildViewById(rootView, id);
            if (myTv == null) {
                break missingId;
            }

            id = R.id.tv_num;
            TextView tvNum = ViewBindings.findChildViewById(rootView, id);
            if (tvNum == null) {
                break missingId;
            }

            id = R.id.userAgreementTv;
            TextView userAgreementTv = ViewBindings.findChildViewById(rootView, id);
            if (userAgreementTv == null) {
                break missingId;
            }

            // Reached only when all six lookups succeed; the cast throws ClassCastException if the
            // given root is not a LinearLayout.
            return new ActAccountCancellationLayoutBinding((LinearLayout) rootView, cancellationBtn, checkbox,
                    destroyAccountSpecificationTv, myTv, tvNum, userAgreementTv);
        }
        // Runs only after a break and turns the failing ID into its resource name for the message;
        // nothing found before the break is kept.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
