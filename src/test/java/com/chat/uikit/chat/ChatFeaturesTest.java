/*
 * Drives whole chat screens against a running backend and checks what the friend's peer receives
 * and what the screens draw. Each test builds its activities with Robolectric and uses `idle` and
 * `await` to let queued work and asynchronous loading finish. The `chat` helper opens a
 * conversation from its channel extras. `receive` writes messages straight into the local message
 * manager. `post` calls the backend over HTTP with the friend's token. `pickBackground` walks
 * three activities by replaying each intent the previous screen started.
 */
package com.chat.uikit.chat;

import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.connect;
import static com.elvirex.im.local.TestSupport.find;
import static com.elvirex.im.local.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.config.WKConfig;
import com.chat.base.emoji.EmojiFragment;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.WKCommonUtils;
import com.chat.uikit.R;
import com.chat.uikit.chat.settings.ChatBgPreviewActivity;
import com.chat.uikit.chat.settings.ChatBgSettingsActivity;
import com.chat.uikit.chat.sticker.StickerManager;
import com.chat.uikit.chat.sticker.StickerStoreActivity;
import com.elvirex.im.local.AppTestRunner;
import com.elvirex.im.local.TestSupport.Peer;
import com.elvirex.im.local.TestSupport.SignedInWithAFriend;
import com.lorvevan.wukongim.WKIM;
import com.lxj.xpopup.photoview.PhotoView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.imageio.ImageIO;

import stub.server.BackendServer;
import stub.server.UserApi;

/** The chat's sticker keyboard and store, its background, its call and image rows and its password gate. */
@RunWith(AppTestRunner.class)
public class ChatFeaturesTest extends SignedInWithAFriend {
    @Test
    public void anEmojiAndAStickerFromTheKeyboardReachTheOtherSide() throws Exception {
        // The connection is made before the peer opens, so the send taps below have a connection
        // to go out on; `awaitRecv` then returns each payload in the order it arrives.
        connect();
        // The peer is closed by try-with-resources even when an assertion fails.
        try (Peer peer = new Peer(friend)) {
            ChatActivity chat = chat(friend.uid, (byte) 1);
            View keyboard = openStickerKeyboard(chat);
            // The emoji grid is the first child of the `EmojiFragment`'s root. It fills
            // asynchronously, so the test waits for children before clicking.
            RecyclerView emojis = (RecyclerView) ((ViewGroup) fragment(chat, EmojiFragment.class).requireView()).getChildAt(0);
            await(() -> emojis.getChildCount() > 0);
            // Clicking the first cell puts that emoji into the input, and the send button delivers
            // it as the content asserted on the next line.
            emojis.getChildAt(0).performClick();
            chat.findViewById(R.id.chatSendBtn).performClick();
            assertEquals("😀", peer.awaitRecv().getJSONObject("payload").getString("content"));

            // The category is added through the endpoint rather than the store. The wait needs
            // both exactly one tab and the manager's first title to be that category, because the
            // tab alone does not say which category it holds.
            EndpointManager.getInstance().invoke("sticker_add_by_category", "doggo");
            RecyclerView tabs = keyboard.findViewById(R.id.stickTitlesList);
            await(() -> tabs.getChildCount() == 1 && "doggo".equals(StickerManager.getInstance().getTitleListRef().get(0).category));
            tabs.getChildAt(0).performClick();
            // `stickers` returns null until a `StickerFragment` for this category has a view, so
            // the null check must come before the child count.
            await(() -> stickers(chat) != null && stickers(chat).getChildCount() > 0);
            stickers(chat).getChildAt(0).performClick();
            JSONObject sticker = peer.awaitRecv().getJSONObject("payload");
            // The payload is expected to carry type 13 and the sticker's relative url, built from
            // the category and an index of 1.
            assertEquals(13, sticker.getInt("type"));
            assertEquals("sticker/image/doggo-1.png", sticker.getString("url"));
        }
    }

