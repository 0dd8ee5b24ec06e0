/*
 * Shows one moment, fetched by the id in the EXTRA_MOMENT_ID intent extra, as a single-row list
 * using MomentAdapter. initData relies on momentId being read in initPresenter and on the adapter
 * built in initView. Like, comment, reply, delete and more taps are passed to MomentActionHandler,
 * which is built with load as its callback so it can trigger a reload. Each load replaces the list
 * with the fetched item, or with nothing.
 */
package com.chat.uikit.moment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.databinding.ActMomentDetailLayoutBinding;

import java.util.ArrayList;
import java.util.List;

public class MomentDetailActivity extends WKBaseActivity<ActMomentDetailLayoutBinding> {

    public static final String EXTRA_MOMENT_ID = "moment_id";

    private long momentId;
    private MomentAdapter adapter;
    private MomentActionHandler actions;

    @Override
    protected ActMomentDetailLayoutBinding getViewBinding() {
        return ActMomentDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText("朋友圈详情");
    }

    @Override
    protected void initPresenter() {
        // Defaults to 0 when the extra is missing, which initData treats as invalid.
        momentId = getIntent().getLongExtra(EXTRA_MOMENT_ID, 0);
    }

    @Override
    protected void initView() {
        actions = new MomentActionHandler(this, this::load);
        adapter = new MomentAdapter(new MomentAdapter.ActionListener() {
            // Tapping the row itself does nothing on this screen.
            @Override
            public void onOpen(MomentItem item) {
            }

            @Override
            public void onLike(MomentItem item) {
                actions.toggleLike(item);
            }

            @Override
            public void onComment(MomentItem item) {
                // A null comment makes this a top-level comment; onReply passes the tapped comment
                // instead.
                actions.comment(item, null);
            }

            @Override
            public void onReply(MomentItem item, MomentItem.Comment comment) {
                actions.comment(item, comment);
            }

            @Override
            public void onDelete(MomentItem item) {
                actions.confirmDelete(item);
            }

            @Override
            public void onMore(View anchor, MomentItem item) {
                actions.showMore(anchor, item);
            }
        });
        wkVBinding.momentRv.setLayoutManager(new LinearLayoutManager(this));
        wkVBinding.momentRv.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        // A zero or negative id closes the screen without sending a request.
        if (momentId <= 0) {
            finish();
            return;
        }
        load();
    }

    private void load() {
        // The loading view is shown on every load, including reloads started by
        // MomentActionHandler.
        wkVBinding.loadingView.setVisibility(View.VISIBLE);
        MomentModel.getInstance().detail(momentId, new IRequestResultListener<MomentItem>() {
            @Override
            public void onSuccess(MomentItem result) {
                // If the binding is null, the response is ignored before any view is touched.
                if (wkVBinding == null) {
                    return;
                }
                wkVBinding.loadingView.setVisibility(View.GONE);
                // A null result gives an empty list, which clears the row.
                List<MomentItem> data = new ArrayList<>();
                if (result != null) {
                    data.add(result);
                }
                adapter.setNewInstance(data);
            }

            @Override
            public void onFail(int code, String msg) {
                if (wkVBinding == null) {
                    return;
                }
                wkVBinding.loadingView.setVisibility(View.GONE);
                // On failure only a toast is shown, and the rows already shown stay as they were.
                WKToastUtils.getInstance().showToastFail("朋友圈详情暂时无法加载");
            }
        });
    }
}
