/*
 * Drives the gold-bean gift features end to end under Robolectric by signing in as two or three
 * test accounts, opening chat screens and gift dialogs, tapping through them, and checking toasts,
 * alerts, chat rows, account screens and balances on the test server. Each test gets a fresh
 * GiftTestSupport in setUp and closes it in tearDown. Waiting is done by await polls. The private
 * helpers turn listener-based model calls into blocking returns, or search a view tree for a text
 * or a button.
 */
package cn.telrenix.im.crystalgift;

import static cn.telrenix.im.crystalgift.GiftTestSupport.PWD;
import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.connect;
import static com.elvirex.im.local.TestSupport.find;
import static com.elvirex.im.local.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.telrenix.im.crystalgift.dialog.GroupSendCrystalGiftDialog;
import cn.telrenix.im.crystalgift.dialog.ReceiveCrystalGiftDialog;
import cn.telrenix.im.crystalgift.dialog.SendCrystalGiftDialog;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.view.BrickAccountActivity;
import cn.telrenix.im.crystalgift.view.CrystalExchangeActivity;
import cn.telrenix.im.crystalgift.view.CrystalGiftDetailActivity;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.net.IRequestResultListener;
import com.chat.uikit.chat.ChatActivity;
import com.elvirex.im.local.AppTestRunner;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.Accounts;
import stub.server.Groups;

