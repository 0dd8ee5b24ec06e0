package com.chat.base.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.chat.base.R;

/**
 * Base of the app's fragments: the view comes from the binding, then initView, initListener and
 * initData run. A layout that includes the title bar gets its back button shown (going back) or
 * hidden, as isShowBackLayout says.
 */
public abstract class WKBaseFragment<VB extends ViewBinding> extends Fragment {
    protected VB wkVBinding;

    protected abstract VB getViewBinding();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        wkVBinding = getViewBinding();
        return wkVBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View back = view.findViewById(R.id.backIv);
        if (back != null) {
            back.setVisibility(isShowBackLayout() ? View.VISIBLE : View.GONE);
            back.setOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        }
        initView();
        initListener();
        initData();
    }

    protected boolean isShowBackLayout() {
        return true;
    }

    protected void initView() {
    }

    protected void initListener() {
    }

    protected void initData() {
    }

    /** A vertical list. */
    protected void initAdapter(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }
}
