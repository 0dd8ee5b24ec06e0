/*
 * Checks the rules behind crystal gifts by calling the static quantity, tap, polling and real-name
 * helpers with edge values. It also runs one full send against the shared BackendServer. That last
 * test credits a sender and sends once. It then overwrites the sender's pending record in shared
 * preferences and rebuilds the tracker from it, so the app treats the send as unconfirmed. It
 * checks that another gift is refused, that retryPendingSend resends the stored request_id, and
 * that the balance shows a single debit. The send helper turns the model's callback into a
 * blocking call through await.
 */
package cn.telrenix.im.crystalgift.service;

import static com.elvirex.im.local.TestSupport.account;
import static com.elvirex.im.local.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.WKConfig;
import com.chat.base.net.IRequestResultListener;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stub.server.Accounts;
import stub.server.BackendServer;

/** The rules the gift jobs rest on: quantities, where a tap leads, polling, the real-name challenge, send retry. */
@RunWith(AppTestRunner.class)
public class CrystalGiftRulesTest {

    @Test
    public void quantitiesAllowEightDecimalsUpToTheCapAndSharesMultiply() {
        // Trailing zeros are dropped from the normalised text: "12.50" comes back as "12.5".
        assertEquals("12.5", BrickQuantity.positiveDecimal("12.50"));
        // The cap itself is accepted with all eight decimals.
        assertEquals("90071992.54740991", BrickQuantity.positiveDecimal("90071992.54740991"));
        // One unit in the eighth decimal above the cap is rejected.
        assertNull(BrickQuantity.positiveDecimal("90071992.54740992"));
        // A ninth decimal place is rejected, even for a positive value.
        assertNull(BrickQuantity.positiveDecimal("0.000000001"));
        // Zero, exponent notation and a sign are each rejected rather than converted.
        assertNull(BrickQuantity.positiveDecimal("0"));
        assertNull(BrickQuantity.positiveDecimal("1e3"));
        assertNull(BrickQuantity.positiveDecimal("-1"));
        // Multiplying a share by a count: 0.5 × 3 gives "1.5".
        assertEquals("1.5", BrickQuantity.multiplyPositiveDecimal("0.5", 3));
        // A count of zero gives null, in line with zero being refused as a quantity above.
        assertNull(BrickQuantity.multiplyPositiveDecimal("0.5", 0));
    }

    @Test
    public void aTapClaimsOnlyAnOpenGiftMeantForTheViewer() {
        // Status 1 with both booleans false is the only case here that shows the claim dialog.
        assertTrue(CrystalGiftInteractionPolicy.shouldShowClaimDialog(1, false, false));
        // Setting either boolean, or a status other than 1, opens the detail screen instead.
        assertTrue(CrystalGiftInteractionPolicy.shouldOpenDetail(1, true, false));
        assertTrue(CrystalGiftInteractionPolicy.shouldOpenDetail(1, false, true));
        assertTrue(CrystalGiftInteractionPolicy.shouldOpenDetail(2, false, false));
        // An explicit status wins over the text: 3 stays 3 although the text is PENDING.
        assertEquals(3, CrystalGiftInteractionPolicy.statusForClick(3, "PENDING"));
        // With no status, the text " pending" still maps to 4, so leading spaces and lower case
        // are accepted.
        assertEquals(4, CrystalGiftInteractionPolicy.statusForClick(null, " pending"));
        assertEquals(5, CrystalGiftInteractionPolicy.statusForClick(null, "FAILED"));
        // With neither a status nor a text, the result falls back to 1.
        assertEquals(1, CrystalGiftInteractionPolicy.statusForClick(null, null));
        // Status 4 refreshes only while less than 180,000 ms (three minutes) have passed: 179,999
        // refreshes, 180,000 does not.
        assertTrue(CrystalGiftInteractionPolicy.shouldRefreshDetail(4, 179_999));
        assertFalse(CrystalGiftInteractionPolicy.shouldRefreshDetail(4, 180_000));
        // Status 1 never refreshes, even at zero elapsed time.
        assertFalse(CrystalGiftInteractionPolicy.shouldRefreshDetail(1, 0));
    }

    @Test
    public void settlementPollingBacksOffWithinThreeMinutes() {
        // A negative round is clamped to the shortest delay of 1,000 ms.
        assertEquals(1_000, CrystalGiftPollingPolicy.delayMillis(-1));
        // A late round is capped at 30,000 ms.
        assertEquals(30_000, CrystalGiftPollingPolicy.delayMillis(20));
        // After round 8, 154,000 ms have passed, which is still under three minutes.
        assertEquals(154_000, CrystalGiftPollingPolicy.elapsedAfterRound(8));
        // Round 8 is the last round scheduled; round 9 and negative rounds are not scheduled.
        assertTrue(CrystalGiftPollingPolicy.shouldSchedule(8));
        assertFalse(CrystalGiftPollingPolicy.shouldSchedule(9));
        assertFalse(CrystalGiftPollingPolicy.shouldSchedule(-1));
    }

