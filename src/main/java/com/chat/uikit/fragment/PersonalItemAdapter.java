/*
 * Binds personal menu rows to a fixed layout, hiding the description when it is empty and
 * adjusting dividers and spacing by row position.
 */
package com.chat.uikit.fragment;

import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.endpoint.entity.PersonalInfoMenu;
import com.chat.uikit.R;

import java.util.List;

public class PersonalItemAdapter extends BaseQuickAdapter<PersonalInfoMenu, BaseViewHolder> {
    public PersonalItemAdapter(List<PersonalInfoMenu> items) {
        super(R.layout.item_frag_me_layout,items);
    }

    @Override
    protected void convert(BaseViewHolder holder, PersonalInfoMenu item) {
        int position = holder.getBindingAdapterPosition();
        holder.setText(R.id.nameTv,item.text);
        holder.setText(R.id.descTv,item.subText);
        holder.setGone(R.id.descTv,item.subText==null||item.subText.isEmpty());
        holder.setImageResource(R.id.imageView,item.imgResourceID);
        // The divider is hidden under position 3 and under the last row, which visually closes
        // each group.
        holder.setGone(R.id.bottomView,position == 3 || position == getItemCount()-1);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // Position 4 starts a new group with a 10dp gap, e.g. 30px at density 3.0; other positions
        // are reset to 0 because views are recycled.
        layoutParams.topMargin = position == 4 ? Math.round(10f * getContext().getResources().getDisplayMetrics().density) : 0;
        holder.itemView.setLayoutParams(layoutParams);
    }
}