    @Test
    public void aCategoryAddedInTheStoreBecomesAKeyboardTab() throws Exception {
        // The store opens without an intent, and its rows load asynchronously.
        StickerStoreActivity store = Robolectric.buildActivity(StickerStoreActivity.class).setup().get();
        RecyclerView rows = store.findViewById(R.id.recyclerView);
        // The wait needs three adapter items and at least one laid-out child, because
        // `getChildAt(0)` is null until layout runs.
        await(() -> rows.getAdapter().getItemCount() == 3 && rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.addBtn).performClick();
        await(() -> StickerManager.getInstance().getTitleListRef() != null
                && StickerManager.getInstance().getTitleListRef().size() == 1
                && "cat_paws".equals(StickerManager.getInstance().getTitleListRef().get(0).category));
        // The same button now reads the remove string, which shows that the row flips its action
        // once the category is added.
        assertEquals(store.getString(R.string.str_remove), ((android.widget.Button) rows.getChildAt(0).findViewById(R.id.addBtn)).getText());
        assertEquals("猫爪", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.nameTv)).getText().toString());

        // A chat opened later shows exactly one tab, so the keyboard builds its tabs from the
        // manager's title list that the store updated.
        View keyboard = openStickerKeyboard(chat(friend.uid, (byte) 1));
        RecyclerView tabs = keyboard.findViewById(R.id.stickTitlesList);
        await(() -> tabs.getChildCount() == 1);
    }

    @Test
    public void aBuiltInBackgroundIsPaintedInTheChatAndCanBeReset() throws Exception {
        ChatActivity chat = chat(friend.uid, (byte) 1);
        View background = chat.findViewById(R.id.imageView);
        // The shadow's `getCreatedFromResId` tells which mipmap the background drawable came from,
        // which the drawable itself does not expose.
        assertEquals(R.mipmap.chat_bg_default, shadowOf(background.getBackground()).getCreatedFromResId());
        // The asserts tie position 2 to `chat_bg_2` and position 0 back to the default, so
        // position 0 works as the reset.
        pickBackground(chat, 2);
        assertEquals(R.mipmap.chat_bg_2, shadowOf(background.getBackground()).getCreatedFromResId());
        pickBackground(chat, 0);
        assertEquals(R.mipmap.chat_bg_default, shadowOf(background.getBackground()).getCreatedFromResId());
    }

    @Test
    public void aGifAndACallRecordRowDrawAndTheCallRowStartsACall() throws Exception {
        // Sequence numbers 1 and 2 place these rows at list indexes 0 and 1, which the clicks
        // below depend on.
        receive(new JSONObject().put("type", 3).put("url", "file/preview/x.gif"), 1);
        receive(new JSONObject().put("type", 9989).put("call_type", 2).put("group_call", 0), 2);
        // A one-element array lets the lambda hand its argument back to the test.
        JSONObject[] started = new JSONObject[1];
        // The `live_video_calling` handler is replaced, so the row click records the request
        // instead of starting a call.
        EndpointManager.getInstance().setMethod("live_video_calling", object -> {
            started[0] = (JSONObject) object;
            return Boolean.TRUE;
        });
        RecyclerView list = chat(friend.uid, (byte) 1).findViewById(R.id.recyclerView);
        assertTrue(list.getChildAt(0).findViewById(R.id.gifLayout) != null);
        // Clicking row 1's content is expected to call the endpoint with the friend as
        // `channelId`, the payload's `call_type` of 2 as `callType`, and the personal channel type
        // 1.
        list.getChildAt(1).findViewById(R.id.llyContent).performClick();
        assertEquals(friend.uid, started[0].getString("channelId"));
        assertEquals(2, started[0].getInt("callType"));
        assertEquals(1, started[0].getInt("channelType"));
    }

    @Test
    public void anImageFromTheSupportAccountShowsAndOpensInTheViewer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40×30 image filled with solid red means any pixel, here (5, 5), must read `Color.RED`
        // once the app decodes it.
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = picture.getGraphics();
        paint.setColor(java.awt.Color.RED);
        paint.fillRect(0, 0, 40, 30);
        ImageIO.write(picture, "png", png);
        ByteArrayOutputStream multipart = new ByteArrayOutputStream();
        // The multipart body is written by hand with the boundary "b", which matches the content
        // type passed to `post`; the final "--b--" line closes it.
        multipart.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        png.writeTo(multipart);
        multipart.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        // The path keeps its "v1/" because `post` strips "v1/" from the API url. The returned
        // "path" becomes the image message's url.
        String url = post("v1/file/upload?type=chat&path=/support/a.png", "multipart/form-data; boundary=b", multipart.toByteArray()).getString("path");
        connect();
        // The admin call injects a message from the support account into this user's personal
        // channel. The wait polls the local store by the returned id until it has arrived.
        String id = post("admin/messages", "application/json", new JSONObject().put("from_uid", UserApi.SUPPORT_UID).put("channel_id", me.uid)
                .put("channel_type", 1).put("payload", new JSONObject().put("type", 2).put("url", url)).toString().getBytes(StandardCharsets.UTF_8)).getString("message_id");
        await(() -> WKIM.getInstance().getMsgManager().getWithMessageID(id) != null);

        ImageView image = ((RecyclerView) chat(UserApi.SUPPORT_UID, (byte) 1).findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.imageView);
        // The wait lasts until the image is downloaded and decoded, so the red pixel shows that
        // the uploaded bytes reached the row.
        await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5) == Color.RED);
        image.performClick();
        // Clicking the image opens a dialog, and its decor view is searched for the `PhotoView`
        // that shows the full image.
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(() -> ((BitmapDrawable) find(viewer, PhotoView.class).getDrawable()).getBitmap().getPixel(5, 5) == Color.RED);
    }

    @Test
    public void aGroupChatAsksForTheChatPasswordBeforeItShows() {
        // The stored value is the digest of "2468" followed by the user's uid, so "2468" is
        // accepted and "1357" is not.
        WKConfig.getInstance().updateUserChatPwd(WKCommonUtils.digest("2468" + me.uid));
        try {
            ChatActivity wrong = chat("g-" + me.uid, (byte) 2);
            // The group chat keeps its content invisible until the password is answered.
            assertEquals(View.INVISIBLE, wrong.findViewById(android.R.id.content).getVisibility());
            answerPassword("1357");
            assertTrue(wrong.isFinishing());

            ChatActivity right = chat("g-" + me.uid, (byte) 2);
            answerPassword("2468");
            assertFalse(right.isFinishing());
            assertEquals(View.VISIBLE, right.findViewById(android.R.id.content).getVisibility());

            // The dialog record is reset, so a null latest dialog afterwards proves that the
            // personal chat asked for nothing.
            ShadowDialog.reset();
            assertFalse(chat(friend.uid, (byte) 1).isFinishing());
            assertEquals(null, ShadowDialog.getLatestDialog());
        } finally {
            // The password is cleared in `finally`, so later tests do not meet the gate even when
            // this one fails.
            WKConfig.getInstance().updateUserChatPwd("");
        }
    }

    /**
     * Assumes the latest dialog is the password `AlertDialog`. It fills the dialog's only searched
     * `EditText`, confirms, and idles so the check's outcome is applied before the caller asserts.
     */
    private void answerPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the chat's background settings from its title, previews the one at position and sets it. */
    private void pickBackground(ChatActivity chat, int position) {
        // The title view's id comes from the base module's `R`, not this module's.
        chat.findViewById(com.chat.base.R.id.titleRightTv).performClick();
        // `getNextStartedActivity` returns the intent the chat fired. Building the settings screen
        // from it keeps that intent's extras.
        ChatBgSettingsActivity settings = Robolectric.buildActivity(ChatBgSettingsActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        RecyclerView list = settings.findViewById(R.id.recyclerView);
        // Idling lays out the list first, so `getChildAt(position)` finds a child only when the
        // position is on screen.
        idle();
        list.getChildAt(position).performClick();
        ChatBgPreviewActivity preview = Robolectric.buildActivity(ChatBgPreviewActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.llyChatBgSet).performClick();
        idle();
    }

    /**
     * `channelType` is passed as a byte extra, as the chat reads it. Idling after setup lets its
     * first load finish before callers look at views.
     */
    private ChatActivity chat(String channelID, byte channelType) {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", channelID).putExtra("channelType", channelType)).setup().get();
        idle();
        return chat;
    }

    /** Taps the sticker entry of the chat's toolbar; the keyboard shows in the panel below the input. */
    private View openStickerKeyboard(ChatActivity chat) {
        // The sticker entry is found by its content description, not its position. If nothing
        // matches, the panel visibility assert below fails.
        ViewGroup toolbar = chat.findViewById(R.id.chatToolbarLayout);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if ("wk_chat_toolbar_sticker".contentEquals(toolbar.getChildAt(i).getContentDescription())) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
        ViewGroup panel = chat.findViewById(R.id.more_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The keyboard's root is taken as the panel's first child.
        return panel.getChildAt(0);
    }

    /**
     * Returns the root of the `StickerFragment` whose category is "doggo" and whose view exists,
     * cast to `RecyclerView`, or null when there is none yet.
     */
    private static RecyclerView stickers(ChatActivity chat) {
        for (androidx.fragment.app.Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.chat.uikit.chat.sticker.StickerFragment && f.getView() != null
                    && "doggo".equals(((com.chat.uikit.chat.sticker.StickerFragment) f).getCategory())) {
                return (RecyclerView) f.getView();
            }
        }
        return null;
    }

    /**
     * Returns the first fragment of the given type, or null. The emoji caller calls `requireView`
     * on the result directly.
     */
    private static <T> T fragment(ChatActivity chat, Class<T> type) {
        for (androidx.fragment.app.Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** A request to the backend stand-in (path below its root) as the friend. */
    private JSONObject post(String path, String contentType, byte[] body) throws Exception {
        // "v1/" is removed from the API url, so `path` is resolved from the server root and
        // callers add "v1/" themselves where it is needed.
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.shared().apiUrl().replace("v1/", "") + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("token", friend.token);
        c.setRequestProperty("Content-Type", contentType);
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        // `HttpURLConnection` throws from `getInputStream` on an error status, so a failed request
        // fails the test instead of yielding JSON.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Stores the payload as if it came from the friend in the friend's personal channel. The ids
     * mix `seq` with the user's uid, and the timestamp grows with `seq`, so each call needs a
     * distinct `seq`.
     */
    private void receive(JSONObject payload, int seq) throws Exception {
        WKIM.getInstance().getMsgManager().saveReceived(Collections.singletonList(new JSONObject()
                .put("message_id", "m" + seq + me.uid).put("message_seq", seq).put("client_msg_no", "c" + seq + me.uid)
                .put("from_uid", friend.uid).put("channel_id", friend.uid).put("channel_type", 1)
                .put("timestamp", 1_700_000_000L + seq).put("payload", payload)));
    }
}
