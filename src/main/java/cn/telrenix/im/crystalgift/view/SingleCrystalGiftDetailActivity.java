/*
 * Shows the details of one gold-bean gift and keeps them current while the screen is open.
 * initData reads the gift and message ids from the intent, registers a change listener for this
 * gift, then calls loadDetail. Each detail response fills the claim header, status tip and record
 * list, and may schedule another poll. Two main-thread flags keep only one request running at a
 * time: detailRequestInFlight blocks overlapping loads, and refreshAgain queues one more load when
 * a change arrives mid-request. onDestroy removes the listener and any pending poll.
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
import cn.telrenix.im.crystalgift.databinding.ActSendCrystalGiftDetailLayoutBinding;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.entity.CrystalGiftRecord;
import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;
import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;
import cn.telrenix.im.crystalgift.service.CrystalGiftInteractionPolicy;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.WKTimeUtils;
import com.chat.base.utils.WKToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SingleCrystalGiftDetailActivity extends WKBaseActivity<ActSendCrystalGiftDetailLayoutBinding> {
    CrystalGiftRecordAdapter adapter;
    String giftId, messageID;

    private final Handler detailRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * identityHashCode makes the key unique to this instance, so two open detail screens keep
     * separate listeners and onDestroy removes only its own.
     */
    private final String changeListenerId = "crystal_detail_" + System.identityHashCode(this);
    /**
     * Kept as one field because removeCallbacks matches by instance; a fresh method reference each
     * time would never cancel the pending poll.
     */
    private final Runnable detailRefreshRunnable = this::loadDetail;
    private boolean detailRequestInFlight;
    private boolean refreshAgain;
    /**
     * Zero means no PROCESSING result has been seen yet. Otherwise it holds the elapsedRealtime of
     * the first one, which is the base for the polling time limit.
     */
    private long detailRefreshStartedAt;

    @Override
    protected ActSendCrystalGiftDetailLayoutBinding getViewBinding() {
        return ActSendCrystalGiftDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText("");
    }

    @Override
    protected void initView() {
        wkVBinding.recyclerRecordView.setNestedScrollingEnabled(false);
        adapter = new CrystalGiftRecordAdapter(new ArrayList<>(), this);
        initAdapter(wkVBinding.recyclerRecordView, adapter);
    }

    @Override
    protected void initListener() {
        wkVBinding.crystalGiftDetailIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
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
        // Without a gift id there is nothing to query, so no listener is registered and loadDetail
        // is never started.
        if (android.text.TextUtils.isEmpty(giftId)) {
            wkVBinding.crystalGiftReceiveTV.setText("金豆信息不完整，无法加载详情");
            return;
        }
        // The event payload is compared with giftId, so changes to other gifts are ignored.
        EndpointManager.getInstance().setMethod(changeListenerId, "crystal_gift_detail_changed", object -> {
            if (giftId != null && giftId.equals(object)) {
                // Posting to the main-looper handler means the flags are read and changed on one
                // thread, together with the response callback. A change during a request only sets
                // refreshAgain, and the callback replays it once the request ends.
                detailRefreshHandler.post(() -> {
                    if (detailRequestInFlight) {
                        refreshAgain = true;
                    } else {
                        loadDetail();
                    }
                });
            }
            return null;
        });
        loadDetail();
    }

    private void loadDetail() {
        // Returns early while a request is outstanding, once the activity is finishing, or when
        // there is no gift id. A skipped call is not remembered here; only the change listener
        // records one through refreshAgain.
        if (detailRequestInFlight || isFinishing() || android.text.TextUtils.isEmpty(giftId)) {
            return;
        }
        detailRequestInFlight = true;
        // Drops any poll already scheduled, so a load triggered by a change does not leave a
        // second timed refresh behind it.
        detailRefreshHandler.removeCallbacks(detailRefreshRunnable);
        CrystalGiftModel.getInstance().crystalGiftDetail(giftId, (code, msg, wkCrystalGiftDetail) -> {
            // Cleared first, so the poll or replayed refresh posted later in this callback is not
            // rejected by the in-flight guard.
            detailRequestInFlight = false;
            if (code == 200) {
                String title = GoldBeanLabels.packetTitle(wkCrystalGiftDetail.title);
                String describe = wkCrystalGiftDetail.describe;
                String record_title = GoldBeanLabels.systemLabel(wkCrystalGiftDetail.record_title);
                int status = wkCrystalGiftDetail.my_gift_status;
                String end_desc = GoldBeanLabels.systemLabel(wkCrystalGiftDetail.end_desc);
                String meGetQuantity = wkCrystalGiftDetail.my_quantity;
                String my_quantity_title = GoldBeanLabels.systemLabel(wkCrystalGiftDetail.my_quantity_title);

                // A quantity that is null or exactly "0" means nothing was received, and both
                // claim layouts are hidden.
                if (meGetQuantity != null && !"0".equals(meGetQuantity)) {
                    wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.VISIBLE);
                    wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.VISIBLE);
                    wkVBinding.crystalGiftReceiveQuantityTV.setText("" + meGetQuantity);
                    String claimTime = "";
                    // The timestamp comes from the first record in the list and is shown only when
                    // that record has a non-empty created_at. For example, a title "已领取金豆" with a
                    // time formatted as yyyy-MM-dd HH:mm becomes "已领取金豆 · " followed by that time.
                    if (wkCrystalGiftDetail.record_list != null && !wkCrystalGiftDetail.record_list.isEmpty()
                            && wkCrystalGiftDetail.record_list.get(0).created_at != null
                            && !wkCrystalGiftDetail.record_list.get(0).created_at.isEmpty()) {
                        CrystalGiftRecord claimedRecord = wkCrystalGiftDetail.record_list.get(0);
                        claimTime = WKTimeUtils.getInstance().getTimeWithFormat(
                                claimedRecord.created_at,
                                "yyyy-MM-dd HH:mm");
                    }
                    String claimTitle = my_quantity_title != null && !my_quantity_title.isEmpty()
                            ? my_quantity_title
                            : "已领取金豆";
                    wkVBinding.crystalGiftReceiveQuantityTitleTV.setText(
                            claimTime.isEmpty() ? claimTitle : claimTitle + " · " + claimTime);
                } else {
                    wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.GONE);
                    wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.GONE);
                }
                // Any status other than CLAIMABLE hides the tip and saves the status and status
                // name in CrystalGiftStateStore under giftId together with messageID. A CLAIMABLE
                // result leaves the tip visibility as it was.
                if (status != CrystalGiftStatus.CLAIMABLE) {
                    wkVBinding.crystalGiftTipLayout.setVisibility(View.GONE);
                    CrystalGiftStateStore.getInstance().save(giftId,
                            wkCrystalGiftDetail.my_gift_status,
                            wkCrystalGiftDetail.my_gift_status_name,
                            messageID);
                }
                // PROCESSING and INVALID bring back the tip that the step above just hid, each
                // with its own text.
                if (status == CrystalGiftStatus.PROCESSING) {
                    wkVBinding.crystalGiftTipLayout.setVisibility(View.VISIBLE);
                    wkVBinding.remarkTipTV.setText(R.string.crystal_gift_processing_tip);
                } else if (status == CrystalGiftStatus.INVALID) {
                    wkVBinding.crystalGiftTipLayout.setVisibility(View.VISIBLE);
                    wkVBinding.remarkTipTV.setText(R.string.crystal_gift_invalid_tip);
                }
                wkVBinding.crystalGiftDetailTitleTV.setText(title);
                wkVBinding.crystalGiftDetailDescideTV.setText(describe);
                // record_title and end_desc are joined with no separator between them.
                wkVBinding.crystalGiftReceiveTV.setText(record_title + end_desc);
                List<CrystalGiftRecordItem> crystalGiftRecordItemList = getCrystalGiftRecordItems(wkCrystalGiftDetail);
                adapter.setList(crystalGiftRecordItemList);
                // An empty record list shows the empty-state text in place of the RecyclerView.
                wkVBinding.recordEmptyTV.setVisibility(crystalGiftRecordItemList.isEmpty() ? View.VISIBLE : View.GONE);
                wkVBinding.recyclerRecordView.setVisibility(crystalGiftRecordItemList.isEmpty() ? View.GONE : View.VISIBLE);
                // The clock starts only on the first PROCESSING result. A gift that has never been
                // PROCESSING passes an elapsed time of 0 to the policy.
                if (status == CrystalGiftStatus.PROCESSING && detailRefreshStartedAt == 0L) {
                    detailRefreshStartedAt = SystemClock.elapsedRealtime();
                }
                long refreshElapsed = detailRefreshStartedAt == 0L
                        ? 0L
                        : SystemClock.elapsedRealtime() - detailRefreshStartedAt;
                // If the policy allows it for this status and elapsed time, another load runs 1500
                // ms later, and each later response decides again. Example: PROCESSING first seen
                // at t, next response at t + 1.5 s gives refreshElapsed 1500.
                if (CrystalGiftInteractionPolicy.shouldRefreshDetail(status, refreshElapsed)) {
                    detailRefreshHandler.postDelayed(detailRefreshRunnable, 1500);
                }
            } else {
                // A failed request keeps the current content on screen, replaces only the header
                // text, shows msg as a toast, and schedules no poll.
                wkVBinding.crystalGiftReceiveTV.setText("领取详情暂时无法加载，请稍后重试");
                WKToastUtils.getInstance().showToast(GoldBeanLabels.notice(msg));
            }
            // Runs after both success and failure, so a change that arrived during the request
            // always gets one more load.
            if (refreshAgain) {
                refreshAgain = false;
                detailRefreshHandler.post(detailRefreshRunnable);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the listener and the pending poll keeps events and timers from reaching this
        // screen after it is destroyed.
        EndpointManager.getInstance().remove(changeListenerId);
        detailRefreshHandler.removeCallbacks(detailRefreshRunnable);
        super.onDestroy();
    }

    /**
     * A null detail or null record_list gives an empty list. Null entries are skipped, and each
     * quantity gets "金豆" appended, so 5 becomes "5金豆".
     */
    private static List<CrystalGiftRecordItem> getCrystalGiftRecordItems(CrystalGiftDetail wkCrystalGiftDetail) {

        List<CrystalGiftRecordItem> crystalGiftRecordItemList = new ArrayList<>();
        if (wkCrystalGiftDetail != null && wkCrystalGiftDetail.record_list != null) {

            for (CrystalGiftRecord item : wkCrystalGiftDetail.record_list) {
                if (item == null) continue;
                CrystalGiftRecordItem crystalGiftRecordItem = new CrystalGiftRecordItem(
                        item.created_at,
                        item.uid,
                        item.user_name,
                        item.quantity + "金豆"
                );
                crystalGiftRecordItemList.add(crystalGiftRecordItem);
            }
        }
        return crystalGiftRecordItemList;
    }
}
