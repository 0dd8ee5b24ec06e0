/*
 * Discover tab listing entries from FindModel.getDiscover. The list is fetched on every onResume
 * rather than in initData, so it also picks up entries added in CreateFindActivity, opened from
 * the add icon, once the user comes back. Tapping an entry's content opens its url in
 * WKWebViewActivity. The adapter's delete menu asks for confirmation, calls deleteDiscover and
 * reloads the list on success.
 */
package com.chat.uikit.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.act.WKWebViewActivity;
import com.chat.base.base.WKBaseFragment;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.base.utils.singleclick.SingleClickUtil;
import com.chat.uikit.R;
import com.chat.uikit.adapter.FindItemAdapter;
import com.chat.uikit.databinding.FragFindLayoutBinding;
import com.chat.uikit.enity.FindItemEntity;
import com.chat.uikit.find.CreateFindActivity;
import com.chat.uikit.find.service.FindModel;

import java.util.ArrayList;

public class FindFragment extends WKBaseFragment<FragFindLayoutBinding> {
    FindItemAdapter adapter;

    @Override
    protected boolean isShowBackLayout() {
        return false;
    }

    @Override
    protected FragFindLayoutBinding getViewBinding() {
        return FragFindLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        wkVBinding.textView.setTextSize(22f);
        // The title font is loaded from the app's assets each time initView runs.
        final Typeface fontFaceSongTi = Typeface.createFromAsset(getResources().getAssets(), "fonts/mw_bold.ttf");
        wkVBinding.textView.setTypeface(fontFaceSongTi);
        // Pull-to-refresh and load-more are both off; only the over-scroll drag stays enabled.
        wkVBinding.refreshLayout.setEnableOverScrollDrag(true);
        wkVBinding.refreshLayout.setEnableLoadMore(false);
        wkVBinding.refreshLayout.setEnableRefresh(false);

        adapter = new FindItemAdapter(new ArrayList<>(), this.getActivity());
        initAdapter(wkVBinding.recyclerView, adapter);
    }

    @Override
    protected void initListener() {
        adapter.addChildClickViewIds(R.id.contentLayout);
        // Clicks are routed through SingleClickUtil before the entry is opened, and a null item at
        // the position is ignored.
        adapter.setOnItemChildClickListener((adapter, view, position) -> SingleClickUtil.determineTriggerSingleClick(view, singleClickView -> {
            FindItemEntity item = (FindItemEntity) adapter.getItem(position);
            if (item != null) {
                int viewType = view.getId();
                if (viewType == R.id.contentLayout) {
                    Intent intent = new Intent(getActivity(), WKWebViewActivity.class);
                    intent.putExtra("url", item.url);
                    getActivity().startActivity(intent);
                }
            }
        }));

        adapter.addListener((menu, item) -> {
            if (menu == FindItemAdapter.ItemMenu.delete) {
                WKDialogUtils.getInstance().showDialog(getActivity(), getString(R.string.delete), getString(R.string.delete_find_msg_tips), true, "", getString(R.string.base_delete), 0, ContextCompat.getColor(requireActivity(), R.color.red), index->{
                    // Only the dialog button with index 1 deletes; any other index sends no
                    // request.
                    if (index == 1) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", item.id);
                        FindModel.getInstance().deleteDiscover(jsonObject, (code, msg) -> {
                            // After a successful delete, the whole list is reloaded from the
                            // server rather than the row being removed locally; on failure, the
                            // message from FindModel is toasted.
                            if (code == 200) {
                                getFindList();
                            } else WKToastUtils.getInstance().showToastNormal(msg);
                        });
                    }
                });

            }
        });
        wkVBinding.addIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateFindActivity.class);
                getActivity().startActivity(intent);
            }
        });

    }

    @Override
    protected void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        getFindList();
    }

    /**
     * On failure the current list is left in place and the message is toasted; FindModel reports
     * every failure as 400, so the 200 check only separates success from failure.
     */
    public void getFindList() {
        FindModel.getInstance().getDiscover((code, msg, list) -> {
            if (code == 200) {
                adapter.setList(list);
            } else WKToastUtils.getInstance().showToastNormal(msg);
        });
    }
}
