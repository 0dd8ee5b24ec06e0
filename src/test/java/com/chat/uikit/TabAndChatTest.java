package com.chat.uikit;

import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.connect;
import static com.elvirex.im.local.TestSupport.idle;
import static com.elvirex.im.local.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChooseContactsMenu;
import com.chat.base.endpoint.entity.LoginMenu;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.chat.ChooseContactsActivity;
import com.chat.uikit.fragment.ChatFragment;
import com.chat.uikit.fragment.MeFragment;
import com.elvirex.im.local.AppTestRunner;
import com.elvirex.im.local.TestSupport.Peer;
import com.elvirex.im.local.TestSupport.SignedInWithAFriend;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.server.BackendServer;

/** The main screen and the chat screen, signed in as one account of the backend stand-in. */
@RunWith(AppTestRunner.class)
public class TabAndChatTest extends SignedInWithAFriend {
    @Test
    public void signInLandsOnTheTabsAndSwitchesThem() {
        List<LoginMenu> menus = EndpointManager.getInstance().invokes("login_menus", null);
        for (LoginMenu menu : menus) menu.iMenuClick.onClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), started.getComponent().getClassName());

        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, started).setup().get();
        assertTrue(tab(tabs, R.id.i_chat) instanceof ChatFragment);
        assertTrue(tab(tabs, R.id.i_chat).isVisible());
        ((ReferenceNavigationView) tabs.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.i_me);
        idle();
        assertTrue(tab(tabs, R.id.i_me) instanceof MeFragment);
        assertTrue(tab(tabs, R.id.i_me).isVisible());
        assertTrue(tab(tabs, R.id.i_chat).isHidden());
    }

    @Test
    public void aMessageFromAnotherAccountIsListedWithItsBadgeAndOpensInTheChat() throws Exception {
        connect();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().resume().get();
        try (Peer peer = new Peer(friend)) {
            peer.send(me.uid, "hello there");
            RecyclerView list = tab(tabs, R.id.i_chat).requireView().findViewById(R.id.recyclerView);
            await(() -> list.getChildCount() == 1);
            View row = list.getChildAt(0);
            assertEquals("hello there", text(row, R.id.contentTv));
            assertEquals("1", text(row, R.id.unreadTv));
            assertEquals(View.VISIBLE, row.findViewById(R.id.unreadTv).getVisibility());

            row.performClick();
            Intent opened = shadowOf(tabs).getNextStartedActivity();
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
            RecyclerView messages = chat.findViewById(R.id.recyclerView);
            assertEquals(1, messages.getChildCount());
            assertEquals("hello there", text(messages.getChildAt(0), R.id.contentTv));
        }
    }

    @Test
    public void typedTextReachesTheOtherAccount() throws Exception {
        connect();
        try (Peer peer = new Peer(friend)) {
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                    .putExtra("channelID", friend.uid).putExtra("channelType", (byte) 1)).setup().get();
            TextView input = chat.findViewById(R.id.chatInputEt);
            input.setText("  see you at five ");
            chat.findViewById(R.id.chatSendBtn).performClick();
            JSONObject message = peer.awaitRecv();
            assertEquals(me.uid, message.getString("from_uid"));
            assertEquals("see you at five", message.getJSONObject("payload").getString("content"));
            assertEquals("", input.getText().toString());
        }
    }

    @Test
    public void aRegisteredProviderDrawsItsRow() throws Exception {
        JSONObject call = new JSONObject().put("message_id", "m-call").put("message_seq", 1)
                .put("client_msg_no", "c-call").put("from_uid", friend.uid).put("channel_id", friend.uid)
                .put("channel_type", 1).put("timestamp", 1_700_000_000L)
                .put("payload", new JSONObject().put("type", 9989).put("call_type", 1).put("group_call", 0));
        WKIM.getInstance().getMsgManager().saveReceived(Collections.singletonList(call));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", friend.uid)).setup().get();
        View row = ((RecyclerView) chat.findViewById(R.id.recyclerView)).getChildAt(0);
        assertEquals("[视频通话]", text(row, R.id.contentTv));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iconReceive).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iconSend).getVisibility());
        assertTrue(((ImageView) row.findViewById(R.id.iconReceive)).getDrawable() != null);
    }

    @Test
    public void aShownMessageAskingForAReceiptIsReportedRead() throws Exception {
        JSONObject asking = new JSONObject().put("message_id", "m-receipt-" + me.uid).put("message_seq", 2)
                .put("client_msg_no", "c-receipt").put("from_uid", friend.uid).put("channel_id", friend.uid)
                .put("channel_type", 1).put("timestamp", 1_700_000_000L).put("receipt", 1)
                .put("payload", new JSONObject().put("type", 1).put("content", "read me"));
        WKIM.getInstance().getMsgManager().saveReceived(Collections.singletonList(asking));
        Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", friend.uid)).setup();
        await(() -> BackendServer.shared().message.readers("m-receipt-" + me.uid).contains(me.uid));
    }

    @Test
    public void contactsArePickedUpToTheLimit() throws Exception {
        List<JSONObject> talks = new ArrayList<>();
        for (String uid : new String[]{friend.uid, "z-" + friend.uid}) {
            talks.add(new JSONObject().put("message_id", "m-" + uid).put("message_seq", 3).put("client_msg_no", "c-" + uid)
                    .put("from_uid", uid).put("channel_id", uid).put("channel_type", 1).put("timestamp", 1_700_000_000L)
                    .put("payload", new JSONObject().put("type", 1).put("content", "hi")));
        }
        WKIM.getInstance().getMsgManager().saveReceived(talks);
        List<List<WKChannel>> picked = new ArrayList<>();
        EndpointManager.getInstance().invoke("choose_contacts", new ChooseContactsMenu(1, true, false,
                new ArrayList<>(), picked::add));
        ChooseContactsActivity chooser = Robolectric.buildActivity(ChooseContactsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        chooser.findViewById(R.id.chooseContactsDoneBtn).performClick();
        assertEquals(1, picked.size());
        assertEquals(1, picked.get(0).size());
        assertEquals(friend.uid, picked.get(0).get(0).channelID);
    }

    private static Fragment tab(TabActivity tabs, int id) {
        return tabs.getSupportFragmentManager().findFragmentByTag("tab_" + id);
    }
}