/** The gift jobs through the app's own screens and model against the backend stand-in, as two or three users. */
@RunWith(AppTestRunner.class)
public class CrystalGiftJobsTest {
    /**
     * Recreated for each test; it holds the server handle and the chat screens that must be closed
     * afterwards.
     */
    private GiftTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new GiftTestSupport();
    }

    @After
    public void tearDown() {
        // Without this, chat activities and the IM link from one test would still draw and listen
        // during the next.
        t.close();
    }

    @Test
    public void sendToOneUserPostsTheCardOnlyWithTheRightPayPassword() throws Exception {
        // The sender is credited 100 beans; the receiver gets none, because null skips the credit.
        Accounts.Account sender = t.account(true, "100");
        Accounts.Account receiver = t.account(true, null);
        signIn(sender);
        connect();
        // With channel type 1 the toolbar entry opens the single-recipient composer, as the
        // instanceof check asserts.
        Dialog composer = t.openComposer(t.chat(receiver.uid, (byte) 1));
        assertTrue(composer instanceof SendCrystalGiftDialog);
        ((EditText) composer.findViewById(R.id.quantity_et)).setText("12.5");
        composer.findViewById(R.id.send_button).performClick();
        // A wrong pay password has to leave the composer open and show the wrong-password toast.
        t.confirm("111111");
        await(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(composer.isShowing());

        composer.findViewById(R.id.send_button).performClick();
        t.confirm(PWD);
        await(() -> !composer.isShowing());
        assertEquals("金豆已发出", ShadowToast.getTextOfLatestToast());
        // 100 minus the one successful 12.5 gives 87.5, which shows that the refused first attempt
        // charged nothing.
        assertEquals("87.5", available());
        CrystalGiftContent card = awaitCard();
        // No remark was typed, so the card carries the composer's default remark string, and
        // exclusiveUid names the single receiver.
        assertEquals(composer.getContext().getString(R.string.crystal_gift_input_remark), card.describe);
        assertEquals(receiver.uid, card.exclusiveUid);
    }

    @Test
    public void sendIsRefusedForAShortBalanceWithThePromptAndInTeenMode() throws Exception {
        // A 5-bean balance against a 6-bean send is refused, and the refusal shows as an alert
        // titled with the short-balance text.
        Accounts.Account sender = t.account(true, "5");
        signIn(sender);
        Dialog composer = t.openComposer(t.chat(t.account(true, null).uid, (byte) 1));
        ((EditText) composer.findViewById(R.id.quantity_et)).setText("6");
        composer.findViewById(R.id.send_button).performClick();
        t.confirm(PWD);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "金豆余额不足".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        // The teen-mode flag is a per-user preference keyed by uid; once it is set, even an
        // affordable 1-bean send is blocked with a toast.
        WKSharedPreferencesUtil.getInstance().putBoolean(sender.uid + "_teen_mode_enabled_v1", true);
        ((EditText) composer.findViewById(R.id.quantity_et)).setText("1");
        composer.findViewById(R.id.send_button).performClick();
        t.confirm(PWD);
        await(() -> "青少年模式下暂不可赠送礼物".equals(ShadowToast.getTextOfLatestToast()));
        // The balance stays at 5, so neither refused send charged anything.
        assertEquals("5", available());
    }

    @Test
    public void aGroupLuckGiftIsClaimedOnceByEachOfTwoMembers() throws Exception {
        // The group number gets a nanoTime suffix so it cannot collide with groups that earlier
        // tests created on the shared server.
        Accounts.Account sender = t.account(true, "10");
        Accounts.Account first = t.account(true, null);
        Accounts.Account second = t.account(true, null);
        Groups.Group group = t.server.im.groups.create("grp" + System.nanoTime(), "friends",
                List.of(sender.uid, first.uid, second.uid));
        signIn(sender);
        connect();
        Dialog composer = t.openComposer(t.chat(group.groupNo, (byte) 2));
        assertTrue(composer instanceof GroupSendCrystalGiftDialog);
        ((EditText) composer.findViewById(R.id.crystal_gift_num_e_t)).setText("3");
        ((EditText) composer.findViewById(R.id.crystal_gift_quantity_et)).setText("10");
        // The composer now holds 3 shares with 10 beans in total.
        composer.findViewById(R.id.send_button).performClick();
        t.confirm(PWD);
        await(() -> !composer.isShowing());
        String giftId = awaitCard().giftId;

        signIn(first);
        // open returns {code, detail}. The first claim's detail is kept, and a second open by the
        // same user must answer 400 instead of paying again.
        CrystalGiftDetail firstClaim = (CrystalGiftDetail) t.open(giftId)[1];
        assertEquals(400, t.open(giftId)[0]);
        signIn(second);
        CrystalGiftDetail secondClaim = (CrystalGiftDetail) t.open(giftId)[1];
        // After two claims, one of the three shares is left.
        assertEquals(1, secondClaim.envelope.remaining_count);
        // The first share, the second share and the remainder must add up to the 10 sent;
        // BigDecimal keeps decimal shares exact.
        assertEquals(0, new BigDecimal("10").compareTo(new BigDecimal(firstClaim.my_quantity)
                .add(new BigDecimal(secondClaim.my_quantity)).add(new BigDecimal(secondClaim.envelope.remaining_quantity))));
        // The record list holds both claims.
        assertEquals(2, secondClaim.record_list.size());
    }

    @Test
    public void aGroupShareCountPastTheIntRangeIsSetBackToZero() throws Exception {
        Accounts.Account sender = t.account(true, "10");
        Groups.Group group = t.server.im.groups.create("grp" + System.nanoTime(), "friends",
                List.of(sender.uid, t.account(true, null).uid));
        signIn(sender);
        connect();
        EditText count = t.openComposer(t.chat(group.groupNo, (byte) 2)).findViewById(R.id.crystal_gift_num_e_t);
        // 3000000000 is above Integer.MAX_VALUE (2147483647), and the count field rewrites its own
        // text to "0".
        count.setText("3000000000");
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void aClaimIsRefusedWithoutRealNameAndAcceptedAfterIt() throws Exception {
        Accounts.Account sender = t.account(true, "3");
        // This receiver starts without real-name verification.
        Accounts.Account receiver = t.account(false, null);
        signIn(sender);
        // Sends on channel type 1 with envelope type 1: 3 beans in one share, exclusive to the
        // receiver. Element 1 of the result is the detail.
        String giftId = ((CrystalGiftDetail) t.send(receiver.uid, 1, 1, "3", 1, receiver.uid)[1]).gift_id;
        signIn(receiver);
        ChatActivity chat = t.chat(sender.uid, (byte) 1);
        CrystalGiftContent content = new CrystalGiftContent();
        content.giftId = giftId;
        ReceiveCrystalGiftDialog dialog = new ReceiveCrystalGiftDialog(chat, content, false, "m1", new WKChannel(sender.uid, (byte) 1));
        dialog.show();
        ImageView open = dialog.findViewById(R.id.open_crystal_gift_i_v);
        // The test waits until the open button is enabled, because a click before that would not
        // reach the claim.
        await(open::isEnabled);
        open.performClick();
        // While the receiver is unverified, the claim is refused with an alert whose message is
        // the real-name-required string.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && chat.getString(R.string.crystal_gift_real_name_required)
                .contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // Setting the flag on the server's account record lets the next tap in the same dialog
        // succeed without reopening it.
        receiver.realNameVerified = true;
        await(open::isEnabled);
        open.performClick();
        await(() -> !dialog.isShowing());
        // A successful claim closes the dialog and starts the detail screen with the gift id as
        // its "giftId" extra.
        Intent detail = shadowOf(chat).getNextStartedActivity();
        assertEquals(CrystalGiftDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(giftId, detail.getStringExtra("giftId"));
        // The receiver began with no beans, so 3 means the whole single share arrived.
        assertEquals("3", available());
    }

    @Test
    public void theChatRowShowsTheGiftCardsStateAndTheClaimNotice() throws Exception {
        Accounts.Account sender = t.account(true, "3");
        Accounts.Account receiver = t.account(true, null);
        signIn(sender);
        String giftId = ((CrystalGiftDetail) t.send(receiver.uid, 1, 1, "3", 1, receiver.uid)[1]).gift_id;
        signIn(receiver);
        connect();
        awaitCard();
        RecyclerView rows = t.chat(sender.uid, (byte) 1).findViewById(com.chat.uikit.R.id.recyclerView);
        // text reads only the first row and returns null while the list is empty, so this wait
        // also covers the card not yet being drawn.
        await(() -> "待领取".equals(text(rows, R.id.crystal_gift_sub_title_tv)));
        assertEquals("hi", text(rows, R.id.crystal_gift_title_tv));
        assertEquals(R.drawable.crystal_gift_message_active, image(rows));

        // A claim through the model must switch the shown card to its claimed subtitle and the
        // inactive background.
        assertEquals(200, t.open(giftId)[0]);
        await(() -> "已领取".equals(text(rows, R.id.crystal_gift_sub_title_tv)));
        assertEquals(R.drawable.crystal_gift_message_inactive, image(rows));
        // The claim's gold-bean notice (type 1011) follows the card, its prefix drawn as the gift icon.
        await(() -> rows.getChildCount() == 2);
        TextView notice = find(rows.getChildAt(1).findViewById(com.chat.base.R.id.viewContentLayout), TextView.class);
        assertEquals("\uD83E\uDDE7你领取了金豆", notice.getText().toString());
        // The first two chars are one surrogate pair, the notice prefix, and exactly one ImageSpan
        // must cover them.
        assertEquals(1, ((Spanned) notice.getText()).getSpans(0, 2, ImageSpan.class).length);
    }

    @Test
    public void crystalGiftChangedRefreshesAShownCard() throws Exception {
        Accounts.Account sender = t.account(true, "3");
        Accounts.Account receiver = t.account(true, null);
        signIn(sender);
        connect();
        String giftId = ((CrystalGiftDetail) t.send(receiver.uid, 1, 1, "3", 1, receiver.uid)[1]).gift_id;
        awaitCard();
        // The sender, who is signed in here, watches the card from the sending side of the chat.
        RecyclerView rows = t.chat(receiver.uid, (byte) 1).findViewById(com.chat.uikit.R.id.recyclerView);
        await(() -> "待领取".equals(text(rows, R.id.crystal_gift_sub_title_tv)));

        // The claim goes over raw HTTP with the receiver's token instead of through the app's
        // model, so the sender's open screen can only change through the app's gift-change
        // handling.
        HttpURLConnection http = (HttpURLConnection) new URL(t.server.apiUrl() + "user/crystal-gifts/open").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("token", receiver.token);
        http.setDoOutput(true);
        http.getOutputStream().write(("{\"gift_id\":\"" + giftId + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, http.getResponseCode());
        // Seen from the sending side, the exclusive gift that was claimed reads as ended, not as
        // claimed.
        await(() -> "已结束".equals(text(rows, R.id.crystal_gift_sub_title_tv)));
        assertEquals(R.drawable.crystal_gift_message_inactive, image(rows));
    }

    @Test
    public void theAccountAndLedgerShowASendAndAClaim() throws Exception {
        Accounts.Account sender = t.account(true, "20");
        Accounts.Account receiver = t.account(true, null);
        signIn(sender);
        // 7 of the sender's 20 beans go to the receiver, who claims them before either account
        // screen is opened.
        String giftId = ((CrystalGiftDetail) t.send(receiver.uid, 1, 1, "7", 1, receiver.uid)[1]).gift_id;
        signIn(receiver);
        t.open(giftId);
        BrickAccountActivity account = Robolectric.buildActivity(BrickAccountActivity.class).setup().get();
        // Waits for the balance and the ledger together; the receiver's ledger has one entry, the
        // claim.
        await(() -> "7".equals(text(account.findViewById(R.id.availableTv)))
                && ((android.view.ViewGroup) account.findViewById(R.id.ledgerContainer)).getChildCount() == 1);
        assertEquals("领取金豆", ledgerRow(account, 0, R.id.sceneTv));
        // The delta text puts the available change and the frozen change on two lines.
        assertEquals("可用 +7\n冻结 0", ledgerRow(account, 0, R.id.deltaTv));

        signIn(sender);
        BrickAccountActivity mine = Robolectric.buildActivity(BrickAccountActivity.class).setup().get();
        // 20 - 7 = 13, and the sender's ledger has two entries, the credit and the send, with the
        // send at row 0.
        await(() -> "13".equals(text(mine.findViewById(R.id.availableTv)))
                && ((android.view.ViewGroup) mine.findViewById(R.id.ledgerContainer)).getChildCount() == 2);
        assertEquals("发送金豆", ledgerRow(mine, 0, R.id.sceneTv));
        assertEquals("可用 -7\n冻结 0", ledgerRow(mine, 0, R.id.deltaTv));
    }

    @Test
    public void anExchangeIsSubmittedChargedOncePerRequestIdAndFilteredInHistory() throws Exception {
        Accounts.Account user = t.account(true, "50");
        signIn(user);
        CrystalExchangeActivity screen = Robolectric.buildActivity(CrystalExchangeActivity.class).setup().resume().get();
        // Submitting needs the loaded summary, which shows the bean balance.
        await(() -> shows(screen.getWindow().getDecorView(), "50.00"));
        // The first EditText found in the screen is used as the amount field.
        find(screen.getWindow().getDecorView(), EditText.class).setText("10");
        submitButton(screen.getWindow().getDecorView()).performClick();
        // Exchanging 10 of 50 leaves 40, which is read back through the model rather than from the
        // screen.
        await(() -> "40".equals(call(l -> CrystalGiftModel.getInstance().exchangeSummary(l)).getString("crystal_available")));

        JSONObject body = new JSONObject();
        body.put("direction", "CRYSTAL_IN");
        body.put("amount", "5");
        // A fixed request_id for each user makes the second identical submit count as the same
        // request.
        body.put("request_id", "again-" + user.uid);
        String id = call(l -> CrystalGiftModel.getInstance().submitExchange(body, l)).getString("id");
        // The repeat returns the same id and the balance drops only once: 40 - 5 = 35.
        assertEquals(id, call(l -> CrystalGiftModel.getInstance().submitExchange(body, l)).getString("id"));
        assertEquals("35", call(l -> CrystalGiftModel.getInstance().exchangeSummary(l)).getString("crystal_available"));

        // After approval, the earlier 10 is still PENDING and the 5 is APPROVED, and an empty
        // status filter counts both.
        t.server.gift.approveExchange(id);
        assertEquals(1, call(l -> CrystalGiftModel.getInstance().exchangeHistory("PENDING", 1, l)).getIntValue("count"));
        JSONObject approved = call(l -> CrystalGiftModel.getInstance().exchangeHistory("APPROVED", 1, l));
        assertEquals("5", approved.getJSONArray("list").getJSONObject(0).getString("amount"));
        assertEquals(2, call(l -> CrystalGiftModel.getInstance().exchangeHistory("", 1, l)).getIntValue("count"));
    }

    /**
     * Lets a model call that reports through a listener be handed to call as a lambda.
     */
    private interface Request {
        void run(IRequestResultListener<JSONObject> listener);
    }

    /**
     * Blocks until the listener's success result arrives; onFail throws an AssertionError, so a
     * failed request fails the test.
     */
    private static JSONObject call(Request request) {
        AtomicReference<JSONObject> result = new AtomicReference<>();
        request.run(new IRequestResultListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                result.set(data);
            }

            @Override
            public void onFail(int code, String msg) {
                throw new AssertionError(code + " " + msg);
            }
        });
        try {
            // An interrupted wait also becomes a test failure, because Request.run and the callers
            // don't declare InterruptedException.
            await(() -> result.get() != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals value; Buttons match
     * too, since they are TextViews.
     */
    private static boolean shows(View root, String value) {
        if (root instanceof TextView && value.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) root).getChildAt(i), value)) return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search for the first Button with the submit label; returns null if there is
     * none.
     */
    private static Button submitButton(View root) {
        if (root instanceof Button && "提交申请".contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                Button found = submitButton(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The gift card the IM stand-in delivered to the signed-in user. */
    private static CrystalGiftContent awaitCard() throws Exception {
        // Polls until a message of content type 9 exists, then queries again and casts its content
        // model to the gift card.
        await(() -> !WKIM.getInstance().getMsgManager().getWithContentType(9, 0, 1).isEmpty());
        WKMsg msg = WKIM.getInstance().getMsgManager().getWithContentType(9, 0, 1).get(0);
        return (CrystalGiftContent) msg.baseContentMsgModel;
    }

    /**
     * Reads the signed-in user's available_quantity through the model. A failure stores "fail
     * <code>" so the wait still ends and the assertion shows the code.
     */
    private String available() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        CrystalGiftModel.getInstance().account(new IRequestResultListener<cn.telrenix.im.crystalgift.entity.BrickAccount>() {
            @Override
            public void onSuccess(cn.telrenix.im.crystalgift.entity.BrickAccount data) {
                result.set(data.available_quantity);
            }

            @Override
            public void onFail(int code, String msg) {
                result.set("fail " + code);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    private static String text(RecyclerView rows, int id) {
        // Only the first row is read.
        return rows.getChildCount() == 0 ? null : text(rows.getChildAt(0).findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int image(RecyclerView rows) {
        // Returns the resource id that the card background's drawable was created from, taken from
        // its Robolectric shadow.
        ImageView card = rows.getChildAt(0).findViewById(R.id.crystal_gift_bg_i_v);
        return shadowOf(card.getDrawable()).getCreatedFromResId();
    }

    private static String ledgerRow(BrickAccountActivity screen, int index, int id) {
        // The index follows the ledger container's child order.
        android.view.ViewGroup ledger = screen.findViewById(R.id.ledgerContainer);
        return text(ledger.getChildAt(index).findViewById(id));
    }
}
