/*
 * Puts a tab strip above a FrameLayout and maps each tab position to a child fragment. A child is
 * created on its first selection and then kept, hidden, under the tag "social_<position>".
 * Reselecting the feed tab invokes "refresh_feed". The container's generated id is saved in the
 * instance state, so restored child fragments find the same container again.
 */
package com.chat.uikit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.chat.base.endpoint.EndpointManager;
import com.google.android.material.tabs.TabLayout;

/**
 * The social tab of the main screen: moments, the feed (embedded), discover and the smart-net page, one at a
 * time under a tab strip. Choosing the feed tab again refreshes the feed.
 */
public class SocialTabFragment extends Fragment {
    /**
     * The title order must match the positions in create: 0 moments, 1 feed, 2 discover, and any
     * other position the smart-net page.
     */
    private static final String[] TITLES = {"朋友圈", "快讯", "发现", "智网"};
    private static final String KEY_CONTAINER_ID = "social_container_id";
    /**
     * The view is built in code and has no XML id. The child fragment manager finds the container
     * by this generated id.
     */
    private int containerId = View.generateViewId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The id is read back before super.onCreate restores the child fragments. They were added
        // under the old id, so onCreateView must give the FrameLayout that same id for them to
        // reattach.
        if (savedInstanceState != null) {
            containerId = savedInstanceState.getInt(KEY_CONTAINER_ID, containerId);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTAINER_ID, containerId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(inflater.getContext());
        // Tabs are added unselected so that none fires before the listener exists. selectTab then
        // triggers onTabSelected for position 0, which shows the first page.
        for (String title : TITLES) tabs.addTab(tabs.newTab().setText(title), false);
        root.addView(tabs);
        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(containerId);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                show(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Only the feed tab (position 1) reacts to a reselect. Reselecting any other tab
                // does nothing.
                if (tab.getPosition() == 1) EndpointManager.getInstance().invoke("refresh_feed", null);
            }
        });
        tabs.selectTab(tabs.getTabAt(0));
        return root;
    }

    /**
     * Hides every child, then shows the one for this position or adds it if it does not exist yet.
     * For example, selecting 2 the first time adds "social_2". Going to 0 and back to 2 finds the
     * tag and shows the same instance, with its state intact.
     */
    private void show(int position) {
        String tag = "social_" + position;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment fragment : getChildFragmentManager().getFragments()) transaction.hide(fragment);
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            transaction.add(containerId, create(position), tag);
        } else {
            transaction.show(fragment);
        }
        // commit is asynchronous, so the hide, show and add steps take effect together on a later
        // frame.
        transaction.commit();
    }

    private static Fragment create(int position) {
        if (position == 0) return new MomentFragment();
        if (position == 1) return FeedFragment.newEmbeddedInstance();
        if (position == 2) return new FindFragment();
        return new ConnectFragment();
    }
}
