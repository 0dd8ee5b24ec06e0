package com.chat.uikit.chat.sticker.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments whose list can change: a page is identified by its fragment, so a fragment
 * that stays keeps its page and a removed one is dropped.
 */
public class SFragmentStateAdapter extends FragmentStateAdapter {
    private List<Fragment> fragmentList;

    public SFragmentStateAdapter(@NonNull FragmentActivity activity, List<Fragment> fragmentList) {
        super(activity);
        this.fragmentList = new ArrayList<>(fragmentList);
    }

    public void setFragmentList(List<Fragment> fragmentList) {
        this.fragmentList = new ArrayList<>(fragmentList);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getItemCount() {
        return fragmentList.size();
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(fragmentList.get(position));
    }

    @Override
    public boolean containsItem(long itemId) {
        for (Fragment fragment : fragmentList) {
            if (System.identityHashCode(fragment) == itemId) return true;
        }
        return false;
    }
}
