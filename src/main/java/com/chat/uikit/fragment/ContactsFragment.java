/*
 * Shows the contacts from ConversationDB in a RecyclerView built in code, and reloads them on
 * every resume. Tapping a row opens ChatActivity with that row's channelID and channelType as
 * extras.
 */
package com.chat.uikit.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;
import com.chat.uikit.adapter.ConversationAdapter;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.db.ConversationDB;
import com.lorvevan.wukongim.entity.WKChannel;

/** The contacts tab: the people the user knows from the IM layer; a tap opens the chat. */
public class ContactsFragment extends Fragment {
    /**
     * The adapter is created once for each fragment instance, so it keeps its data when the view
     * is recreated. Each row uses the conversation item layout.
     */
    private final BaseQuickAdapter<WKChannel, BaseViewHolder> adapter =
            new BaseQuickAdapter<WKChannel, BaseViewHolder>(R.layout.item_conversation_layout) {
                @Override
                protected void convert(@NonNull BaseViewHolder holder, WKChannel item) {
                    holder.<AvatarView>getView(R.id.avatarView).showAvatar(item.channelID, item.channelType);
                    holder.setText(R.id.nameTv, ConversationAdapter.channelName(item.channelID, item.channelType));
                    // Contact rows show only the avatar and the name, so the layout's content line
                    // is hidden.
                    holder.setGone(R.id.contentTv, true);
                }
            };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        // The item is read at click time, so the intent carries the channel from the list most
        // recently set in onResume.
        adapter.setOnItemClickListener((a, view, position) -> startActivity(new Intent(getActivity(), ChatActivity.class)
                .putExtra("channelID", adapter.getItem(position).channelID)
                .putExtra("channelType", adapter.getItem(position).channelType)));
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The query runs on every resume, so contacts added while another screen was in front
        // appear on return. setNewInstance replaces the list rather than appending to it.
        adapter.setNewInstance(ConversationDB.getInstance().queryContacts());
    }
}
