/*
 * Hosts six collection tabs, one CollectionFragment per category, in a ViewPager2 whose tab titles
 * come from a string array. The search box passes its text to every tab's loadData, both on the
 * search key and on focus loss. A collection_delete_finish endpoint removes a deleted item from
 * all tabs through delItem. The fragments list is built once in initView and serves both the pager
 * adapter and these broadcasts, so its order must match the title array.
 */
package com.chat.uikit.user.collection;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointHandler;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.ui.Theme;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActMyCollectionsLayoutBinding;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionsActivity extends WKBaseActivity<ActMyCollectionsLayoutBinding> {

    List<CollectionFragment> fragments;
    private FragmentStateAdapter adapter;

    String[] tabTitles;

    @Override
    protected ActMyCollectionsLayoutBinding getViewBinding() {
        return ActMyCollectionsLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView textView) {
        textView.setText(R.string.my_collections_title);
    }

    @Override
    protected void initView() {
        tabTitles = getResources().getStringArray(R.array.collection_tabs);
        fragments = new ArrayList<>(6);
        // Tab order: position i shows types[i] under tabTitles[i], so the title array needs at
        // least six entries in this same order.
        final int[] types = new int[]{
                CollectionFragment.TYPE_TEXT,
                CollectionFragment.TYPE_NOTE,
                CollectionFragment.TYPE_IMG,
                CollectionFragment.TYPE_VIDEO,
                CollectionFragment.TYPE_AUDIO,
                CollectionFragment.TYPE_FILE
        };

        for (int i = 0; i < types.length; i++) {
            // FragmentStateAdapter tags its fragments "f" plus the item id, which by default is
            // the position. After recreation the restored instances are reused, so the list holds
            // the fragments actually on screen and not detached copies.
            Fragment f = getSupportFragmentManager().findFragmentByTag("f" + i);
            CollectionFragment cf;
            if (f instanceof CollectionFragment) {
                cf = (CollectionFragment) f;
            } else {
                cf = CollectionFragment.newInstance(types[i]);
            }
            // A reused fragment keeps its saved type. For a new one this call changes nothing,
            // because the constructor already stored the type.
            cf.ensureTypeIfMissing(types[i]);
            fragments.add(cf);
        }

        adapter = new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                return fragments.size();
            }

            @Override
            public Fragment createFragment(int position) {
                return fragments.get(position);
            }
        };

        wkVBinding.viewpager.setAdapter(adapter);
        new TabLayoutMediator(wkVBinding.tabLayout, wkVBinding.viewpager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(tabTitles[position]);
            }
        }).attach();

        // Swiping between pages is off, so tabs change only by tapping a tab.
        wkVBinding.viewpager.setUserInputEnabled(false);

        Theme.setColorFilter(this, wkVBinding.searchIv, R.color.color999);
        Theme.setPressedBackground(wkVBinding.searchIv);
    }

    @Override
    protected void initListener() {
        wkVBinding.searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key and focus loss often fire together; loadData skips a keyword a
                // tab already holds, so each tab sends one request.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAllKeyWords(wkVBinding.searchEt.getText().toString());
                    return true;
                }
                return false;
            }
        });

        wkVBinding.searchEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchAllKeyWords(wkVBinding.searchEt.getText().toString());
                }
            }
        });

        EndpointManager.getInstance().setMethod("collection_delete_finish", new EndpointHandler() {
            @Override
            public Object invoke(Object object) {
                if (object != null) {
                    // The object is expected to be a CollectionEntity, and each tab removes it if
                    // present.
                    CollectionEntity entity = (CollectionEntity) object;
                    for (int i = 0; i < fragments.size(); i++) {
                        fragments.get(i).delItem(entity);
                    }
                }
                return null;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EndpointManager.getInstance().remove("collection_delete_finish");
    }

    /**
     * Text is passed through as typed, so clearing the box reloads each tab with "" as the
     * keyword, unless "" is already that tab's keyword.
     */
    private void searchAllKeyWords(String keyWords) {
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                fragments.get(i).loadData(keyWords, "1");
            }
        }
    }
}
