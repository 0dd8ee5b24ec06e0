/*
 * Lets the user pick one stored conversation for a caller's ChooseChatMenu and hands it back as a
 * single WKChannel. The start method parks the menu in a static slot, and onCreate takes that menu
 * and clears the slot, so start must run before the activity is created. After a configuration
 * change the menu comes back through the retained non-configuration instance instead. If there is
 * no menu, the screen closes at once.
 */
package com.chat.uikit.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.endpoint.entity.ChooseChatMenu;
import com.chat.uikit.R;
import com.chat.uikit.adapter.ConversationAdapter;
import com.chat.uikit.db.ConversationDB;
import com.lorvevan.wukongim.entity.WKChannel;

import java.util.Collections;

/** "chat_show_choose_chat": the user picks one of the recent chats, which the caller's callback gets. */
public class ChooseChatActivity extends AppCompatActivity {
    /**
     * Set by start and emptied by the next onCreate, so only one launch's menu waits at a time; a
     * second start before that onCreate replaces the first menu.
     */
    private static ChooseChatMenu pending;
    private ChooseChatMenu menu;

    public static void start(Context context, ChooseChatMenu menu) {
        pending = menu;
        // NEW_TASK lets start be called with a non-Activity context such as the application.
        context.startActivity(new Intent(context, ChooseChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menu = pending;
        // Clearing the slot means a later creation without start finds no menu and closes, rather
        // than reusing an earlier caller's callback.
        pending = null;
        // Recreated by a configuration change: the same caller's menu.
        Object kept = getLastCustomNonConfigurationInstance();
        // A retained menu overrides the pending one, which is already null by the time a
        // recreation happens.
        if (kept != null) menu = (ChooseChatMenu) kept;
        if (menu == null) {
            finish();
            return;
        }
        setTitle(R.string.choose_chat);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ConversationAdapter adapter = new ConversationAdapter();
        // Every conversation that queryAll returns is listed, in the order it returns them.
        adapter.setNewInstance(ConversationDB.getInstance().queryAll());
        adapter.setOnItemClickListener((a, view, position) -> {
            ConversationDB.Conversation chosen = adapter.getItem(position);
            // The callback always receives a list of exactly one channel, built from the tapped
            // row's channelID and channelType.
            menu.mChatChooseContacts.iChoose.onResult(Collections.singletonList(
                    new WKChannel(chosen.channelID, chosen.channelType)));
            finish();
        });
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Read back by getLastCustomNonConfigurationInstance in onCreate after the activity is
        // recreated.
        return menu;
    }
}
