/*
 * Wraps the crystal gift HTTP service as a single shared model: each request runs on the IO
 * scheduler, and its result arrives on the main thread through listener callbacks. A gift send is
 * first saved to SharedPreferences under the current uid, without its password. While that saved
 * record exists, the only send allowed is a retry of the same logical gift, so an unconfirmed send
 * cannot be duplicated. Send outcomes are mirrored into CrystalGiftSendTracker. Gifts reported as
 * PROCESSING are polled on a main-looper handler with delays from CrystalGiftPollingPolicy until
 * they settle. Every fetched detail passes through normalizeDetail, which fills in display labels,
 * personal status and defaults before callers see it.
 */
package cn.telrenix.im.crystalgift.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.entity.BrickAccount;
import cn.telrenix.im.crystalgift.entity.BrickApiResponse;
import cn.telrenix.im.crystalgift.entity.BrickEnvelope;
import cn.telrenix.im.crystalgift.entity.BrickLedgerPage;
import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.entity.CrystalGiftRecordSanitizer;
import cn.telrenix.im.crystalgift.entity.CrystalGiftState;
import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;
import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.WKBaseApplication;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CrystalGiftChanged;
import com.chat.base.net.BaseObserver;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.base.teemode.TeenModeManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;
import retrofit2.Response;

public class CrystalGiftModel extends WKBaseModel {
    /**
     * Result codes for ICrystalGiftSendListener. CONFIRMED means the server accepted the gift.
     * UNCONFIRMED means the outcome is unknown and the saved record is kept for a retry. REJECTED
     * means the send was refused or blocked before anything was recorded or sent.
     */
    public static final int SEND_CONFIRMED = 1;
    public static final int SEND_UNCONFIRMED = 2;
    public static final int SEND_REJECTED = 3;

    /**
     * Maps a gift id to the number of polls already made for it. Having a key means a watch is
     * running, and watchSettlement uses that to ignore duplicates.
     */
    private final Map<String, Integer> settlementWatches = new HashMap<>();
    /**
     * Bound to the main looper, so poll and refresh runnables run on the same thread as the
     * network callbacks that also touch these collections.
     */
    private final Handler settlementHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Gift ids whose refreshChangedGift fetch is currently in flight.
     */
    private final Set<String> changingGifts = new HashSet<>();
    /**
     * Gift ids that got another change notice during an in-flight fetch. However many notices
     * arrive, they collapse into one extra refresh after that fetch ends.
     */
    private final Set<String> changeAgain = new HashSet<>();

    public void exchangeSummary(IRequestResultListener<JSONObject> listener) {
        giftRequest(createService(CrystalGiftService.class)
                .exchangeSummary(), listener);
    }

    /**
     * The status filter and page number go to the service unchanged.
     */
    public void exchangeHistory(String status, int page,
                                IRequestResultListener<JSONObject> listener) {
        giftRequest(createService(CrystalGiftService.class)
                .exchangeHistory(status, page), listener);
    }

    public void submitExchange(JSONObject body,
                               IRequestResultListener<JSONObject> listener) {
        giftRequest(createService(CrystalGiftService.class)
                .submitExchange(body), listener);
    }

    /**
     * Private, so the holder below is the only place an instance is created.
     */
    private CrystalGiftModel() {
    }

    /**
     * Lazy holder idiom: the nested class is initialised on the first getInstance call, and JVM
     * class initialisation runs the constructor exactly once even when the first calls arrive
     * concurrently.
     */
    private static class CrystalGiftModelBinder {
        static final CrystalGiftModel crystalGiftModel =
                new CrystalGiftModel();
    }

    public static CrystalGiftModel getInstance() {
        return CrystalGiftModelBinder.crystalGiftModel;
    }

    /**
     * Plain variant: an HTTP error with a definite-rejection status gets no special handling here.
     */
    private <T> void giftRequest(Observable<T> observable,
                                 IRequestResultListener<T> listener) {
        giftRequest(observable, listener, false);
    }

    /**
     * Send variant: an HTTP status that CrystalGiftSendFailure treats as a definite rejection is
     * turned into a readable failure message.
     */
    private <T> void giftSendRequest(Observable<T> observable,
                                     IRequestResultListener<T> listener) {
        giftRequest(observable, listener, true);
    }

