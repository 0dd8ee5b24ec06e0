/*
 * Shows the user's gold-bean account: the available and frozen balances plus a list of ledger
 * rows, both fetched through CrystalGiftModel. initData subscribes to the
 * "crystal_gift_detail_changed" endpoint with a 200 ms debounced reload and then loads once right
 * away, and the refresh text view triggers the same load on click. Each load sends the account
 * request and the ledger request independently. render rebuilds every ledger row from scratch.
 * onDestroy unregisters the endpoint listener and drops any pending reload.
 */
package cn.telrenix.im.crystalgift.view;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.databinding.ActBrickAccountLayoutBinding;
import cn.telrenix.im.crystalgift.entity.BrickAccount;
import cn.telrenix.im.crystalgift.entity.BrickLedgerEntry;
import cn.telrenix.im.crystalgift.entity.BrickLedgerPage;
import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.utils.WKToastUtils;

import java.util.Collections;
import java.util.List;

public class BrickAccountActivity extends WKBaseActivity<ActBrickAccountLayoutBinding> {
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable refreshBalance = this::load;
    /**
     * The identity hash makes the endpoint key specific to this instance, so each open screen
     * registers and removes its own listener.
     */
    private final String changeListenerId = "crystal_balance_" + System.identityHashCode(this);

    @Override protected ActBrickAccountLayoutBinding getViewBinding() { return ActBrickAccountLayoutBinding.inflate(getLayoutInflater()); }
    @Override protected void setTitle(TextView titleTv) { titleTv.setText("金豆"); }
    @Override protected void initListener() { wkVBinding.refreshTv.setOnClickListener(v -> load()); }

    @Override protected void initData() {
        // Debounce reloads when any gift detail changes
        EndpointManager.getInstance().setMethod(changeListenerId, "crystal_gift_detail_changed", object -> {
            // Removing the pending runnable before reposting collapses a burst of change events
            // into one load. For example, events at 0, 100 and 150 ms produce a single load at
            // about 350 ms.
            refreshHandler.removeCallbacks(refreshBalance);
            refreshHandler.postDelayed(refreshBalance, 200L);
            return null;
        });
        load();
    }

    @Override protected void onDestroy() {
        // The listener is removed before pending messages are cleared, so no new debounced reload
        // can be queued after the handler is emptied.
        EndpointManager.getInstance().remove(changeListenerId);
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The two requests succeed or fail separately. A failed account request leaves the previous
     * balance text in place, while a failed ledger request clears the list and shows the empty
     * state.
     */
    private void load() {
        CrystalGiftModel.getInstance().account(new IRequestResultListener<BrickAccount>() {
            @Override public void onSuccess(BrickAccount account) {
                wkVBinding.availableTv.setText(BrickQuantity.display(account.available_quantity));
                wkVBinding.frozenTv.setText("冻结金豆：" + BrickQuantity.display(account.frozen_quantity));
            }
            @Override public void onFail(int code, String msg) { WKToastUtils.getInstance().showToast(TextUtils.isEmpty(msg) ? "金豆账户暂时无法加载" : msg); }
        });
        CrystalGiftModel.getInstance().ledger(new IRequestResultListener<BrickLedgerPage>() {
            // A null page or a null list is treated as an empty ledger.
            @Override public void onSuccess(BrickLedgerPage page) { render(page == null || page.list == null ? Collections.emptyList() : page.list); }
            @Override public void onFail(int code, String msg) { render(Collections.emptyList()); WKToastUtils.getInstance().showToast(TextUtils.isEmpty(msg) ? "金豆流水暂时无法加载" : msg); }
        });
    }

    private void render(List<BrickLedgerEntry> entries) {
        // Every load re-renders the whole ledger, so old rows must go first or each refresh would
        // append duplicates.
        wkVBinding.ledgerContainer.removeAllViews();
        wkVBinding.emptyTv.setVisibility(entries.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (BrickLedgerEntry entry : entries) {
            View item = inflater.inflate(R.layout.item_brick_ledger, wkVBinding.ledgerContainer, false);
            TextView scene = item.findViewById(R.id.sceneTv);
            TextView delta = item.findViewById(R.id.deltaTv);
            TextView time = item.findViewById(R.id.timeTv);
            // Label priority is remark, then reason, then a label derived from the scene code.
            String description = TextUtils.isEmpty(entry.remark) ? entry.reason : entry.remark;
            scene.setText(TextUtils.isEmpty(description) ? displayScene(entry.scene) : description);
            delta.setText("可用 " + BrickQuantity.signed(entry.available_delta)
                    + "\n冻结 " + BrickQuantity.signed(entry.frozen_delta));
            // Only the 'T' between the date and the time is replaced by a space. A null timestamp
            // leaves just the before-to-after balance line.
            String createdAt = entry.created_at == null ? "" : entry.created_at.replace('T', ' ');
            time.setText(createdAt
                    + "\n可用 " + BrickQuantity.display(entry.available_before) + " → " + BrickQuantity.display(entry.available_after)
                    + "  ·  冻结 " + BrickQuantity.display(entry.frozen_before) + " → " + BrickQuantity.display(entry.frozen_after));
            wkVBinding.ledgerContainer.addView(item);
        }
    }

    /**
     * The checks use contains in a fixed order, so a code containing both CLAIM and REFUND gets
     * the claim label. Null or unmatched codes fall back to the generic label.
     */
    private String displayScene(String scene) {
        if (scene == null) return "金豆变动";
        if (scene.contains("CLAIM")) return "领取金豆红包";
        if (scene.contains("SEND")) return "发送金豆红包";
        if (scene.contains("REFUND")) return "红包过期返还";
        if (scene.contains("FREEZE")) return "金豆冻结变动";
        if (scene.contains("ADJUST")) return "金豆账户调整";
        return "金豆变动";
    }
}
