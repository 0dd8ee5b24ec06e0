/*
 * Drives the feed, moment, report, account and settings screens as a user would, hosting real
 * activities and fragments under Robolectric against the local backend from UserTestSupport.
 * feedList, pick and answer host the feed, choose an entry in the latest list dialog and fill the
 * latest input dialog, while result turns a listener request into a blocking call that fails the
 * test on any error. Side effects are read from the latest toast, the shadow clipboard and content
 * resolver, or the next started activity.
 */
package com.chat.uikit.fragment;

import static com.chat.uikit.user.UserTestSupport.toast;
import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.find;
import static com.elvirex.im.local.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.config.WKConfig;
import com.chat.base.config.ZhiwangPreference;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.security.AccountSessionManager;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.login.WKLoginApplication;
import com.chat.uikit.R;
import com.chat.uikit.moment.MomentActionHandler;
import com.chat.uikit.moment.MomentComposeActivity;
import com.chat.uikit.moment.MomentCreateRequest;
import com.chat.uikit.moment.MomentIdResponse;
import com.chat.uikit.moment.MomentItem;
import com.chat.uikit.moment.MomentListResponse;
import com.chat.uikit.moment.MomentModel;
import com.chat.uikit.setting.ChangeAccountActivity;
import com.chat.uikit.setting.SettingActivity;
import com.chat.uikit.social.SocialMediaUpload;
import com.chat.uikit.user.UserTestSupport;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import stub.device.DeviceKeyStore;
import stub.device.DeviceMedia;
import stub.server.Accounts;

/** The feed's paging and "more" sheet, publishing a moment and switching account, against the stand-in. */
@RunWith(AppTestRunner.class)
public class SocialScreensTest {
    /**
     * A fixed PNG used as upload and draft content, compared byte for byte with what the gallery
     * saver writes.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    private UserTestSupport support;
    /**
     * Supplies the cache dir, shared preferences and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        support = new UserTestSupport();
    }

    /**
     * System.nanoTime in the name keeps files written within one test apart.
     */
    private File png(String name) throws Exception {
        File file = new File(app.getCacheDir(), name + System.nanoTime() + ".png");
        Files.write(file.toPath(), PNG);
        return file;
    }