    @Test
    public void theRealNameChallengeIsTheCompactCodeOrA403NamingIt() {
        // A 400 counts when the body carries the compact error_code REALNAME_REQUIRED, with no
        // space after the colon.
        assertTrue(CrystalGiftRealNamePolicy.isVerificationRequired(400, "", "{\"error_code\":\"REALNAME_REQUIRED\"}"));
        // A 403 counts on its message alone, with an empty body.
        assertTrue(CrystalGiftRealNamePolicy.isVerificationRequired(403, "请先完成实名认证", ""));
        // The same code written with a space after the colon does not match, and the 403 message
        // differs, so the result is false.
        assertFalse(CrystalGiftRealNamePolicy.isVerificationRequired(403, "forbidden", "{\"error_code\": \"REALNAME_REQUIRED\"}"));
        // The real-name message under a 400 with a null body does not count.
        assertFalse(CrystalGiftRealNamePolicy.isVerificationRequired(400, "请先完成实名认证", null));
    }

    @Test
    public void anUnconfirmedSendIsRetriedWithItsRequestIdAndBlocksOtherGifts() throws Exception {
        BackendServer server = BackendServer.shared();
        Accounts.Account sender = account();
        // The receiver's name is made unique with nanoTime, so runs sharing the server do not
        // collide.
        Accounts.Account receiver = server.accounts.create("r" + System.nanoTime(), "secret123");
        sender.setPayPassword("135790");
        // The sender starts with 10; the final check expects 6, which is this balance minus the
        // one gift of 4.
        server.gift.credit(sender.uid, "10");
        // Setting uid and token makes the model's requests go out as the sender.
        WKConfig.getInstance().setUid(sender.uid);
        WKConfig.getInstance().setToken(sender.token);
        JSONObject request = new JSONObject();
        // The request_id is tied to the sender, so the retried detail can be matched to this exact
        // send.
        request.put("request_id", "req-" + sender.uid);
        request.put("channel_id", receiver.uid);
        request.put("channel_type", 1);
        request.put("envelope_type", 1);
        request.put("total_quantity", "4");
        request.put("count", 1);
        request.put("recipient_uid", receiver.uid);
        request.put("remark", "hi");
        request.put("pay_password", "135790");
        CrystalGiftModel model = CrystalGiftModel.getInstance();
        // This first send is confirmed by the server, so 4 has already been debited before the
        // record is rewritten.
        assertEquals(CrystalGiftModel.SEND_CONFIRMED, send(request));
        // The reply of that send is lost: the record stays as the model wrote it before the request went out.
        RuntimeEnvironment.getApplication().getSharedPreferences("crystal_gift_pending", Context.MODE_PRIVATE)
                .edit().putString(sender.uid, CrystalGiftModel.encodePending(request)).commit();
        // The tracker is rebuilt from the record stored under the sender's uid.
        model.restorePendingTracker();
        CrystalGiftSendTracker tracker = CrystalGiftSendTracker.getInstance();
        // The tracker now offers a retry in the receiver's personal channel (type 1).
        assertTrue(tracker.retryVisible(receiver.uid, 1));

        // A second gift uses a new request_id and a quantity of 1.
        JSONObject other = (JSONObject) request.clone();
        other.put("request_id", "other");
        other.put("total_quantity", "1");
        // While the earlier send stays unconfirmed, the second gift is reported as
        // SEND_UNCONFIRMED rather than sent.
        assertEquals(CrystalGiftModel.SEND_UNCONFIRMED, send(other));

        AtomicReference<CrystalGiftDetail> retried = new AtomicReference<>();
        // The retry needs the pay password again; the callback passes back the server's detail.
        model.retryPendingSend("135790", (code, msg, detail) -> retried.set(detail));
        await(() -> retried.get() != null);
        // The retry reuses the stored request_id instead of making a new one.
        assertEquals("req-" + sender.uid, retried.get().request_id);
        // A confirmed retry clears both the tracker entry and the pending request.
        assertFalse(tracker.hasEntry(receiver.uid, 1));
        assertNull(model.pendingRequest());
        AtomicReference<String> available = new AtomicReference<>();
        model.account(new IRequestResultListener<cn.telrenix.im.crystalgift.entity.BrickAccount>() {
            @Override
            public void onSuccess(cn.telrenix.im.crystalgift.entity.BrickAccount data) {
                available.set(data.available_quantity);
            }

            @Override
            public void onFail(int code, String msg) {
                available.set(msg);
            }
        });
        await(() -> available.get() != null);
        // The balance is 6 = 10 − 4: the send and its retry were charged once, and the blocked
        // gift of 1 was never charged.
        assertEquals("6", available.get());
    }

    /**
     * Blocks until the model reports a result code and returns it; the detail and the message are
     * ignored.
     */
    private static int send(JSONObject request) throws Exception {
        AtomicReference<Integer> code = new AtomicReference<>();
        CrystalGiftModel.getInstance().sendCrystalGift(request, (result, msg, detail) -> code.set(result));
        await(() -> code.get() != null);
        return code.get();
    }
}
