/*
 * Shows the contacts from ConversationDB.queryContacts with checkboxes and passes the ticked
 * channels to the menu's iChooseBack when the done button is pressed. The menu arrives through a
 * static slot that start sets and onCreate clears. On a configuration change, the menu and the
 * chosen map come back together as a two-element array. The chosen map is the only record of
 * ticks: convert reads it to set each checkbox, and the click listener adds or removes entries and
 * then redraws that row.
 */
package com.chat.uikit.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.endpoint.entity.ChooseContactsMenu;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.adapter.ConversationAdapter;
import com.chat.uikit.db.ConversationDB;
import com.lorvevan.wukongim.entity.WKChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** "choose_contacts": the user ticks contacts (those given already ticked, at most maxCount) and confirms. */
public class ChooseContactsActivity extends AppCompatActivity {
    /**
     * Filled by start and emptied by the next onCreate; a second start before that onCreate
     * replaces the first menu.
     */
    private static ChooseContactsMenu pending;
    private ChooseContactsMenu menu;
    /**
     * Keyed by channelID, so a channel is ticked at most once. Insertion order is kept, so the
     * result lists channels in the order they were ticked, with the defaults first.
     */
    private final Map<String, WKChannel> chosen = new LinkedHashMap<>();

    public static void start(Context context, ChooseContactsMenu menu) {
        pending = menu;
        context.startActivity(new Intent(context, ChooseContactsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menu = pending;
        pending = null;
        // Recreated by a configuration change: the same caller's menu and the ticks so far.
        Object[] kept = (Object[]) getLastCustomNonConfigurationInstance();
        if (kept != null) {
            menu = (ChooseContactsMenu) kept[0];
            // Index 0 holds the menu and index 1 the map, matching the array built in
            // onRetainCustomNonConfigurationInstance.
            chosen.putAll((Map<String, WKChannel>) kept[1]);
        }
        if (menu == null) {
            finish();
            return;
        }
        setTitle(R.string.choose_contacts);
        // The defaults apply only on first creation; after a recreation the retained map already
        // shows which defaults the user kept or cleared. Defaults that share an ID collapse into
        // one entry.
        if (kept == null && menu.defaultSelected != null) {
            for (WKChannel channel : menu.defaultSelected) chosen.put(channel.channelID, channel);
        }
        BaseQuickAdapter<WKChannel, BaseViewHolder> adapter =
                new BaseQuickAdapter<WKChannel, BaseViewHolder>(R.layout.item_choose_contact_layout) {
                    @Override
                    protected void convert(@NonNull BaseViewHolder holder, WKChannel item) {
                        holder.<AvatarView>getView(R.id.avatarView).showAvatar(item.channelID, item.channelType);
                        holder.setText(R.id.nameTv, ConversationAdapter.channelName(item.channelID, item.channelType));
                        // The checkbox is set on every bind from the map, so a recycled row never
                        // shows another row's tick.
                        holder.<CheckBox>getView(R.id.chooseCb).setChecked(chosen.containsKey(item.channelID));
                    }
                };
        adapter.setNewInstance(ConversationDB.getInstance().queryContacts());
        adapter.setOnItemClickListener((a, view, position) -> {
            WKChannel channel = adapter.getItem(position);
            // A null return means the contact was not ticked, so it is added if there is room.
            // Otherwise the remove itself unticks it. Example: with maxCount 3 and three ticked,
            // tapping a fourth contact shows the toast and changes nothing, while tapping a ticked
            // one drops the count to 2.
            if (chosen.remove(channel.channelID) == null) {
                if (chosen.size() >= menu.maxCount) {
                    WKToastUtils.getInstance().showToast(getString(R.string.choose_contacts_max, menu.maxCount));
                    return;
                }
                chosen.put(channel.channelID, channel);
            }
            // Rebinds only the tapped row, which re-reads the map in convert.
            adapter.notifyItemChanged(position);
        });
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        Button done = new Button(this);
        done.setId(R.id.chooseContactsDoneBtn);
        done.setText(R.string.title_complete);
        done.setOnClickListener(v -> {
            // The callback gets a new list, so later changes to the map do not reach it.
            List<WKChannel> result = new ArrayList<>(chosen.values());
            menu.iChooseBack.onBack(result);
            finish();
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the list all the height the button leaves.
        root.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done);
        setContentView(root);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The element order must match the reads in onCreate: the menu first, then the map.
        return new Object[]{menu, chosen};
    }
}
