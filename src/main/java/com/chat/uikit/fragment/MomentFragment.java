/*
 * Shows the moments feed as a paged list: initData fetches the first page, while pull-to-refresh,
 * the callback handed to the action handler and each later resume reload from the top, and
 * scrolling near the end fetches the next page. Every fetch goes through load, which uses the
 * loading flag so only one request runs at a time, and keeps the server's next_before_id as the
 * cursor for the following page. Item actions from the adapter are forwarded to
 * MomentActionHandler. The empty layout switches between a publish prompt and a retry prompt
 * depending on whether the last fetch failed.
 */
package com.chat.uikit.fragment;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.base.WKBaseFragment;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.teemode.TeenModeManager;
import com.chat.base.ui.Theme;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.FragMomentLayoutBinding;
import com.chat.uikit.moment.MomentActionHandler;
import com.chat.uikit.moment.MomentAdapter;
import com.chat.uikit.moment.MomentComposeActivity;
import com.chat.uikit.moment.MomentItem;
import com.chat.uikit.moment.MomentListResponse;
import com.chat.uikit.moment.MomentModel;

import java.util.ArrayList;

public class MomentFragment extends WKBaseFragment<FragMomentLayoutBinding> {
    private static final int PAGE_SIZE = 20;
    private MomentAdapter adapter;
    private MomentActionHandler actions;
    /**
     * Cursor for the next page, taken from the last successful response; 0 means there is no
     * further page, which stops the scroll listener from paging.
     */
    private long nextBeforeId;
    /**
     * Set by load and cleared in both response callbacks; while it is set, further load calls
     * return at once.
     */
    private boolean loading;
    /**
     * Lets onResume skip the first resume, since initData already starts the first load.
     */
    private boolean initialized;

    @Override
    protected FragMomentLayoutBinding getViewBinding() {
        return FragMomentLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        actions = new MomentActionHandler(requireActivity(), () -> load(true));
        adapter = new MomentAdapter(new MomentAdapter.ActionListener() {
            @Override public void onLike(MomentItem item) { actions.toggleLike(item); }
            @Override public void onComment(MomentItem item) { actions.comment(item, null); }
            @Override public void onDelete(MomentItem item) { actions.confirmDelete(item); }
            @Override public void onReply(MomentItem item, MomentItem.Comment reply) { actions.comment(item, reply); }
            @Override public void onOpen(MomentItem item) { actions.openDetail(item); }
            @Override public void onMore(android.view.View anchor, MomentItem item) { actions.showMore(anchor, item); }
        });
        wkVBinding.momentRv.setLayoutManager(new LinearLayoutManager(requireContext()));
        wkVBinding.momentRv.setAdapter(adapter);
        // The refresh layout's own load-more is off; paging is driven by the scroll listener
        // below.
        wkVBinding.refreshLayout.setEnableLoadMore(false);
        Theme.setPressedBackground(wkVBinding.publishTv);
    }

    @Override
    protected void initListener() {
        android.view.View.OnClickListener publish = v -> openCompose();
        wkVBinding.publishTv.setOnClickListener(publish);
        wkVBinding.publishCard.setOnClickListener(publish);
        wkVBinding.emptyActionTv.setOnClickListener(publish);
        wkVBinding.refreshLayout.setOnRefreshListener(layout -> load(true));
        wkVBinding.momentRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pages only on downward scrolls, when no request is running and a further page
                // exists.
                if (dy <= 0 || loading || nextBeforeId == 0) return;
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Prefetch threshold: with 20 items, reaching position 17 or later starts the next
                // page.
                if (manager != null && manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    load(false);
                }
            }
        });
    }

    @Override
    protected void initData() {
        load(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-sync the feed whenever the user returns to the tab.
        if (initialized && !loading) load(true);
        initialized = true;
    }

    private void load(boolean reset) {
        if (loading) return;
        loading = true;
        // The full-screen spinner appears only for a reset with nothing shown yet; otherwise the
        // pull indicator or the existing rows stay visible.
        if (reset && adapter.getData().isEmpty()) wkVBinding.loadingView.setVisibility(android.view.View.VISIBLE);
        // A reset asks with 0 to get the newest page; paging continues from the stored cursor.
        long beforeId = reset ? 0 : nextBeforeId;
        MomentModel.getInstance().list(beforeId, PAGE_SIZE, new IRequestResultListener<MomentListResponse>() {
            @Override
            public void onSuccess(MomentListResponse r) {
                loading = false;
                // The binding may be gone if the view was destroyed while waiting; loading is
                // cleared first so later loads are not blocked.
                if (wkVBinding == null) return;
                wkVBinding.loadingView.setVisibility(android.view.View.GONE);
                wkVBinding.refreshLayout.finishRefresh();
                // A null response or list is treated as an empty page, and the rows are copied
                // into a new list for the adapter.
                ArrayList<MomentItem> rows = r == null || r.list == null ? new ArrayList<>() : new ArrayList<>(r.list);
                if (reset) adapter.setNewInstance(rows);
                else adapter.addData(rows);
                // A null response yields 0, which stops further paging.
                nextBeforeId = r == null ? 0 : r.next_before_id;
                updateEmpty(false);
            }

            @Override
            public void onFail(int code, String msg) {
                loading = false;
                if (wkVBinding == null) return;
                wkVBinding.loadingView.setVisibility(android.view.View.GONE);
                wkVBinding.refreshLayout.finishRefresh(false);
                updateEmpty(true);
                // When rows are already shown the empty layout stays hidden, so a toast reports
                // the failure and the old content remains.
                if (!adapter.getData().isEmpty()) WKToastUtils.getInstance().showToastNormal("朋友圈暂时没有更新，已显示现有内容");
            }
        });
    }

    private void updateEmpty(boolean failed) {
        boolean empty = adapter.getData().isEmpty();
        wkVBinding.emptyLayout.setVisibility(empty ? android.view.View.VISIBLE : android.view.View.GONE);
        wkVBinding.emptyTitleTv.setText(failed ? "朋友圈暂时无法加载" : "还没有朋友圈动态");
        wkVBinding.emptyActionTv.setText(failed ? "重新加载" : "分享此刻");
        // Replaces the publish listener set in initListener, so after a failure the button retries
        // instead of composing.
        wkVBinding.emptyActionTv.setOnClickListener(failed ? v -> load(true) : v -> openCompose());
    }

    private void openCompose() {
        // Returns early when teen mode blocks this action.
        if (TeenModeManager.getInstance().blockIfEnabled(requireActivity(), getString(R.string.teen_mode_action_moment))) {
            return;
        }
        startActivity(new Intent(requireContext(), MomentComposeActivity.class));
    }
}
