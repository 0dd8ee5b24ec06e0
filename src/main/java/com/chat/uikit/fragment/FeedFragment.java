/*
 * Paged feed list with pull-to-refresh and scroll-triggered loading of further pages. Every load
 * goes through loadData, whose loading flag allows one request at a time. A refresh asked for
 * meanwhile is remembered in pendingRefresh and run when the current request ends, while a
 * load-more asked for meanwhile is dropped. Refreshes come from pull-down, initData, each onResume
 * and the "refresh_feed" endpoint, which is registered in initListener and removed in
 * onDestroyView.
 */
package com.chat.uikit.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.base.WKBaseFragment;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.net.IRequestResultListener;
import com.chat.uikit.R;
import com.chat.uikit.databinding.FragFeedLayoutBinding;
import com.chat.uikit.feed.FeedActionHandler;
import com.chat.uikit.feed.FeedAdapter;
import com.chat.uikit.feed.FeedItem;
import com.chat.uikit.feed.FeedModel;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends WKBaseFragment<FragFeedLayoutBinding> {

    private static final String ARG_EMBEDDED = "embedded";
    private static final int PAGE_SIZE = 20;

    private FeedAdapter adapter;
    private FeedActionHandler actions;
    /**
     * Last page loaded successfully, starting at 1; load-more requests the page after it.
     */
    private int pageIndex = 1;
    private boolean loading = false;
    private boolean pendingRefresh;
    /**
     * Set false once a page comes back shorter than PAGE_SIZE; only load-more checks it, and each
     * successful refresh sets it again from its own result.
     */
    private boolean hasMore = true;

    public static FeedFragment newEmbeddedInstance() {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_EMBEDDED, true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected FragFeedLayoutBinding getViewBinding() {
        return FragFeedLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        super.initView();
        // The embedded variant hides its own header, drops its padding and takes the home
        // background color.
        if (getArguments() != null && getArguments().getBoolean(ARG_EMBEDDED, false)) {
            wkVBinding.feedHeader.setVisibility(View.GONE);
            wkVBinding.feedRoot.setPadding(0, 0, 0, 0);
            wkVBinding.feedRoot.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.homeColor));
        }
        adapter = new FeedAdapter();
        actions = new FeedActionHandler(requireActivity());
        adapter.setMoreListener(actions::showMore);
        wkVBinding.feedRv.setLayoutManager(new LinearLayoutManager(getContext()));
        wkVBinding.feedRv.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        super.initListener();
        // The layout's own load-more is off; further pages are loaded by the scroll listener
        // below.
        wkVBinding.refreshLayout.setEnableLoadMore(false);
        wkVBinding.refreshLayout.setOnRefreshListener(layout -> loadData(true));

        EndpointManager.getInstance().setMethod("refresh_feed", object -> {
            loadData(true);
            return null;
        });

        wkVBinding.feedRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls that bring the last visible item within two of the end
                // load more; with 20 items that means position 18 or 19.
                if (dy <= 0) return;
                if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) return;
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int last = lm.findLastVisibleItemPosition();
                int total = lm.getItemCount();
                if (total > 0 && last >= total - 2) loadData(false);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a request finishing after the view is gone does not start another
        // refresh.
        pendingRefresh = false;
        if (actions != null) {
            actions.close();
        }
        EndpointManager.getInstance().remove("refresh_feed");
        super.onDestroyView();
    }

    @Override
    protected void initData() {
        super.initData();
        loadData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // actions is closed in onDestroyView, so a new handler is made when the fragment comes
        // back, and the adapter's more listener is pointed at it.
        if (adapter != null && (actions == null || actions.isClosed())) {
            actions = new FeedActionHandler(requireActivity());
            adapter.setMoreListener(actions::showMore);
        }
        // Every resume refreshes from page 1 unless a request is already running.
        if (!loading) loadData(true);
    }

    private void loadData(boolean refresh) {
        if (loading) {
            if (refresh) {
                pendingRefresh = true;
            }
            return;
        }
        if (!refresh && !hasMore) return;
        loading = true;
        // A refresh always asks for page 1; a load-more asks for pageIndex + 1, e.g. page 4 after
        // pages 1 to 3.
        int page = refresh ? 1 : pageIndex + 1;
        FeedModel.getInstance().getFeedList(page, PAGE_SIZE, new IRequestResultListener<List<FeedItem>>() {
            @Override
            public void onSuccess(List<FeedItem> result) {
                loading = false;
                // A null result is treated as an empty page, which clears the list on refresh and,
                // being shorter than PAGE_SIZE, ends paging.
                List<FeedItem> list = result == null ? new ArrayList<>() : result;
                if (refresh) {
                    adapter.setNewInstance(new ArrayList<>(list));
                    pageIndex = 1;
                    if (!list.isEmpty() && wkVBinding != null && wkVBinding.feedRoot.isShown()) {
                        // The newest item's id is reported only on a non-empty refresh while the
                        // feed root is on screen.
                        EndpointManager.getInstance().invoke("feed_latest_seen", list.get(0).id);
                    }
                } else {
                    adapter.addData(list);
                    // pageIndex advances only on success, so a failed page is requested again on
                    // the next load-more.
                    pageIndex = page;
                }
                // A full page of 20 means more may follow; a page of 13 items marks the end.
                hasMore = list.size() >= PAGE_SIZE;
                updateEmpty();
                finishFeedRefresh(true);
            }

            @Override
            public void onFail(int code, String msg) {
                loading = false;
                updateEmpty();
                finishFeedRefresh(false);
            }
        });
    }

    private void finishFeedRefresh(boolean success) {
        // When a refresh is queued, finishRefresh is not called for this request; it is left to
        // the follow-up refresh.
        if (pendingRefresh) {
            pendingRefresh = false;
            loadData(true);
        } else if (wkVBinding != null) {
            wkVBinding.refreshLayout.finishRefresh(success);
        }
    }

    private void updateEmpty() {
        if (wkVBinding == null) return;
        // A failed load keeps the old data, so the empty text shows only when nothing has been
        // loaded or the last result was empty.
        boolean empty = adapter == null || adapter.getData().isEmpty();
        wkVBinding.emptyTv.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