    /**
     * Builds a new activity and embedded feed on each call and returns once at least one row is
     * shown.
     */
    private RecyclerView feedList() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FeedFragment feed = FeedFragment.newEmbeddedInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        RecyclerView list = feed.requireView().findViewById(R.id.feedRv);
        await(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * Clicks the row whose text equals label in the most recent AlertDialog list, failing if none
     * matches.
     */
    private static void pick(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    @Test
    public void feedLoadsTheNextPageOnScrollAndStopsAfterAShortPage() throws Exception {
        // With 20 per page, 41 items load as 20, 20 and 1, so the third page is short.
        for (int i = 0; i < 41; i++) support.server.social.publishFeed(Map.of("content", "item " + i));
        RecyclerView list = feedList();
        // A list one pixel high, so that every page has more than the screen shows.
        list.getLayoutParams().height = 1;
        list.requestLayout();
        // Scrolls until the count stays the same across two passes; starting at -1 forces at least
        // one scroll.
        int shown = -1;
        while (shown != list.getAdapter().getItemCount()) {
            shown = list.getAdapter().getItemCount();
            scrollToEnd(list);
        }
        assertTrue(shown > 40);
        // Items published after the short page must not appear, since no further page is requested
        // once a short page has come back.
        for (int i = 0; i < 20; i++) support.server.social.publishFeed(Map.of("content", "later " + i));
        scrollToEnd(list);
        assertEquals(shown, list.getAdapter().getItemCount());
    }

    private static void scrollToEnd(RecyclerView list) throws InterruptedException {
        // Runs pending main-looper work, scrolls far past the end to reach the next page, waits
        // for the background request, then runs its results on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        list.scrollBy(0, 1_000_000);
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = DeviceMedia.Pictures.class)
    public void feedMoreSheetFavouritesAndSavesAnImageButNotOneFromElsewhere() throws Exception {
        // The image is uploaded first so the feed can reference a media path the app accepts; any
        // upload failure aborts the test.
        List<SocialMediaUpload.Asset> uploaded = new ArrayList<>();
        new SocialMediaUpload().upload(png("feed").getPath(), false, new IRequestResultListener<>() {
            @Override public void onSuccess(SocialMediaUpload.Asset asset) { uploaded.add(asset); }
            @Override public void onFail(int code, String msg) { throw new AssertionError(msg); }
        });
        await(() -> !uploaded.isEmpty());
        // The external-image item is published first and the uploaded one last, and the uploaded
        // one is expected at position 0, so the newest item comes first.
        support.server.social.publishFeed(Map.of("content", "elsewhere", "imgs", List.of("https://other.example/a.png")));
        support.server.social.publishFeed(Map.of("content", "saved news", "imgs", List.of(uploaded.get(0).path)));
        RecyclerView list = feedList();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.feedMoreTv).performClick();
        // Chooses the favourite entry in the more sheet and waits for its confirming toast.
        pick("收藏到App");
        await(() -> "已收藏到App".equals(toast()));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.feedMoreTv).performClick();
        pick("保存图片到手机");
        // The gallery entry the saver inserts first; its stream is kept here (closing a real one needs JVM flags).
        java.io.ByteArrayOutputStream gallery = new java.io.ByteArrayOutputStream();
        // The output stream for the first gallery row is registered before the picture is chosen,
        // so the written bytes can be compared with PNG.
        shadowOf(app.getContentResolver()).registerOutputStream(
                android.net.Uri.parse(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
        pick("图片 1");
        await(() -> "已保存到手机相册".equals(toast()));
        assertTrue(java.util.Arrays.equals(PNG, gallery.toByteArray()));

        // The same steps on the item whose image is on another host must end with the refusal
        // toast.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feedMoreTv).performClick();
        pick("保存图片到手机");
        pick("图片 1");
        assertTrue(toast().endsWith("仅支持保存官方快讯媒体，当前媒体链接不可保存"));
    }

    @Test
    public void aMomentWithTextAndImagesIsPublishedButNotInTeenMode() throws Exception {
        // A draft with text and two local images is written straight into the compose screen's
        // preferences under support.me's key, so opening the screen restores it.
        org.json.JSONObject draft = new org.json.JSONObject().put("content", "two pictures").put("request_id", "r" + System.nanoTime())
                .put("media", new org.json.JSONArray()
                        .put(new org.json.JSONObject().put("local", png("a").getPath()))
                        .put(new org.json.JSONObject().put("local", png("b").getPath())));
        app.getSharedPreferences("moment_compose_drafts", 0).edit().putString("draft_" + support.me.uid, draft.toString()).commit();

        // With the per-user teen-mode flag on, publishing must show a dialog instead; the flag is
        // switched off again before the real publish.
        WKSharedPreferencesUtil.getInstance().putBoolean(support.me.uid + "_teen_mode_enabled_v1", true);
        MomentComposeActivity refused = UserTestSupport.open(MomentComposeActivity.class);
        refused.findViewById(com.chat.base.R.id.titleRightLayout).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        refused.finish();
        WKSharedPreferencesUtil.getInstance().putBoolean(support.me.uid + "_teen_mode_enabled_v1", false);

        MomentComposeActivity compose = UserTestSupport.open(MomentComposeActivity.class);
        compose.findViewById(com.chat.base.R.id.titleRightLayout).performClick();
        // The compose screen finishing marks the publish as done; support.me's moment must then
        // hold the text and both images.
        await(compose::isFinishing);
        MomentListResponse page = result(l -> MomentModel.getInstance().list(0, 20, l));
        MomentItem mine = page.list.stream().filter(m -> m.author.uid.equals(support.me.uid)).findFirst().get();
        assertEquals("two pictures", mine.content);
        assertEquals(2, mine.media_urls.size());
    }

    /**
     * Returns the first success value; any failure throws an AssertionError from the callback.
     */
    private static <T> T result(java.util.function.Consumer<IRequestResultListener<T>> request) throws Exception {
        List<T> got = new ArrayList<>();
        request.accept(new IRequestResultListener<>() {
            @Override public void onSuccess(T value) { got.add(value); }
            @Override public void onFail(int code, String msg) { throw new AssertionError(code + " " + msg); }
        });
        await(() -> !got.isEmpty());
        return got.get(0);
    }

    /**
     * Types into the EditText found in the latest platform AlertDialog, presses its positive
     * button and idles the main looper so the handler's work runs.
     */
    private static void answer(String text) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText(text);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aBlankCommentIsRefusedAndAReplyIsTrimmedAndNamesItsComment() throws Exception {
        MomentCreateRequest request = new MomentCreateRequest();
        request.client_request_id = "c" + System.nanoTime();
        request.content = "to answer";
        long id = SocialScreensTest.<MomentIdResponse>result(l -> MomentModel.getInstance().create(request, l)).id;
        SocialScreensTest.<MomentIdResponse>result(l -> MomentModel.getInstance().comment(id, "first", 0, l));
        MomentItem item = result(l -> MomentModel.getInstance().detail(id, l));
        // Counts refresh callbacks from the handler; reaching 1 marks the reply as sent.
        int[] refreshed = {0};
        MomentActionHandler actions = new MomentActionHandler(
                Robolectric.buildActivity(AppCompatActivity.class).setup().get(), () -> refreshed[0]++);
        // A null comment target comments on the moment itself; whitespace-only text must be
        // refused with a toast.
        actions.comment(item, null);
        answer("   ");
        assertTrue(toast().endsWith("内容不能为空"));
        // Replying to the first comment with padded text must store it trimmed, with that comment
        // author's name as reply_name.
        actions.comment(item, item.comments.get(0));
        answer("  thanks  ");
        await(() -> refreshed[0] == 1);
        MomentItem.Comment reply = SocialScreensTest.<MomentItem>result(l -> MomentModel.getInstance().detail(id, l)).comments.get(1);
        assertEquals("thanks", reply.content);
        assertEquals(item.comments.get(0).author.name, reply.reply_name);
    }

    @Test
    public void reportOnAnotherUsersMomentOpensTheReportPageInTheApp() throws Exception {
        // Another account writes the moment, so support.me's more sheet offers the report entry.
        support.signIn(support.account());
        MomentCreateRequest request = new MomentCreateRequest();
        request.client_request_id = "r" + System.nanoTime();
        request.content = "to report";
        long id = SocialScreensTest.<MomentIdResponse>result(l -> MomentModel.getInstance().create(request, l)).id;
        support.signIn(support.me);
        MomentItem item = result(l -> MomentModel.getInstance().detail(id, l));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new MomentActionHandler(activity, () -> {}).showMore(null, item);
        pick("举报");
        // The activity started by the sheet is built from its intent to check that the report page
        // opens in the app's web view.
        com.chat.base.act.WKWebViewActivity page = Robolectric.buildActivity(com.chat.base.act.WKWebViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertFalse(page.isFinishing());
        String loaded = shadowOf((android.webkit.WebView) page.findViewById(com.chat.base.R.id.webView)).getLastLoadedUrl();
        // The loaded URL must start with the report page on the server's https origin plus
        // support.me's uid and a token parameter.
        assertTrue(loaded, loaded.startsWith(support.server.web.httpsOrigin() + "/web/report.html?uid=" + support.me.uid + "&token="));
        // The menu's copy hands out the page without the sign-in that the app added to it.
        page.findViewById(com.chat.base.R.id.titleRightIv).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertFalse(copied, copied.contains("token=") || copied.contains("uid="));
    }

    @Test
    public void anotherAccountIsSwitchedToFromTheList() throws Exception {
        // The device key store is installed for this test only and removed in finally.
        DeviceKeyStore.install();
        try {
            WKLoginApplication.getInstance().init(app);
            // support.me's session is saved before signing in as another account, so it appears in
            // the login history.
            AccountSessionManager.saveCurrent(app);
            Accounts.Account other = support.account();
            support.signIn(other);
            ChangeAccountActivity screen = UserTestSupport.open(ChangeAccountActivity.class);
            RecyclerView list = screen.findViewById(R.id.recyclerRecordView);
            // Finds support.me's row by its position in the login history, which the list is
            // expected to follow row for row.
            int row = 0;
            while (!support.me.uid.equals(WKConfig.getInstance().getLoginHistoryAccount().get(row).uid)) row++;
            list.findViewHolderForAdapterPosition(row).itemView.performClick();
            // Clicking the row must restore that account's uid and token and start a task-clearing
            // restart.
            assertEquals(support.me.uid, WKConfig.getInstance().getUid());
            assertEquals(support.me.token, WKConfig.getInstance().getToken());
            Intent restart = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } finally {
            DeviceKeyStore.uninstall();
        }
    }

    @Test
    public void dreamAssetBalancesShowDashesAndSayWhichIsMissing() {
        // A blank or null balance shows as "--" and the spoken text names the missing asset; " 3"
        // keeps its leading space, hence the double space in the expected text.
        DreamAssetBalancePresentation some = DreamAssetBalancePresentation.from("12", " ");
        assertEquals("12", some.crystalText);
        assertEquals("--", some.emberText);
        assertEquals("智网资产：金豆 12，火种暂不可用", some.accessibilityText);
        DreamAssetBalancePresentation none = DreamAssetBalancePresentation.from(null, " 3");
        assertEquals("--", none.crystalText);
        assertEquals("智网资产：金豆暂不可用，火种  3", none.accessibilityText);
    }

    @Test
    public void theSmartNetTabLaysItsMapOutOnceTheSwitchInSettingsIsOn() throws Exception {
        // The switch's effect is awaited through ZhiwangPreference before the tab is built, so the
        // fragment sees it on.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.zhiwangSwitch).performClick();
        await(() -> ZhiwangPreference.isEnabled(WKConfig.getInstance().getUserInfo()));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConnectFragment on = new ConnectFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, on).commitNow();
        View map = on.requireView().findViewById(R.id.mapFrame);
        // Waits until the map and balance are shown and the hotspot is wider than 48 pixels, then
        // idles once more so no layout is still pending.
        await(() -> map.isShown() && on.requireView().findViewById(R.id.balanceLayout).isShown()
                && on.requireView().findViewById(R.id.hotspotDream).getWidth() > 48);
        idle();
        assertTrue(!map.isLayoutRequested());
    }
}
