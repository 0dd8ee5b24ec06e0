/*
 * Checks that opening a one-to-one chat pulls archived messages from the backend server into the
 * chat list, above the messages saved locally, and that only one conversation pair may do so. Each
 * test signs an account in on both the server and the client, stores 25 archived messages and one
 * local message with seq 100 for the peer, then opens ChatActivity and watches its adapter rows.
 * The first test scrolls to the top to trigger the next archive page; the second waits and checks
 * that nothing was added.
 */
package com.chat.uikit.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.idle;
import static com.elvirex.im.local.TestSupport.signIn;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.msg.ArchiveHistory;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.uikit.R;
import com.chat.uikit.WKUIKitApplication;
import com.chat.uikit.chat.ChatActivity;
import com.elvirex.im.local.AppTestRunner;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import stub.server.Accounts;
import stub.server.BackendServer;

/** The chat screen pages in a conversation's archived history from the stand-in when its top is reached. */
@RunWith(AppTestRunner.class)
public class ArchiveHistoryTest {
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.shared();
    }

    @Test
    public void theAllowedChatShowsItsArchivePageByPageAboveTheLocalMessages() throws Exception {
        String owner = "0204597e8e384fca930ec0219d8fc2df";
        String peer = "1072c776350e416a818a0976c9bb8ee2";
        // These two uids form the pair the archive scope allows; any other pair, as in the second
        // test, loads nothing.
        ChatActivity chat = openWithArchive(server.accounts.create(owner, "archive-owner", "secret123"), peer);
        List<WKUIChatMsgItemEntity> rows = chat.getChatAdapter().getData();
        // 21 rows appear before any scroll; scrolling to position 0 then pages in the rest, giving
        // 26 rows: 25 archived plus the local one.
        await(() -> rows.size() == 21);
        ((RecyclerView) chat.findViewById(R.id.recyclerView)).scrollToPosition(0);
        await(() -> rows.size() == 26);
        // Archived rows come first in ascending seq, so row i holds seq i + 1 and the text "old "
        // + (i + 1); the local row sits last.
        for (int i = 0; i < 25; i++) {
            assertTrue(ArchiveHistory.isArchive(rows.get(i).wkMsg));
            assertEquals(i + 1, ArchiveHistory.originalSeq(rows.get(i).wkMsg));
            assertEquals("old " + (i + 1), ((WKTextContent) rows.get(i).wkMsg.baseContentMsgModel).content);
        }
        assertFalse(ArchiveHistory.isArchive(rows.get(25).wkMsg));
        assertEquals("m100", rows.get(25).wkMsg.messageID);
    }

    @Test
    public void aChatOutsideTheScopeLoadsNothingFromTheArchive() throws Exception {
        ChatActivity chat = openWithArchive(server.accounts.create("archive-" + System.nanoTime(), "secret123"), "someone");
        // Fifty idle passes with 20 ms sleeps give any archive request time to land before the
        // count is read; only the local message row may remain.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(1, chat.getChatAdapter().getData().size());
    }

    /** Signed in as me, with 25 archived messages and one local one in the chat with peer, which is then opened. */
    private ChatActivity openWithArchive(Accounts.Account me, String peer) throws Exception {
        server.accounts.signIn(me, "test-device");
        signIn(me);
        WKUIKitApplication.getInstance().init(app);
        // Each archive entry has the same JSON shape as a received message and is sent as a
        // string, with seqs 1 to 25, all below the local seq 100.
        for (int seq = 1; seq <= 25; seq++) server.social.archive(me.uid, peer, 1, message(peer, seq, "old " + seq).toString());
        WKIM.getInstance().getMsgManager().saveReceived(Collections.singletonList(message(peer, 100, "new")));
        return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", peer).putExtra("channelType", (byte) 1)).setup().get();
    }

    private static JSONObject message(String peer, int seq, String text) throws Exception {
        return new JSONObject().put("message_id", "m" + seq).put("message_seq", seq).put("client_msg_no", "c" + seq)
                .put("from_uid", peer).put("channel_id", peer).put("channel_type", 1).put("timestamp", 1_600_000_000L + seq)
                .put("payload", new JSONObject().put("type", 1).put("content", text));
    }
}
