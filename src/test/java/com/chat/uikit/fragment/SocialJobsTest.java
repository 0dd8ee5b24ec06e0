/*
 * Runs the moment, feed, discover, pinned-message and notification jobs end to end against the
 * local backend server that UserTestSupport starts, signed in as support.me unless a test
 * switches. Listener-based requests become blocking calls through callRaw, which waits until
 * either callback fires; screens are checked by hosting fragments in a bare activity and awaiting
 * their RecyclerView adapters. Server data is seeded directly through support.server before the
 * app reads it.
 */
package com.chat.uikit.fragment;

import static com.elvirex.im.local.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.R;
import com.chat.uikit.enity.FindItemEntity;
import com.chat.uikit.find.service.FindModel;
import com.chat.uikit.message.pinned.PinnedManager;
import com.chat.uikit.message.pinned.PinnedModel;
import com.chat.uikit.moment.MomentCreateRequest;
import com.chat.uikit.moment.MomentIdResponse;
import com.chat.uikit.moment.MomentItem;
import com.chat.uikit.moment.MomentListResponse;
import com.chat.uikit.moment.MomentModel;
import com.chat.uikit.user.UserTestSupport;
import com.chat.uikit.utils.CallNotificationIdentity;
import com.chat.uikit.utils.PushNotificationHelper;
import com.elvirex.im.local.AppTestRunner;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stub.server.Accounts;

