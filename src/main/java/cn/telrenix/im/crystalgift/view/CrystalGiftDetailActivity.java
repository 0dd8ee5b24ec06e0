/*
 * Shows one gold-bean gift: its title and description, the current user's received quantity, a
 * status tip, the sender's avatar and the list of claim records. loadDetail uses a claim receipt
 * handed over in the intent when CrystalGiftReceiptHandoff accepts it; otherwise it asks
 * CrystalGiftModel for the detail. Both paths feed one shared render callback. An in-flight flag
 * prevents overlapping loads, and change events that arrive mid-request queue exactly one
 * follow-up load. While the gift is PROCESSING the screen re-polls every 1.5 s for as long as
 * CrystalGiftInteractionPolicy permits. For non-claimable results it also syncs the cached card
 * state and broadcasts "refresh_crystal_gift".
 */
package cn.telrenix.im.crystalgift.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.adapter.CrystalGiftRecordAdapter;
import cn.telrenix.im.crystalgift.adapter.CrystalGiftRecordItem;
import cn.telrenix.im.crystalgift.databinding.ActGroupSendCrystalGiftDetailLayoutBinding;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.entity.CrystalGiftRecord;
import cn.telrenix.im.crystalgift.entity.CrystalGiftState;
import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;
import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;
import cn.telrenix.im.crystalgift.service.CrystalGiftInteractionPolicy;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.service.CrystalGiftReceiptHandoff;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CrystalGiftChanged;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.StringUtils;
import com.chat.base.utils.WKToastUtils;

import java.util.ArrayList;
import java.util.List;

public class CrystalGiftDetailActivity extends WKBaseActivity<ActGroupSendCrystalGiftDetailLayoutBinding> {

    CrystalGiftRecordAdapter adapter;
    String giftId;
    String messageID;
    private final Handler detailRefreshHandler = new Handler(Looper.getMainLooper());
    private final String changeListenerId = "crystal_detail_" + System.identityHashCode(this);
    private final Runnable detailRefreshRunnable = this::loadDetail;
    /**
     * Set at the start of loadDetail and cleared when the callback runs. While it is set,
     * loadDetail returns immediately.
     */
    private boolean detailRequestInFlight;
    /**
     * Records that a change event arrived during a running request. The callback consumes it by
     * posting one more load.
     */
    private boolean refreshAgain;
    /**
     * Elapsed-realtime timestamp of the first PROCESSING result, where 0 means polling has not
     * started. It is never reset, so the policy always sees the total time since the first
     * processing result.
     */
    private long detailRefreshStartedAt;

    @Override
    protected ActGroupSendCrystalGiftDetailLayoutBinding getViewBinding() {
        return ActGroupSendCrystalGiftDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText("");
    }

    @Override
    protected void initView() {
        wkVBinding.recyclerRecordView.setNestedScrollingEnabled(false);
        adapter = new CrystalGiftRecordAdapter(new ArrayList<>(),this);
        initAdapter(wkVBinding.recyclerRecordView,adapter);
    }

