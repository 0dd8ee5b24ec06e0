/*
 * Opens chats on seeded messages and works their long-press popup. `receive` saves messages sent
 * by the signed-in user into the friend's channel, and `row` waits for the single resulting row.
 * `tap` and `item` find popup entries by their visible label. `item` throws `AssertionError` when
 * a label is missing, which lets a test assert that an entry is absent.
 */
package com.chat.uikit.chat;

import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.connect;
import static com.elvirex.im.local.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.chat.base.ui.components.BottomSheetCell;
import com.chat.login.service.LoginModel;
import com.chat.uikit.R;
import com.chat.uikit.user.collection.MyCollectionsActivity;
import com.elvirex.im.local.AppTestRunner;
import com.elvirex.im.local.TestSupport.SignedInWithAFriend;
import com.lorvevan.wukongim.WKIM;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import cn.telrenix.im.file.GGFileApplication;
import stub.server.BackendServer;

/** A message's long-press popup: pin and unpin in a group, collect one's own into my collections. */
@RunWith(AppTestRunner.class)
public class MessagePopupTest extends SignedInWithAFriend {
    @Test
    public void aGroupMessageIsPinnedIntoThePinBarAndUnpinned() throws Exception {
        // A group id built from `nanoTime` keeps each run's server-side group distinct.
        String group = "g" + System.nanoTime();
        BackendServer.shared().im.groups.create(group, "team", List.of(me.uid, friend.uid));
        // The friend posts into the group on the server. After connecting, the test waits until
        // sync has stored that message id locally.
        String messageId = BackendServer.shared().social.postText(friend.uid, group, "meet at nine");
        connect();
        await(() -> WKIM.getInstance().getMsgManager().getWithMessageID(messageId) != null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", group).putExtra("channelType", (byte) 2)).setup().get();
        View pinBar = chat.findViewById(R.id.pinnedLayout);
        assertEquals(View.GONE, pinBar.getVisibility());

        // The label literal selects the pin entry. The bar must then show the pinned text itself.
        tap(row(chat).findViewById(R.id.contentTv), "置顶");
        await(() -> pinBar.getVisibility() == View.VISIBLE);
        assertEquals("meet at nine", ((TextView) chat.findViewById(R.id.tvPinnedContent)).getText().toString());
        // A second label literal selects unpin, and the bar goes back to `GONE`.
        tap(row(chat).findViewById(R.id.contentTv), "取消置顶");
        await(() -> pinBar.getVisibility() == View.GONE);
    }

    @Test
    public void aFileMessageOfMineIsCollectedUnderMyNameAndForwardableFromMyCollections() throws Exception {
        // The file module is initialised so the file bubble layout used below exists.
        GGFileApplication.getInstance().init(app);
        int[] named = {0};
        // The callback sets the code asynchronously. Waiting for 200 makes sure the collected item
        // will show this new name.
        LoginModel.getInstance().updateName("Alice", (code, msg) -> named[0] = code);
        await(() -> named[0] == 200);
        // `receive` always uses the user's own uid as sender, so this file message counts as the
        // user's own.
        receive("f" + System.nanoTime(), new JSONObject().put("type", 8).put("fileName", "plan.pdf")
                .put("fileSize", "2048").put("url", "file/preview/1-plan.pdf"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", friend.uid).putExtra("channelType", (byte) 1)).setup().get();
        // The collect entry is chosen by its label literal, and success is judged only by the
        // toast text literal.
        tap(row(chat).findViewById(cn.telrenix.im.file.R.id.fileBubbleLayout), "收藏");
        await(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));

        MyCollectionsActivity collections = Robolectric.buildActivity(MyCollectionsActivity.class).setup().get();
        ((ViewPager2) collections.findViewById(R.id.viewpager)).setCurrentItem(5, false);
        RecyclerView[] list = new RecyclerView[1];
        // The array holder lets the lambda keep the list it found for use after the wait.
        await(() -> (list[0] = collections.getSupportFragmentManager().findFragmentByTag("f5").requireView()
                .findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        View collected = list[0].findViewHolderForAdapterPosition(0).itemView;
        assertEquals("plan.pdf", text(collected, R.id.tvFileName));
        assertEquals("Alice", text(collected, R.id.tvName));
        collected.findViewById(R.id.itemRoot).performLongClick();
        // `item` throws when the label is missing, so this line alone asserts that forward is
        // offered.
        item(collections.getString(R.string.base_forward));
    }

    @Test
    public void aStickerOffersNoCollectWhileATextDoes() throws Exception {
        receive("t" + System.nanoTime(), new JSONObject().put("type", 1).put("content", "hello"));
        // Sequence 2 places the sticker after the text row, and the list must reach two rows
        // before the long presses.
        receive("s" + System.nanoTime(), 2, new JSONObject().put("type", 13).put("url", "sticker/1.png"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", friend.uid).putExtra("channelType", (byte) 1)).setup().get();
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() == 2);
        // `findViewById` on the activity returns the first `contentTv`, which belongs to the text
        // row.
        chat.findViewById(R.id.contentTv).performLongClick();
        item("收藏");
        chat.findViewById(R.id.stickerView).performLongClick();
        item(chat.getString(R.string.base_forward));
        // The sticker's popup has just been shown, so the thrown `AssertionError` proves it has no
        // collect entry.
        assertThrows(AssertionError.class, () -> item("收藏"));
    }

    @Test
    public void aTextIsForwardedToTheChatPickedAfterThePhoneTurns() throws Exception {
        receive("t" + System.nanoTime(), new JSONObject().put("type", 1).put("content", "hello"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", friend.uid).putExtra("channelType", (byte) 1)).setup().get();
        tap(row(chat).findViewById(R.id.contentTv), chat.getString(R.string.base_forward));
        // `recreate()` rebuilds the chooser as a configuration change would, before any row is
        // picked. The intent is read from the application's shadow.
        ChooseChatActivity chooser = Robolectric.buildActivity(ChooseChatActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().recreate().get();
        ((RecyclerView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        // Reaching two rows shows the forwarded copy landed in the open chat, so the first chooser
        // row is expected to be this friend's chat.
        await(() -> list.getChildCount() == 2);
    }

    private void receive(String id, JSONObject payload) throws Exception {
        receive(id, 1, payload);
    }

    /**
     * Every message goes into the friend's channel from the user's own uid, at one fixed
     * timestamp. Ordering therefore rests on `seq` alone.
     */
    private void receive(String id, int seq, JSONObject payload) throws Exception {
        WKIM.getInstance().getMsgManager().saveReceived(Collections.singletonList(new JSONObject()
                .put("message_id", id).put("message_seq", seq).put("client_msg_no", "c" + id).put("from_uid", me.uid)
                .put("channel_id", friend.uid).put("channel_type", 1).put("timestamp", 1_700_000_000L).put("payload", payload)));
    }

    /**
     * Waits for exactly one row, so it only fits tests that seeded a single message.
     */
    private static View row(ChatActivity chat) throws Exception {
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() == 1);
        return list.getChildAt(0);
    }

    /** Long-presses the view and taps the popup's item of that text. */
    private static void tap(View view, String label) {
        view.performLongClick();
        item(label).performClick();
    }

    /** The item of that text in the latest popup. */
    private static BottomSheetCell item(String label) {
        // Only direct children of the latest popup window's content view are searched, and
        // children that are not `BottomSheetCell` are skipped.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) popup.getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (item instanceof BottomSheetCell && label.contentEquals(((BottomSheetCell) item).getTextView().getText())) {
                return (BottomSheetCell) item;
            }
        }
        throw new AssertionError("no " + label + " in the popup");
    }
}