/** The social jobs, signed in as an account of the backend stand-in. */
@RunWith(AppTestRunner.class)
public class SocialJobsTest {
    /**
     * Recreated for every test; holds the server handle, the current account and sign-in
     * switching.
     */
    private UserTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new UserTestSupport();
    }

    /**
     * commitNow attaches the fragment synchronously, so its view exists when it is returned.
     */
    private static <T extends Fragment> T host(T fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * The unchecked cast means an Integer failure code only fails later, where the caller uses the
     * value as its success type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T call(java.util.function.Consumer<IRequestResultListener<T>> request) throws Exception {
        return (T) callRaw(request);
    }

    /** The success value, or the failure code. */
    private static <T> Object callRaw(java.util.function.Consumer<IRequestResultListener<T>> request) throws Exception {
        // Holds callback results; a failure is stored as its Integer code, so callers tell success
        // from failure by the value's type.
        List<Object> result = new ArrayList<>();
        request.accept(new IRequestResultListener<T>() {
            @Override
            public void onSuccess(T value) {
                result.add(value);
            }

            @Override
            public void onFail(int code, String msg) {
                result.add(code);
            }
        });
        // Blocks until either callback has run and returns the first result.
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void feedShowsAFullPageAndStopsAfterAShortOne() throws Exception {
        // 21 published items against exactly 20 shown shows the first page holds 20 and the last
        // item waits for a scroll.
        for (int i = 0; i < 21; i++) {
            support.server.social.publishFeed(java.util.Map.of("content", "news " + i));
        }
        FeedFragment feed = host(FeedFragment.newEmbeddedInstance());
        RecyclerView list = feed.requireView().findViewById(R.id.feedRv);
        await(() -> list.getAdapter().getItemCount() >= 20);
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void aMomentIsPublishedOnceLikedCommentedAndDeleted() throws Exception {
        MomentCreateRequest request = new MomentCreateRequest();
        // A unique client_request_id; sending the same request twice must return the same moment
        // id.
        request.client_request_id = "req-" + System.nanoTime();
        request.content = "first light";
        MomentIdResponse first = call(l -> MomentModel.getInstance().create(request, l));
        MomentIdResponse again = call(l -> MomentModel.getInstance().create(request, l));
        assertEquals(first.id, again.id);

        SocialJobsTest.<CommonResponse>call(l -> MomentModel.getInstance().setLike(first.id, true, l));
        // Both comments are by support.me, who also wrote the moment, so the reply to the first
        // comment carries the author's name as reply_name; 0 is passed where the reply takes a
        // comment id.
        MomentIdResponse comment = call(l -> MomentModel.getInstance().comment(first.id, "nice", 0, l));
        SocialJobsTest.<MomentIdResponse>call(l -> MomentModel.getInstance().comment(first.id, "thanks", comment.id, l));
        MomentItem item = call(l -> MomentModel.getInstance().detail(first.id, l));
        assertTrue(item.liked_by_me);
        assertEquals(2, item.comments.size());
        assertEquals(item.author.name, item.comments.get(1).reply_name);

        // The hosted moment list must render at least one row before the moment is deleted.
        MomentFragment moments = host(new MomentFragment());
        RecyclerView list = moments.requireView().findViewById(R.id.momentRv);
        await(() -> list.getAdapter().getItemCount() >= 1);

        SocialJobsTest.<CommonResponse>call(l -> MomentModel.getInstance().delete(first.id, l));
        // After deletion the first page of 20 must no longer hold that id.
        MomentListResponse page = call(l -> MomentModel.getInstance().list(0, 20, l));
        assertTrue(page.list.stream().noneMatch(m -> m.id == first.id));
    }

    @Test
    public void aMomentOfAnotherIsNotDeletedAndAHiddenAuthorLeavesTheList() throws Exception {
        // The other account writes the moment; the test then signs back in as support.me before
        // trying to delete it.
        Accounts.Account other = support.account();
        support.signIn(other);
        MomentCreateRequest request = new MomentCreateRequest();
        request.client_request_id = "req-" + System.nanoTime();
        request.content = "theirs";
        MomentIdResponse theirs = call(l -> MomentModel.getInstance().create(request, l));
        support.signIn(support.me);
        // callRaw is used because the delete must fail, with code 403.
        Object refused = SocialJobsTest.<CommonResponse>callRaw(l -> MomentModel.getInstance().delete(theirs.id, l));
        assertEquals(403, refused);
        // Hiding the other user must drop their moment from the list support.me sees.
        SocialJobsTest.<CommonResponse>call(l -> MomentModel.getInstance().hideUser(other.uid, true, l));
        MomentListResponse page = call(l -> MomentModel.getInstance().list(0, 20, l));
        assertTrue(page.list.stream().noneMatch(m -> m.id == theirs.id));
    }

    @Test
    public void aDiscoverEntryIsAddedListedAndDeleted() throws Exception {
        JSONObject body = new JSONObject();
        body.put("name", "Docs");
        body.put("url", "https://docs.example/");
        body.put("icon", "/v1/file/preview/discover/icon.png");
        // A one-element array lets the lambda store the callback code; 0 means no answer yet, and
        // success must be 200.
        int[] added = {0};
        FindModel.getInstance().addDiscover(body, (code, msg) -> added[0] = code);
        await(() -> added[0] != 0);
        assertEquals(200, added[0]);

        FindFragment find = host(new FindFragment());
        RecyclerView list = find.requireView().findViewById(R.id.recyclerView);
        // Only the entry just added is expected, so row 0 is it and its id drives the delete.
        await(() -> list.getAdapter().getItemCount() == 1);
        FindItemEntity entry = ((com.chat.uikit.adapter.FindItemAdapter) list.getAdapter()).getItem(0);
        JSONObject delete = new JSONObject();
        delete.put("id", entry.id);
        int[] deleted = {0};
        FindModel.getInstance().deleteDiscover(delete, (code, msg) -> deleted[0] = code);
        await(() -> deleted[0] != 0);
        assertEquals(200, deleted[0]);
        // getFindList reloads the list so the deletion can show; the wait then expects zero rows.
        find.getFindList();
        await(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aPinnedGroupMessageIsListedAndCleared() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A per-run group number with support.me as its only member; the message is posted on the
        // server before the IM client starts with support.me's token.
        String group = "g" + System.nanoTime();
        support.server.im.groups.create(group, "team", Set.of(support.me.uid));
        String messageId = support.server.social.postText(support.me.uid, group, "meet at nine");
        WKIM.getInstance().init(app, support.me.uid, support.me.imToken);

        int[] pinned = {0};
        // The same channel type byte is used for pinning, listing and clearing.
        PinnedModel.getInstance().onGroupPinnedAction(group, (byte) 2, messageId, 0, (code, msg) -> pinned[0] = code);
        await(() -> pinned[0] != 0);
        List<List<WKMsg>> got = new ArrayList<>();
        // getPinnedMsgs answers through a callback, so each answer is added to got and the test
        // waits for one.
        PinnedManager.getInstance().getPinnedMsgs(group, (byte) 2, got::add);
        await(() -> !got.isEmpty());
        assertEquals(1, got.get(0).size());
        assertEquals(messageId, got.get(0).get(0).messageID);

        int[] cleared = {0};
        PinnedModel.getInstance().onGroupPinnedClearAll(group, (byte) 2, (code, msg) -> cleared[0] = code);
        await(() -> cleared[0] != 0);
        // got is emptied before the second query so the wait sees the new answer, which must be an
        // empty list once every pin is cleared.
        got.clear();
        PinnedManager.getInstance().getPinnedMsgs(group, (byte) 2, got::add);
        await(() -> !got.isEmpty());
        assertTrue(got.get(0).isEmpty());
    }

    @Test
    public void aNewMessagePostsANotificationAndACancelledCallRemovesItsOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WKIM.getInstance().init(app, support.me.uid, support.me.imToken);
        PushNotificationHelper.register(app);
        // The received message is assembled as raw JSON; a JSONException here is turned into an
        // AssertionError.
        org.json.JSONObject received = new org.json.JSONObject();
        try {
            received.put("message_id", "x1").put("message_seq", 1).put("client_msg_no", "c" + System.nanoTime())
                    .put("from_uid", "someone").put("channel_id", "someone").put("channel_type", 1).put("timestamp", 1)
                    .put("payload", new org.json.JSONObject().put("type", 1).put("content", "are you there"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        // Saving a received message from another user must post a notification under id 1.
        WKIM.getInstance().getMsgManager().saveReceived(List.of(received));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getNotification(1) != null);
        // Clearing first means the final size check counts only what the call path leaves behind.
        manager.cancelAll();
        android.content.Intent intent = new android.content.Intent(app, com.chat.uikit.TabActivity.class).putExtra("roomName", "room-7");
        // The call notification is keyed by the tag and id CallNotificationIdentity derives from
        // "room-7"; invoking cancel_rtc_notification with that room must remove it, leaving none.
        PushNotificationHelper.INSTANCE.notifyCall(app, CallNotificationIdentity.id("room-7"), "caller", "call", intent);
        assertNotNull(shadowOf(manager).getNotification(CallNotificationIdentity.tag("room-7"), CallNotificationIdentity.id("room-7")));
        EndpointManager.getInstance().invoke("cancel_rtc_notification", "room-7");
        assertEquals(0, shadowOf(manager).size());
        // A name made only of a space is not a valid room name.
        assertFalse(CallNotificationIdentity.isValidRoomName(" "));
    }
}