    @Override
    protected void initListener() {
        wkVBinding.crystalGiftDetailIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrystalGiftDetailActivity.this.finish();
            }
        });
        wkVBinding.crystalGiftReceiveQuantityTitleTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WKToastUtils.getInstance().showToast("金豆数量由融言金豆账户统一记录");
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        Intent intent = getIntent();
        giftId = intent.getStringExtra("giftId");
        messageID = intent.getStringExtra("messageID");
        wkVBinding.crystalGiftReceiveTV.setText("正在加载金豆详情…");
        // Without a gift id nothing can be fetched, so the method returns before registering the
        // change listener or loading.
        if (TextUtils.isEmpty(giftId)) {
            wkVBinding.crystalGiftReceiveTV.setText("金豆信息不完整，无法加载详情");
            return;
        }
        EndpointManager.getInstance().setMethod(changeListenerId, "crystal_gift_detail_changed", objects -> {
            // Only events whose payload equals this gift id trigger a reload. Posting to the
            // main-looper handler performs the in-flight check on the main thread.
            if (giftId != null && giftId.equals(objects)) {
                // Queue one more load if a request is already running
                detailRefreshHandler.post(() -> {
                    if (detailRequestInFlight) refreshAgain = true;
                    else loadDetail();
                });
            }
            return null;
        });
        loadDetail();
    }

    private void loadDetail() {
        // This guard drops calls while a request is running, while the activity is finishing, or
        // when no gift id is set.
        if (detailRequestInFlight || isFinishing() || TextUtils.isEmpty(giftId)) return;
        detailRequestInFlight = true;
        // Cancels any scheduled poll, so a change-triggered load and a pending 1.5 s poll do not
        // both run.
        detailRefreshHandler.removeCallbacks(detailRefreshRunnable);
        CrystalGiftModel.ICrystalGiftListener render = (code, msg, wkCrystalGiftDetail) -> {
                // The flag is cleared first, so the poll or the refreshAgain load posted later in
                // this callback passes the guard in loadDetail.
                detailRequestInFlight = false;
                if(code == 200) {
                    String title = GoldBeanLabels.packetTitle(wkCrystalGiftDetail.title);
                    String describe = wkCrystalGiftDetail.describe;
                    int status = wkCrystalGiftDetail.my_gift_status;
                    String record_title = GoldBeanLabels.systemLabel(wkCrystalGiftDetail.record_title);
                    String end_desc = GoldBeanLabels.systemLabel(wkCrystalGiftDetail.end_desc);
                    String meGetQuantity = wkCrystalGiftDetail.my_quantity;
                    String my_quantity_title = GoldBeanLabels.systemLabel(wkCrystalGiftDetail.my_quantity_title);
                    // A null quantity or the exact string "0" hides both the quantity row and its
                    // title row.
                    if(meGetQuantity != null && !"0".equals(meGetQuantity)) {
                        wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.VISIBLE);
                        wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.VISIBLE);
                        wkVBinding.crystalGiftReceiveQuantityTV.setText(""+meGetQuantity);
                        wkVBinding.crystalGiftReceiveQuantityTitleTV.setText(my_quantity_title);
                    } else {
                        wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.GONE);
                        wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.GONE);
                    }
                    wkVBinding.crystalGiftTipLayout.setVisibility(View.GONE);
                    // The tip is visible only for claimable, processing and invalid gifts.
                    // Processing and invalid show fixed strings, and claimable shows end_desc.
                    if(status == CrystalGiftStatus.CLAIMABLE || status == CrystalGiftStatus.PROCESSING || status == CrystalGiftStatus.INVALID) {
                        wkVBinding.crystalGiftTipLayout.setVisibility(View.VISIBLE);
                    }
                    if(status == CrystalGiftStatus.PROCESSING) {
                        wkVBinding.remarkTipTV.setText(R.string.crystal_gift_processing_tip);
                    } else if(status == CrystalGiftStatus.INVALID) {
                        wkVBinding.remarkTipTV.setText(R.string.crystal_gift_invalid_tip);
                    } else {
                        wkVBinding.remarkTipTV.setText(end_desc);
                    }
                    // Only non-claimable results are written back. The write and broadcast happen
                    // only when nothing is cached or the cached status still needs refreshing, so
                    // once a settled status is cached, later loads skip them.
                    if(status != CrystalGiftStatus.CLAIMABLE) {
                        CrystalGiftState wkCrystalGiftExtra = CrystalGiftStateStore.getInstance().getState(giftId,messageID);
                        if(wkCrystalGiftExtra == null || CrystalGiftStatus.needsRefresh(wkCrystalGiftExtra.status)) {
                            CrystalGiftChanged crystalGiftChangeMenu = new CrystalGiftChanged(giftId);
                            // Opened without a message (the crystal_gift_detail endpoint), there is no card to save for.
                            if (messageID != null) CrystalGiftStateStore.getInstance().save(giftId,wkCrystalGiftDetail.my_gift_status,wkCrystalGiftDetail.my_gift_status_name,messageID);
                            EndpointManager.getInstance().invoke("refresh_crystal_gift", crystalGiftChangeMenu);
                        }
                    }
                    if(TextUtils.isEmpty(wkCrystalGiftDetail.uid)) {
                        GlideUtils.getInstance().showAvatarImg(CrystalGiftDetailActivity.this,"","",wkVBinding.userImageAvIV);
                    } else {
                        String url = WKApiConfig.getAvatarUrl(wkCrystalGiftDetail.uid);
                        // The avatar URL is requested at 24×24 through query parameters.
                        GlideUtils.getInstance().showImg(CrystalGiftDetailActivity.this,url+"?width=24&height=24",wkVBinding.userImageAvIV,5);
                    }
                    wkVBinding.crystalGiftDetailTitleTV.setText(title);
                    wkVBinding.crystalGiftDetailDescideTV.setText(describe);
                    wkVBinding.crystalGiftReceiveTV.setText(record_title);

                    List<CrystalGiftRecordItem> crystalGiftRecordItemList = getCrystalGiftRecordItems(wkCrystalGiftDetail);
                    adapter.setList(crystalGiftRecordItemList);
                    // An empty record list shows the empty text and hides the RecyclerView, and a
                    // non-empty list does the reverse.
                    wkVBinding.recordEmptyTV.setVisibility(crystalGiftRecordItemList.isEmpty() ? View.VISIBLE : View.GONE);
                    wkVBinding.recyclerRecordView.setVisibility(crystalGiftRecordItemList.isEmpty() ? View.GONE : View.VISIBLE);
                    // Keep polling while the gift is still being processed, as long as the policy allows
                    long refreshElapsed = 0L;
                    // Elapsed time is 0 on the first PROCESSING result and grows on later ones.
                    // For example, a result 4500 ms after the start passes 4500 to the policy.
                    // Statuses seen before any PROCESSING result keep elapsed at 0.
                    if (status == CrystalGiftStatus.PROCESSING && detailRefreshStartedAt == 0L) detailRefreshStartedAt = SystemClock.elapsedRealtime();
                    if (detailRefreshStartedAt != 0L) refreshElapsed = SystemClock.elapsedRealtime() - detailRefreshStartedAt;
                    if (CrystalGiftInteractionPolicy.shouldRefreshDetail(status, refreshElapsed)) {
                        detailRefreshHandler.postDelayed(detailRefreshRunnable, 1500L);
                    }
                } else {
                    WKToastUtils.getInstance().showToast(GoldBeanLabels.notice(msg));
                }
                // This runs after both success and failure. Posting, instead of calling loadDetail
                // directly, runs the queued load on a later pass of the looper.
                if (refreshAgain) {
                    refreshAgain = false;
                    detailRefreshHandler.post(detailRefreshRunnable);
                }
            };
        // A claim receipt passed along with the intent is used once instead of a network request
        Intent intent = getIntent();
        // The receipt extra is removed right after it is read, so any later loadDetail on this
        // intent (a poll, a change event or a queued reload) goes to the network instead of
        // reusing the receipt.
        String receipt = intent.getStringExtra("crystal_claim_receipt");
        intent.removeExtra("crystal_claim_receipt");
        // take receives the receipt, the gift id, the session stored in the intent, a session
        // built from the current uid and token, the claim time (default -1) and the current
        // elapsed time. A null result means the network request is used.
        CrystalGiftDetail initial = CrystalGiftReceiptHandoff.take(receipt, giftId,
                intent.getStringExtra("crystal_claim_session"),
                CrystalGiftReceiptHandoff.session(WKConfig.getInstance().getUid(), WKConfig.getInstance().getToken()),
                intent.getLongExtra("crystal_claim_at", -1L), SystemClock.elapsedRealtime());
        // A receipt-derived detail is rendered synchronously as if it were a successful 200
        // response.
        if (initial != null) render.onResult(200, "", initial);
        else CrystalGiftModel.getInstance().crystalGiftDetail(giftId, render);
    }

    @Override
    protected void onDestroy() {
        EndpointManager.getInstance().remove(changeListenerId);
        // Removing the runnable also cancels a queued refreshAgain load and a pending poll,
        // because both post detailRefreshRunnable.
        detailRefreshHandler.removeCallbacks(detailRefreshRunnable);
        super.onDestroy();
    }

    /**
     * Each record becomes an adapter item whose quantity text is the record quantity followed by
     * "金豆". When StringUtils.isEmpty reports the record list empty, an empty list is returned.
     */
    private static List<CrystalGiftRecordItem> getCrystalGiftRecordItems(CrystalGiftDetail wkCrystalGiftDetail) {
        List<CrystalGiftRecord> wkCrystalGiftRecordList = wkCrystalGiftDetail.record_list;
        List<CrystalGiftRecordItem> crystalGiftRecordItemList =new ArrayList<>();
        if(!StringUtils.isEmpty(wkCrystalGiftRecordList)) {
            for(int i=0;i<wkCrystalGiftRecordList.size();i++){
                CrystalGiftRecord wkCrystalGiftRecord = wkCrystalGiftRecordList.get(i);
                CrystalGiftRecordItem crystalGiftRecordItem = new CrystalGiftRecordItem(wkCrystalGiftRecord.created_at,wkCrystalGiftRecord.uid,wkCrystalGiftRecord.user_name,wkCrystalGiftRecord.quantity+"金豆");
                crystalGiftRecordItemList.add(crystalGiftRecordItem);
            }
        }
        return crystalGiftRecordItemList;
    }
}
