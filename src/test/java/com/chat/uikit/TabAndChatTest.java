/*
 * Exercises the tab screen, the chat screen, the contact picker and notifications for the account
 * signed in by SignedInWithAFriend, whose me, friend and app fields the tests use. Messages from
 * the friend either arrive live through a TestSupport Peer after connect(), or are written
 * straight into the local store with saveReceived before a screen opens. Outcomes are read from
 * views, the notification manager's shadow or the shared BackendServer. Activities built with
 * Robolectric are driven through their lifecycle, and some are torn down at the end. tab() finds
 * each tab's fragment by its tag.
 */
package com.chat.uikit;

import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.connect;
import static com.elvirex.im.local.TestSupport.idle;
import static com.elvirex.im.local.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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
import com.chat.uikit.utils.PushNotificationHelper;
import com.elvirex.im.local.AppTestRunner;
import com.elvirex.im.local.GGApplication;
import com.elvirex.im.local.TestSupport.Peer;
import com.elvirex.im.local.TestSupport.SignedInWithAFriend;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import stub.server.BackendServer;
import stub.server.LiveApi;

/**
 * The main screen and the chat screen, signed in as one account of the backend stand-in, on the device stand-in's
 * phone screen (the live rooms that other tests leave on the shared server may show above the chats).
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
public class TabAndChatTest extends SignedInWithAFriend {
    /**
     * Running every login menu is what starts TabActivity after sign-in; the tabs are then built
     * from that intent.
     */
    @Test
    public void signInLandsOnTheTabsAndSwitchesThem() {
        List<LoginMenu> menus = EndpointManager.getInstance().invokes("login_menus", null);
        for (LoginMenu menu : menus) menu.iMenuClick.onClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), started.getComponent().getClassName());

        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, started).setup().get();
        // The chat tab is shown first; selecting the me tab shows MeFragment and hides the chat
        // fragment rather than removing it.
        assertTrue(tab(tabs, R.id.i_chat) instanceof ChatFragment);
        assertTrue(tab(tabs, R.id.i_chat).isVisible());
        ((ReferenceNavigationView) tabs.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.i_me);
        idle();
        assertTrue(tab(tabs, R.id.i_me) instanceof MeFragment);
        assertTrue(tab(tabs, R.id.i_me).isVisible());
        assertTrue(tab(tabs, R.id.i_chat).isHidden());
    }

    @Test
    public void theSocialTabShowsItsPageAgainWhenTheScreenIsRecreated() {
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        ((ReferenceNavigationView) controller.get().findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.i_find);
        idle();
        // recreate() rebuilds the activity as a configuration change would; the social tab's child
        // page social_0 must come back with a view attached to a parent, not only as a fragment.
        controller.recreate();
        idle();
        View page = tab(controller.get(), R.id.i_find).getChildFragmentManager().findFragmentByTag("social_0").getView();
        assertTrue(page != null && page.getParent() != null);
        // Tears the activity down so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void aMessageFromAnotherAccountIsListedWithItsBadgeAndOpensInTheChat() throws Exception {
        connect();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().resume().get();
        try (Peer peer = new Peer(friend)) {
            peer.send(me.uid, "hello there");
            RecyclerView list = tab(tabs, R.id.i_chat).requireView().findViewById(R.id.recyclerView);
            // One row for the single conversation, showing the message text and a visible unread
            // count of 1.
            await(() -> list.getChildCount() == 1);
            View row = list.getChildAt(0);
            assertEquals("hello there", text(row, R.id.contentTv));
            assertEquals("1", text(row, R.id.unreadTv));
            assertEquals(View.VISIBLE, row.findViewById(R.id.unreadTv).getVisibility());

            // Tapping the row starts ChatActivity; built from that intent, it must show the same
            // single message.
            row.performClick();
            Intent opened = shadowOf(tabs).getNextStartedActivity();
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
            RecyclerView messages = chat.findViewById(R.id.recyclerView);
            assertEquals(1, messages.getChildCount());
            assertEquals("hello there", text(messages.getChildAt(0), R.id.contentTv));
        }
    }

    @Test
    public void theOtherAccountsNameShowsInTheListNotificationAndTitleAndItsReceiptFlagAsksForReceipts() throws Exception {
        // Set before connecting and before any message arrives in this test.
        friend.name = "Alice";
        friend.receipt = 1;
        PushNotificationHelper.register(app);
        connect();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().resume().get();
        try (Peer peer = new Peer(friend)) {
            peer.send(me.uid, "hi");
            RecyclerView list = tab(tabs, R.id.i_chat).requireView().findViewById(R.id.recyclerView);
            await(() -> list.getChildCount() == 1);
            assertEquals("Alice", text(list.getChildAt(0), R.id.nameTv));
            // Notification id 1 must carry the friend's name as its title.
            Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            assertEquals("Alice", posted.extras.getString(Notification.EXTRA_TITLE));

            list.getChildAt(0).performClick();
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
            assertEquals("Alice", ((TextView) chat.findViewById(com.chat.base.R.id.titleCenterTv)).getText().toString());
            // The receipt flag reaches the chat's channel info asynchronously, so the test waits
            // for it before sending; the peer must then see receipt 1 on the message.
            await(() -> chat.getChatChannelInfo().receipt == 1);
            chat.sendMessage(new WKTextContent("seen?"));
            assertEquals(1, peer.awaitRecv().getInt("receipt"));
        }
    }

    @Test
    public void aMessageOfTheChatOnScreenPostsNoNotification() throws Exception {
        PushNotificationHelper.register(app);
        connect();
        // A chat with the friend is open (channel type 1) when the message arrives: the message is
        // listed there and no notification at all is posted.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", friend.uid).putExtra("channelType", (byte) 1)).setup();
        try (Peer peer = new Peer(friend)) {
            peer.send(me.uid, "seen here");
            RecyclerView messages = screen.get().findViewById(R.id.recyclerView);
            await(() -> messages.getChildCount() == 1);
            assertEquals("seen here", text(messages.getChildAt(0), R.id.contentTv));
            assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        } finally {
            screen.pause().stop().destroy(); // the chat is left, so its listeners go with it
        }
    }

    @Test
    public void typedTextReachesTheOtherAccount() throws Exception {
        connect();
        try (Peer peer = new Peer(friend)) {
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                    .putExtra("channelID", friend.uid).putExtra("channelType", (byte) 1)).setup().get();
            TextView input = chat.findViewById(R.id.chatInputEt);
            // Leading and trailing spaces are trimmed from what is sent, and the input is cleared
            // after sending.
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
        // A received message of payload type 9989 is stored directly, with no connection; the chat
        // draws its row through the provider registered for that type.
        JSONObject call = new JSONObject().put("message_id", "m-call").put("message_seq", 1)
                .put("client_msg_no", "c-call").put("from_uid", friend.uid).put("channel_id", friend.uid)
                .put("channel_type", 1).put("timestamp", 1_700_000_000L)
                .put("payload", new JSONObject().put("type", 9989).put("call_type", 1).put("group_call", 0));
        WKIM.getInstance().getMsgManager().saveReceived(Collections.singletonList(call));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", friend.uid)).setup().get();
        // The message comes from the friend, so the receive icon shows with a drawable and the
        // send icon is gone.
        View row = ((RecyclerView) chat.findViewById(R.id.recyclerView)).getChildAt(0);
        assertEquals("[视频通话]", text(row, R.id.contentTv));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iconReceive).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iconSend).getVisibility());
        assertTrue(((ImageView) row.findViewById(R.id.iconReceive)).getDrawable() != null);
    }

    @Test
    public void aShownMessageAskingForAReceiptIsReportedRead() throws Exception {
        // The message id carries me.uid so it is unique per signed-in account on the shared
        // server; receipt 1 asks for a read report.
        JSONObject asking = new JSONObject().put("message_id", "m-receipt-" + me.uid).put("message_seq", 2)
                .put("client_msg_no", "c-receipt").put("from_uid", friend.uid).put("channel_id", friend.uid)
                .put("channel_type", 1).put("timestamp", 1_700_000_000L).put("receipt", 1)
                .put("payload", new JSONObject().put("type", 1).put("content", "read me"));
        WKIM.getInstance().getMsgManager().saveReceived(Collections.singletonList(asking));
        Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", friend.uid)).setup();
        // Showing the chat is enough to report the message read: the server's readers for it must
        // come to include me.uid.
        await(() -> BackendServer.shared().message.readers("m-receipt-" + me.uid).contains(me.uid));
    }

    @Test
    public void aMessageAskingForAReceiptWhileTheChatIsCoveredIsReportedReadOnReturn() throws Exception {
        // The chat is paused before the message is stored, as if covered; the read report comes
        // only after resume.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", friend.uid)).setup().pause();
        WKIM.getInstance().getMsgManager().saveReceived(Collections.singletonList(new JSONObject()
                .put("message_id", "m-covered-" + me.uid).put("message_seq", 2).put("client_msg_no", "c-covered")
                .put("from_uid", friend.uid).put("channel_id", friend.uid).put("channel_type", 1)
                .put("timestamp", 1_700_000_000L).put("receipt", 1)
                .put("payload", new JSONObject().put("type", 1).put("content", "read me later"))));
        idle();
        chat.resume();
        await(() -> BackendServer.shared().message.readers("m-covered-" + me.uid).contains(me.uid));
        chat.pause().stop().destroy();
    }

    @Test
    public void contactsArePickedUpToTheLimit() throws Exception {
        List<JSONObject> talks = new ArrayList<>();
        // Two conversations, one with the friend and one with a uid built from the friend's, each
        // with one message.
        for (String uid : new String[]{friend.uid, "z-" + friend.uid}) {
            talks.add(new JSONObject().put("message_id", "m-" + uid).put("message_seq", 3).put("client_msg_no", "c-" + uid)
                    .put("from_uid", uid).put("channel_id", uid).put("channel_type", 1).put("timestamp", 1_700_000_000L)
                    .put("payload", new JSONObject().put("type", 1).put("content", "hi")));
        }
        WKIM.getInstance().getMsgManager().saveReceived(talks);
        List<List<WKChannel>> picked = new ArrayList<>();
        // The picker is opened through the choose_contacts endpoint, and its result comes back
        // through picked::add.
        EndpointManager.getInstance().invoke("choose_contacts", new ChooseContactsMenu(1, true, false,
                new ArrayList<>(), picked::add));
        ChooseContactsActivity chooser = Robolectric.buildActivity(ChooseContactsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The list is the first child of the first child of the content view.
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        // Both rows are tapped, yet the single callback returns one channel, the friend's: the
        // picker holds the selection to the limit of one.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        chooser.findViewById(R.id.chooseContactsDoneBtn).performClick();
        assertEquals(1, picked.size());
        assertEquals(1, picked.get(0).size());
        assertEquals(friend.uid, picked.get(0).get(0).channelID);
    }

    @Test
    public void theContactPickerKeepsItsTicksAndCallerWhenThePhoneTurns() throws Exception {
        WKIM.getInstance().getMsgManager().saveReceived(Collections.singletonList(new JSONObject()
                .put("message_id", "m-turn-" + me.uid).put("message_seq", 4).put("client_msg_no", "c-turn-" + me.uid)
                .put("from_uid", friend.uid).put("channel_id", friend.uid).put("channel_type", 1)
                .put("timestamp", 1_700_000_000L).put("payload", new JSONObject().put("type", 1).put("content", "hi"))));
        List<List<WKChannel>> picked = new ArrayList<>();
        EndpointManager.getInstance().invoke("choose_contacts", new ChooseContactsMenu(1, true, false,
                new ArrayList<>(), picked::add));
        ActivityController<ChooseContactsActivity> chooser = Robolectric.buildActivity(ChooseContactsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ViewGroup) chooser.get().findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        list.getChildAt(0).performClick();
        // recreate() rebuilds the picker; tapping done afterwards still reports the tick made
        // before, through the same callback.
        chooser.recreate().get().findViewById(R.id.chooseContactsDoneBtn).performClick();
        assertEquals(friend.uid, picked.get(0).get(0).channelID);
    }

    @Test
    public void theLiveRowShowsOnFirstSignIn() throws Exception {
        BackendServer server = BackendServer.shared();
        // Makes HttpsURLConnection trust the server's certificate, so the app's HTTPS calls to the
        // shared server can succeed.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.web.trust().getSocketFactory());
        // A room going live gives the chat tab something to show; it is ended in finally so it
        // does not stay on the shared server.
        LiveApi.Session live = server.live.goLive(server.live.room("早间直播", "主播"), "VIDEO");
        try {
            ((GGApplication) app).initializeServices();
            for (LoginMenu menu : EndpointManager.getInstance().<LoginMenu>invokes("login_menus", null)) menu.iMenuClick.onClick();
            TabActivity tabs = Robolectric.buildActivity(TabActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            View row = tab(tabs, R.id.i_chat).requireView().findViewById(R.id.liveHighlightsScroll);
            // The highlight row must become visible once the live rooms load, so the test waits
            // rather than checking at once.
            await(() -> row.getVisibility() == View.VISIBLE);
        } finally {
            server.live.end(live);
        }
    }

    /**
     * Tab fragments are tagged tab_ followed by the menu item's integer id.
     */
    private static Fragment tab(TabActivity tabs, int id) {
        return tabs.getSupportFragmentManager().findFragmentByTag("tab_" + id);
    }
}