    /**
     * Routes errors in three ways. On the send path, a definite-rejection HTTP status reads the
     * error body and passes CrystalGiftSendFailure's message to the listener. Any other
     * HttpException goes to BaseObserver's own onError. Non-HTTP errors, such as timeouts or
     * dropped connections, reach the listener as code 0 with a message saying the result is
     * unconfirmed, because the request may already have reached the server.
     */
    private <T> void giftRequest(Observable<T> observable,
                                 IRequestResultListener<T> listener,
                                 boolean sending) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<T>() {
                    @Override
                    protected void onSuccess(T data) {
                        listener.onSuccess(data);
                    }

                    @Override
                    protected void onFail(int code, String msg,
                                          String data) {
                        listener.onFail(code, msg);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (sending
                                && throwable instanceof HttpException) {
                            HttpException http =
                                    (HttpException) throwable;
                            if (CrystalGiftSendFailure
                                    .isDefiniteRejection(http.code())) {
                                // Stays empty when there is no error body or it cannot be read, so
                                // message() still receives the status code.
                                String body = "";
                                try {
                                    retrofit2.Response<?> response =
                                            http.response();
                                    if (response != null
                                            && response.errorBody()
                                            != null) {
                                        body = response.errorBody()
                                                .string();
                                    }
                                } catch (IOException ignored) {
                                }
                                listener.onFail(http.code(),
                                        CrystalGiftSendFailure.message(
                                                http.code(), body));
                                return;
                            }
                        }
                        if (throwable instanceof HttpException) {
                            super.onError(throwable);
                        } else {
                            listener.onFail(0,
                                    "网络异常，结果待确认，请重试原请求");
                        }
                    }
                });
    }

    /**
     * Same threading as giftRequest, but the listener also receives the raw error body, so callers
     * such as the real-name check can inspect server fields.
     */
    private <T> void giftRequestWithDetails(
            Observable<T> observable,
            IRequestResultWithDetailsListener<T> listener) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<T>() {
                    @Override
                    protected void onSuccess(T data) {
                        listener.onSuccess(data);
                    }

                    @Override
                    protected void onFail(int code, String msg,
                                          String data) {
                        listener.onFail(code, msg, data);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (!(throwable instanceof HttpException)) {
                            listener.onFail(0, "网络异常，请稍后重试",
                                    "");
                            return;
                        }
                        HttpException http =
                                (HttpException) throwable;
                        // Starts from the HTTP status and the exception message. A JSON error body
                        // can replace them with a positive "status" and a non-empty "msg", so HTTP
                        // 400 with {"status":1001,"msg":"x"} becomes onFail(1001, "x", body). A
                        // body that is not JSON throws inside the try, which keeps the HTTP
                        // values, but data already holds the raw body because it is assigned
                        // before parsing.
                        int status = http.code();
                        String msg = http.getMessage();
                        String data = "";
                        try {
                            retrofit2.Response<?> response =
                                    http.response();
                            if (response != null
                                    && response.errorBody() != null) {
                                data = response.errorBody().string();
                                JSONObject json =
                                        JSONObject.parseObject(data);
                                if (json != null) {
                                    int parsedStatus =
                                            json.getIntValue("status");
                                    if (parsedStatus > 0) {
                                        status = parsedStatus;
                                    }
                                    String parsedMsg =
                                            json.getString("msg");
                                    if (parsedMsg != null
                                            && !parsedMsg.isEmpty()) {
                                        msg = parsedMsg;
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        listener.onFail(status,
                                msg == null ? "" : msg, data);
                    }
                });
    }

    /**
     * One preferences file for all accounts. Because each entry is keyed by uid, each account
     * holds at most one pending send.
     */
    private SharedPreferences pendingStore() {
        return WKBaseApplication.getInstance().application
                .getSharedPreferences("crystal_gift_pending",
                        Context.MODE_PRIVATE);
    }

    /**
     * The logged-in uid. Callers treat null or empty as logged out and stop before reading or
     * writing a record.
     */
    private String pendingKey() {
        return WKConfig.getInstance().getUid();
    }

    /**
     * Removes the saved record only when its request_id matches, so a late callback from an older
     * send cannot erase a newer pending one. A record that fails to parse is removed outright.
     * commit writes synchronously.
     */
    private void clearPending(String key, JSONObject request) {
        String saved = pendingStore().getString(key, "");
        if (saved == null || saved.isEmpty()) {
            return;
        }
        try {
            if (sameRequest(decodePending(saved), request)) {
                pendingStore().edit().remove(key).commit();
            }
        } catch (Exception e) {
            Log.w("CrystalGiftModel", "Failed to clear pending", e);
            pendingStore().edit().remove(key).commit();
        }
    }

    /**
     * Requests match only when the saved record has a non-empty request_id equal to the request's.
     * Two requests that both lack ids never match.
     */
    static boolean sameRequest(JSONObject pending, JSONObject request) {
        if (pending == null || request == null) {
            return false;
        }
        String pendingRequestId = pending.getString("request_id");
        String requestId = request.getString("request_id");
        return pendingRequestId != null
                && !pendingRequestId.isEmpty()
                && pendingRequestId.equals(requestId);
    }

    /**
     * Works on a shallow copy, so the caller's object keeps pay_password while the persisted form
     * never contains it.
     */
    private static JSONObject withoutPassword(JSONObject request) {
        JSONObject copy = new JSONObject();
        copy.putAll(request);
        copy.remove("pay_password");
        return copy;
    }

    static String encodePending(JSONObject request) {
        return withoutPassword(request).toJSONString();
    }

    /**
     * Returns null for an empty value or for a record without request_id. Parse exceptions
     * propagate, and every caller wraps this in try/catch.
     */
    static JSONObject decodePending(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        JSONObject pending = JSONObject.parseObject(value);
        return pending != null && pending.getString("request_id") != null
                ? pending : null;
    }

    /**
     * Always reports availability with code 200 and makes no network call.
     */
    public void availability(ICommonListener listener) {
        listener.onResult(200, "");
    }

    /**
     * Translates client field names into the server's send body. envelope_type fills both
     * gift_type and red_pack_type, and recipient_uid becomes exclusive_uid. Missing int fields
     * become 0 through getIntValue, and missing strings become null.
     */
    static JSONObject toSagaRequest(JSONObject request, String senderUid) {
        JSONObject saga = new JSONObject();
        saga.put("sender_uid", senderUid);
        saga.put("request_id", request.getString("request_id"));
        saga.put("channel_id", request.getString("channel_id"));
        saga.put("channel_type",
                request.getIntValue("channel_type"));
        saga.put("gift_type",
                request.getIntValue("envelope_type"));
        saga.put("red_pack_type",
                request.getIntValue("envelope_type"));
        saga.put("crystal_quantity",
                request.getString("total_quantity"));
        saga.put("num", request.getIntValue("count"));
        saga.put("exclusive_uid",
                request.getString("recipient_uid"));
        saga.put("describe", request.getString("remark"));
        saga.put("pay_password",
                request.getString("pay_password"));
        return saga;
    }

    /**
     * The saved record has no password, so the one entered now is attached. Because the stored
     * request_id is reused, sendCrystalGift treats this as the same request. With nothing saved,
     * it reports REJECTED without any network call.
     */
    public void retryPendingSend(String payPwd,
                                 ICrystalGiftSendListener listener) {
        JSONObject request = pendingRequest();
        if (request == null) {
            listener.onResult(SEND_REJECTED, "没有待确认的赠送请求",
                    null);
            return;
        }
        request.put("pay_password", payPwd);
        sendCrystalGift(request, listener);
    }

    /**
     * Returns null when logged out, when nothing is saved, or when the record is corrupt or lacks
     * request_id. Parse failures are logged, not thrown.
     */
    public JSONObject pendingRequest() {
        String key = pendingKey();
        if (key == null || key.isEmpty()) {
            return null;
        }
        String saved = pendingStore().getString(key, "");
        if (saved == null || saved.isEmpty()) {
            return null;
        }
        try {
            return decodePending(saved);
        } catch (Exception e) {
            Log.w("CrystalGiftModel",
                    "Failed to parse pending request", e);
            return null;
        }
    }

    /**
     * Rebuilds the tracker's unconfirmed marker from the persisted record, for example after a
     * process restart. Records without a channel_id are skipped.
     */
    public void restorePendingTracker() {
        JSONObject pending = pendingRequest();
        if (pending == null) {
            return;
        }
        String channelId = pending.getString("channel_id");
        if (channelId == null || channelId.isEmpty()) {
            return;
        }
        CrystalGiftSendTracker.getInstance().seedUnconfirmed(
                channelId, pending.getIntValue("channel_type"),
                pending.getString("request_id"));
    }

    /**
     * The order of checks matters: teen mode, login, password format, the pending-record gate, a
     * synchronous save, and only then the tracker update and the network call. A crash or lost
     * response after the save leaves a record that forces the next attempt to reuse the same
     * request_id.
     */
    public void sendCrystalGift(JSONObject jsonObject,
                                ICrystalGiftSendListener listener) {
        if (TeenModeManager.getInstance().isEnabled()) {
            listener.onResult(SEND_REJECTED, "青少年模式下暂不可赠送礼物",
                    null);
            return;
        }
        String key = pendingKey();
        if (key == null || key.isEmpty()) {
            listener.onResult(SEND_REJECTED, "请先登录", null);
            return;
        }
        String payPwd = jsonObject.getString("pay_password");
        // Accepts exactly six digits, so "12345" or "12345a" is rejected before any state changes.
        if (payPwd == null || !payPwd.matches("\\d{6}")) {
            listener.onResult(SEND_REJECTED, "请输入6位支付密码或聊天密码",
                    null);
            return;
        }
        // With a saved record, the send may go ahead only if it is the same request_id, or the
        // same gift with only request_id or password changed. Anything else is refused as
        // UNCONFIRMED and nothing is sent.
        String previous = pendingStore().getString(key, "");
        JSONObject request = jsonObject;
        if (previous != null && !previous.isEmpty()) {
            try {
                JSONObject oldRequest = decodePending(previous);
                boolean sameLogicalSend =
                        sameRequest(oldRequest, jsonObject)
                                || sameGiftForRetry(oldRequest,
                                jsonObject);
                if (sameLogicalSend) {
                    // The old record replaces the new input, so the server sees the original
                    // request_id even if the caller generated a fresh one.
                    request = oldRequest;
                    request.put("pay_password", payPwd);
                } else {
                    listener.onResult(SEND_UNCONFIRMED,
                            "上一笔结果待确认，请回到原会话按原金额和份数重试，暂不能创建新金豆赠送",
                            null);
                    return;
                }
            } catch (Exception e) {
                Log.w("CrystalGiftModel",
                        "Failed to parse previous request", e);
                listener.onResult(SEND_UNCONFIRMED,
                        "原金豆赠送记录无法读取，请联系客服确认，请勿重复发送",
                        null);
                return;
            }
        }
        JSONObject authorizedRequest = request;
        String channelId = authorizedRequest.getString("channel_id");
        int channelType = authorizedRequest.getIntValue("channel_type");
        // commit returns false when the write fails. The send is then abandoned, so no request
        // goes out without a saved record behind it.
        if (!pendingStore().edit()
                .putString(key, encodePending(authorizedRequest))
                .commit()) {
            listener.onResult(SEND_REJECTED,
                    "无法保存赠送记录，请检查手机存储空间", null);
            return;
        }
        CrystalGiftSendTracker.getInstance().beginSubmit(channelId,
                channelType,
                authorizedRequest.getString("request_id"));
        // Built from the authorized request, which may be the older record, with the current uid
        // as sender. The password exists only in this network body.
        JSONObject sagaRequest = toSagaRequest(authorizedRequest, key);
        Observable<CrystalGiftDetail> observable =
                createService(CrystalGiftService.class)
                        .sendCrystalGift(sagaRequest);
        IRequestResultListener<CrystalGiftDetail> resultListener =
                new IRequestResultListener<CrystalGiftDetail>() {
                    @Override
                    public void onSuccess(CrystalGiftDetail data) {
                        // A null body or a numeric status of 202 means the server took the request
                        // without a final answer. The record stays so the next tap retries it.
                        if (data == null
                                || data.status instanceof Number && ((Number) data.status)
                                .intValue() == 202) {
                            CrystalGiftSendTracker.getInstance()
                                    .markUnconfirmed(channelId,
                                            channelType);
                            // Tracker and record updates happen regardless, but the listener is
                            // only told when the same user is still logged in. The same check
                            // guards every result below.
                            if (key.equals(pendingKey())) {
                                listener.onResult(SEND_UNCONFIRMED,
                                        "结果待确认，请再次点击发送以确认原请求，请勿重复创建金豆赠送",
                                        null);
                            }
                            return;
                        }
                        // Normalizing first sets my_gift_status. It may also clear the pending
                        // record itself if the detail carries this request_id with a non-PENDING
                        // string status.
                        normalizeDetail(data);
                        clearPending(key, authorizedRequest);
                        // Prefers the envelope's id and falls back to gift_id for details without
                        // an envelope.
                        String giftId = data.envelope != null
                                ? data.envelope.id : data.gift_id;
                        CrystalGiftSendTracker tracker =
                                CrystalGiftSendTracker.getInstance();
                        // PROCESSING keeps the tracker entry as accepted and starts settlement
                        // polling. Any other status means the gift is settled, so its tracker
                        // entry is dropped.
                        if (data.my_gift_status == CrystalGiftStatus.PROCESSING) {
                            tracker.markAccepted(channelId, channelType,
                                    giftId);
                            watchSettlement(giftId);
                        } else {
                            tracker.clear(channelId, channelType);
                        }
                        if (key.equals(pendingKey())) {
                            listener.onResult(SEND_CONFIRMED,
                                    data.my_gift_status == CrystalGiftStatus.PROCESSING
                                            ? "金豆已发出，正在处理中"
                                            : "金豆已发出", data);
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        // Only a definite rejection clears the record and the tracker, which lets
                        // the user start a new send. Every other failure, including code 0 network
                        // errors, keeps the record and marks it unconfirmed.
                        if (CrystalGiftSendFailure
                                .isDefiniteRejection(code)) {
                            clearPending(key, authorizedRequest);
                            CrystalGiftSendTracker.getInstance()
                                    .clear(channelId, channelType);
                            if (key.equals(pendingKey())) {
                                listener.onResult(SEND_REJECTED,
                                        msg == null || msg.isEmpty()
                                                ? "赠送失败，请稍后重试" : msg,
                                        null);
                            }
                            return;
                        }
                        CrystalGiftSendTracker.getInstance()
                                .markUnconfirmed(channelId, channelType);
                        if (key.equals(pendingKey())) {
                            listener.onResult(SEND_UNCONFIRMED,
                                    msg == null || msg.isEmpty()
                                            ? "结果待确认，请再次点击发送以确认原请求，请勿重复创建金豆赠送"
                                            : msg, null);
                        }
                    }
                };
        giftSendRequest(observable, resultListener);
    }

    /**
     * Compares the two sends in their server form, with sender blanked and request_id and
     * pay_password removed. They match when channel, type, quantity string, count, recipient and
     * remark are all equal. Quantities compare as strings, so "1" and "1.0" count as different
     * gifts.
     */
    static boolean sameGiftForRetry(JSONObject first,
                                    JSONObject second) {
        if (first == null || second == null) {
            return false;
        }
        JSONObject firstSaga = toSagaRequest(first, "");
        JSONObject secondSaga = toSagaRequest(second, "");
        for (String volatileField : new String[]{"request_id",
                "pay_password"}) {
            firstSaga.remove(volatileField);
            secondSaga.remove(volatileField);
        }
        return firstSaga.equals(secondSaga);
    }

    /**
     * Ignores null or empty ids and ids already being watched. A count of 0 starts the policy's
     * schedule.
     */
    public void watchSettlement(String giftId) {
        if (giftId == null || giftId.isEmpty()
                || settlementWatches.containsKey(giftId)) {
            return;
        }
        settlementWatches.put(giftId, 0);
        pollSettlement(giftId);
    }

    /**
     * Each round asks the policy whether retryCount still allows a poll, and drops the watch once
     * it does not. The delayed runnable checks the map again because the watch can end before it
     * fires. A settled result removes the watch and clears the tracker, while PROCESSING or a
     * failed fetch adds one to the count. The recursive call then either schedules the next poll
     * or returns because the entry is gone.
     */
    private void pollSettlement(String giftId) {
        Integer retryCount = settlementWatches.get(giftId);
        if (retryCount == null) {
            return;
        }
        if (!CrystalGiftPollingPolicy.shouldSchedule(retryCount)) {
            settlementWatches.remove(giftId);
            return;
        }
        long delay = CrystalGiftPollingPolicy.delayMillis(retryCount);
        settlementHandler.postDelayed(() -> {
            if (!settlementWatches.containsKey(giftId)) {
                return;
            }
            crystalGiftDetail(giftId,
                    (code, msg, data) -> {
                        Integer current =
                                settlementWatches.get(giftId);
                        if (current == null) {
                            return;
                        }
                        if (code == 200
                                && data != null) {
                            // Without an envelope there is no channel, so the tracker is cleared
                            // with null and 0.
                            String channelId =
                                    data.envelope != null
                                            ? data.envelope
                                            .channel_id
                                            : null;
                            int channelType =
                                    data.envelope != null
                                            ? data.envelope
                                            .channel_type
                                            : 0;
                            if (data.my_gift_status != CrystalGiftStatus.PROCESSING) {
                                settlementWatches.remove(giftId);
                                CrystalGiftSendTracker
                                        .getInstance().clear(
                                                channelId,
                                                channelType);
                            } else {
                                settlementWatches.put(giftId,
                                        current + 1);
                            }
                            // Listeners are notified on every successful fetch, including ones
                            // still PROCESSING.
                            notifyGiftChanged(giftId);
                        } else {
                            settlementWatches.put(giftId,
                                    current + 1);
                        }
                        pollSettlement(giftId);
                    });
        }, delay);
    }

    /**
     * Sends one change through two endpoints: an event object, and the bare id for detail views.
     * Any Throwable from a listener is logged, so a failing listener does not stop polling or
     * caching.
     */
    private void notifyGiftChanged(String giftId) {
        try {
            EndpointManager.getInstance().invoke(
                    "refresh_crystal_gift",
                    new CrystalGiftChanged(giftId));
            EndpointManager.getInstance().invokes(
                    "crystal_gift_detail_changed",
                    giftId);
        } catch (Throwable throwable) {
            Log.w("CrystalGiftModel",
                    "Failed to refresh crystal gift card",
                    throwable);
        }
    }

    /**
     * Only "cg_" ids are refreshed. The body runs on the handler so both sets are changed on the
     * main thread. A notice that arrives while a fetch is in flight only sets changeAgain: three
     * notices during one fetch lead to exactly one more refresh. The 100 ms delay lets close
     * notices collapse together.
     */
    public void refreshChangedGift(String giftId) {
        if (giftId == null || !giftId.startsWith("cg_")) {
            return;
        }
        settlementHandler.post(() -> {
            if (!changingGifts.add(giftId)) {
                changeAgain.add(giftId);
                return;
            }
            // Captures the user at scheduling time. If the account changes before the result
            // arrives, the result and any queued re-run are dropped.
            String pendingUserAtSchedule = pendingKey();
            settlementHandler.postDelayed(() -> crystalGiftDetail(
                    giftId,
                    (code, msg, data) -> {
                        changingGifts.remove(giftId);
                        if (!Objects.equals(
                                pendingUserAtSchedule,
                                pendingKey())) {
                            changeAgain.remove(giftId);
                            return;
                        }
                        if (code == 200
                                && data != null) {
                            cacheChangedDetail(giftId, data);
                            if (data.my_gift_status == CrystalGiftStatus.PROCESSING) {
                                watchSettlement(giftId);
                            }
                        } else {
                            // A failed fetch hands the gift to settlement polling, which keeps
                            // retrying under the polling policy.
                            watchSettlement(giftId);
                        }
                        if (changeAgain.remove(giftId)) {
                            refreshChangedGift(giftId);
                        }
                    }), 100);
        });
    }

    /**
     * Rewrites the status on every stored state row for this gift, keeping each row's messageId.
     * Listeners are notified even when no rows exist.
     */
    private void cacheChangedDetail(String giftId,
                                    CrystalGiftDetail detail) {
        CrystalGiftStateStore store =
                CrystalGiftStateStore.getInstance();
        List<CrystalGiftState> states =
                store.getStatesForGift(giftId);
        for (CrystalGiftState state : states) {
            store.save(giftId, detail.my_gift_status,
                    detail.my_gift_status_name,
                    state.messageId);
        }
        notifyGiftChanged(giftId);
    }

    /**
     * Keeps only the code and message, and ignores the detail.
     */
    public void openCrystalGift(String giftId,
                                ICommonListener listener) {
        openCrystalGiftWithDetail(giftId, (code, msg, data) -> listener.onResult(code, msg));
    }

    /**
     * Snapshots the uid and token session at call time. If that session was empty or has changed
     * by the time the response arrives, the result is dropped and the listener is never called.
     * The id is sent under both gift_id and red_pack_id.
     */
    public void openCrystalGiftWithDetail(String giftId,
                                          ICrystalGiftListener listener) {
        String senderSession =
                CrystalGiftReceiptHandoff.session(
                        WKConfig.getInstance().getUid(),
                        WKConfig.getInstance().getToken());
        JSONObject req = new JSONObject();
        req.put("gift_id", giftId);
        req.put("red_pack_id", giftId);
        giftRequestWithDetails(createService(CrystalGiftService.class)
                        .openCrystalGift(req),
                new IRequestResultWithDetailsListener<CrystalGiftDetail>() {
                    @Override
                    public void onSuccess(CrystalGiftDetail data) {
                        if (senderSession.isEmpty()
                                || !senderSession.equals(
                                CrystalGiftReceiptHandoff.session(
                                        WKConfig.getInstance()
                                                .getUid(),
                                        WKConfig.getInstance()
                                                .getToken()))) {
                            return;
                        }
                        if (data != null) {
                            normalizeDetail(data);
                            // A detail that does not belong to the requested gift is reported as
                            // 400 and not cached.
                            if (!CrystalGiftReceiptHandoff.matches(
                                    data, giftId)) {
                                listener.onResult(
                                        400,
                                        "金豆响应不匹配，请重新打开",
                                        null);
                                return;
                            }
                            cacheChangedDetail(giftId, data);
                        }
                        // A missing body is treated like PROCESSING and polled, yet the caller
                        // still gets 200 with null data.
                        if (data == null
                                || data.my_gift_status == CrystalGiftStatus.PROCESSING) {
                            watchSettlement(giftId);
                        }
                        listener.onResult(200,
                                "", data);
                    }

                    @Override
                    public void onFail(int code, String msg,
                                       String data) {
                        if (senderSession.isEmpty()
                                || !senderSession.equals(
                                CrystalGiftReceiptHandoff.session(
                                        WKConfig.getInstance()
                                                .getUid(),
                                        WKConfig.getInstance()
                                                .getToken()))) {
                            return;
                        }
                        // Failures that the real-name policy recognises, from code, message or raw
                        // body, get their own code so the caller can prompt for verification. All
                        // other failures become 400.
                        if (CrystalGiftRealNamePolicy
                                .isVerificationRequired(code,
                                        msg, data)) {
                            listener.onResult(CrystalGiftRealNamePolicy.VERIFICATION_REQUIRED,
                                    "完成实名认证后才能领取金豆",
                                    null);
                            return;
                        }
                        listener.onResult(400, msg, null);
                    }
                });
    }

    /**
     * Uses the same six-digit rule as sending, and sends the value as both the new password and
     * its confirmation. Any successful response is reported as 200 without inspecting its body.
     */
    public void setPayPassword(String payPwd,
                               ICommonListener listener) {
        if (payPwd == null || !payPwd.matches("\\d{6}")) {
            listener.onResult(400,
                    "请输入6位数字支付密码");
            return;
        }
        JSONObject request = new JSONObject();
        request.put("new_pay_pwd", payPwd);
        request.put("verify_new_pay_pwd", payPwd);
        giftRequest(createService(CrystalGiftService.class)
                .setPayPassword(request), new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                listener.onResult(200, "");
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg);
            }
        });
    }

    /**
     * Ids starting with "be_" use the legacy endpoint, whose wrapper is unwrapped. A missing data
     * field throws inside map, and that throw, like the 25-second timeout, arrives as a non-HTTP
     * error. Every failure is reported to the caller as 400 with the message that was produced.
     */
    public void crystalGiftDetail(String giftId,
                                  ICrystalGiftListener iCrystalGiftListener) {
        CrystalGiftService service =
                createService(CrystalGiftService.class);
        Observable<CrystalGiftDetail> observable;
        if (giftId != null && giftId.startsWith("be_")) {
            observable = service.legacyCrystalGiftDetail(giftId)
                    .map(response -> {
                        if (response.data == null) {
                            throw new IllegalStateException(
                                    "Missing envelope details");
                        }
                        return response.data;
                    });
        } else {
            observable = service.crystalGiftDetail(giftId);
        }
        giftRequest(
                observable.timeout(25, TimeUnit.SECONDS),
                new IRequestResultListener<CrystalGiftDetail>() {

                    @Override
                    public void onSuccess(CrystalGiftDetail result) {
                        if (result != null) {
                            normalizeDetail(result);
                        }
                        iCrystalGiftListener.onResult(result == null ? 400 : 200, result == null ? "金豆详情暂时无法加载" : "", result);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        iCrystalGiftListener.onResult(400, msg, null);
                    }
                });
    }

    /**
     * Unwraps the response wrapper. A missing wrapper or data is reported as code 0 with a
     * loading-failure message.
     */
    public void account(IRequestResultListener<BrickAccount> listener) {
        giftRequest(createService(CrystalGiftService.class).account(),
                new IRequestResultListener<BrickApiResponse<BrickAccount>>() {
                    @Override
                    public void onSuccess(BrickApiResponse<BrickAccount> result) {
                        if (result == null || result.data == null) {
                            listener.onFail(0, "金豆账户暂时无法加载");
                        } else {
                            listener.onSuccess(result.data);
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        listener.onFail(code, msg);
                    }
                });
    }

    public void ledger(IRequestResultListener<BrickLedgerPage> listener) {
        // Requests a fixed page of 50 entries and unwraps it the same way as account.
        giftRequest(createService(CrystalGiftService.class).ledger(50),
                new IRequestResultListener<BrickApiResponse<BrickLedgerPage>>() {
                    @Override
                    public void onSuccess(BrickApiResponse<BrickLedgerPage> result) {
                        if (result == null || result.data == null)
                            listener.onFail(0, "金豆流水暂时无法加载");
                        else listener.onSuccess(result.data);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        listener.onFail(code, msg);
                    }
                });
    }

    /**
     * Mutates the detail in place. Labels are mapped first, and "claimed" means my_quantity is
     * positive. With an envelope, the personal status comes from resolvePersonal. Without one, a
     * positive quantity wins, PROCESSING, CLAIMABLE and INVALID are kept, and any other status
     * becomes FINISHED, so a reported CLAIMED with quantity "0" ends as FINISHED. Null text fields
     * then get defaults.
     */
    private void normalizeDetail(CrystalGiftDetail data) {
        data.title = GoldBeanLabels.packetTitle(data.title);
        data.record_title = GoldBeanLabels.systemLabel(data.record_title);
        data.end_desc = GoldBeanLabels.systemLabel(data.end_desc);
        data.my_quantity_title = GoldBeanLabels.systemLabel(data.my_quantity_title);
        JSONObject pending = pendingRequest();
        // status is an Object: only a string other than PENDING settles the saved send, so a
        // numeric 202 does not.
        if (pending != null && data.request_id != null && data.request_id.equals(pending.getString("request_id")) && data.status instanceof String && !"PENDING".equalsIgnoreCase((String) data.status)) {
            clearPending(pendingKey(), pending);
            CrystalGiftSendTracker.getInstance().clear(pending.getString("channel_id"), pending.getIntValue("channel_type"));
        }
        boolean claimed = BrickQuantity.isPositive(data.my_quantity);
        if (data.envelope != null) {
            data.uid = data.envelope.sender_uid;
            data.title = GoldBeanLabels.envelopeTitle(data.title);
            data.describe = data.envelope.remark;
            data.gift_id = data.envelope.id;
            data.gift_type = data.envelope.envelope_type;
            // A non-null my_claim_status takes precedence over my_gift_status as the backend
            // input.
            int backendStatus = data.my_claim_status != null
                    ? data.my_claim_status : data.my_gift_status;
            data.my_gift_status = CrystalGiftStatus.resolvePersonal(
                    data.schema_version, backendStatus,
                    data.envelope.status, claimed,
                    hasRemaining(data.envelope),
                    isExpired(data.envelope.expires_at));
            data.my_gift_status_name =
                    CrystalGiftStatus.name(data.my_gift_status);
        } else {
            if (claimed) data.my_gift_status = CrystalGiftStatus.CLAIMED;
            else if (data.my_gift_status == CrystalGiftStatus.PROCESSING) data.my_gift_status = CrystalGiftStatus.PROCESSING;
            else if (data.my_gift_status == CrystalGiftStatus.CLAIMABLE) data.my_gift_status = CrystalGiftStatus.CLAIMABLE;
            else if (data.my_gift_status == CrystalGiftStatus.INVALID) data.my_gift_status = CrystalGiftStatus.INVALID;
            else data.my_gift_status = CrystalGiftStatus.FINISHED;
            data.my_gift_status_name = CrystalGiftStatus.name(data.my_gift_status);
        }
        if (data.my_quantity_title == null) data.my_quantity_title = "已领取金豆";
        if (data.my_quantity == null) data.my_quantity = "0";
        data.record_list = CrystalGiftRecordSanitizer.safeRecords(data);
        if (data.record_title == null) data.record_title = "金豆领取记录";
        if (data.end_desc == null) data.end_desc = "未领取的金豆将在24小时后返还";
    }

    /**
     * A null envelope counts as having nothing left. Otherwise both a positive count and a
     * positive quantity are required.
     */
    private static boolean hasRemaining(BrickEnvelope envelope) {
        return envelope != null && envelope.remaining_count > 0 && BrickQuantity.isPositive(envelope.remaining_quantity);
    }

    /**
     * Tries the patterns in order. The literal-'Z' and space-separated forms are read as UTC,
     * while the XXX form uses its own offset, so a value ending in "+08:00" fails the first
     * pattern and parses with the second. Blank or unparseable values count as not expired. A
     * fresh SimpleDateFormat is made for each pattern because it holds mutable parse state.
     */
    static boolean isExpired(String expiresAt) {
        if (expiresAt == null || expiresAt.trim().isEmpty()) return false;
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd HH:mm:ss"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                if (!pattern.endsWith("XXX")) {
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date date = format.parse(expiresAt.trim());
                // Expired from the exact expiry instant onward.
                if (date != null) return System.currentTimeMillis() >= date.getTime();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Codes are 200 on success, 400 on failure, or the real-name verification code from
     * openCrystalGiftWithDetail.
     */
    public interface ICrystalGiftListener {
        void onResult(int code, String msg, CrystalGiftDetail data);
    }

    /**
     * Codes are always one of SEND_CONFIRMED, SEND_UNCONFIRMED or SEND_REJECTED. Data is non-null
     * only with SEND_CONFIRMED.
     */
    public interface ICrystalGiftSendListener {
        void onResult(int code, String msg, CrystalGiftDetail data);
    }

    /**
     * onFail carries the raw error body, or an empty string when there is none.
     */
    private interface IRequestResultWithDetailsListener<T> {
        void onSuccess(T data);

        void onFail(int code, String msg, String data);
    }
}
