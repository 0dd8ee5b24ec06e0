package com.chat.uikit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.chat.base.endpoint.EndpointManager;
import com.chat.uikit.fragment.ChatFragment;
import com.chat.uikit.fragment.ContactsFragment;
import com.chat.uikit.fragment.MeFragment;
import com.chat.uikit.fragment.ShortDramaFragment;
import com.chat.uikit.fragment.ShortDramaVisibility;
import com.chat.uikit.fragment.SocialTabFragment;
import com.google.android.material.badge.BadgeDrawable;
import com.lorvevan.wukongim.entity.WKChannelType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen after sign-in: the tabs of the app above the bottom bar (ReferenceNavigationView). A group
 * voice notification opens it with the groupVoice* extras, which join that call.
 */
public class TabActivity extends AppCompatActivity {
    private ReferenceNavigationView bottomNavigation;
    private ChatFragment chatFragment;
    private ShortDramaFragment shortDramaFragment;
    private ShortDramaVisibility.Request shortDramaVisibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tab_main);
        bottomNavigation = findViewById(R.id.bottomNavigation);
        bottomNavigation.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        bottomNavigation.setSelectedItemId(R.id.i_chat);
        handleGroupVoice(getIntent());
        showShortDrama(getIntent());
        // Whether the short-drama entry may open is the server's answer for this app version and build.
        String build = "0";
        try {
            build = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode());
        } catch (Exception ignored) {
        }
        shortDramaVisibility = ShortDramaVisibility.fetch(com.chat.base.WKBaseApplication.getInstance().versionName,
                build, androidx.core.content.ContextCompat.getMainExecutor(this), () -> {
                    if (shortDramaFragment != null) shortDramaFragment.refreshConfiguration();
                });
    }

    @Override
    protected void onDestroy() {
        shortDramaVisibility.cancel();
        super.onDestroy();
    }

    /** A shared drama link ("rongyan_open_shortdrama_link") opens the short-drama tab. */
    private void showShortDrama(Intent intent) {
        if (intent != null && intent.getBooleanExtra("short_drama", false)) {
            intent.removeExtra("short_drama");
            bottomNavigation.setSelectedItemId(R.id.i_connect);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleGroupVoice(intent);
        showShortDrama(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WKUIKitApplication.getInstance().refreshUnread();
        updateChatBadge();
    }

    private void showTab(int id) {
        String tag = "tab_" + id;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) transaction.hide(fragment);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = createTab(id);
            transaction.add(R.id.tabContentLayout, fragment, tag);
        } else {
            transaction.show(fragment);
        }
        transaction.commitNow();
    }

    private Fragment createTab(int id) {
        if (id == R.id.i_chat) {
            chatFragment = new ChatFragment();
            chatFragment.setOnUnreadChanged(this::updateChatBadge);
            return chatFragment;
        }
        if (id == R.id.i_contacts) return new ContactsFragment();
        if (id == R.id.i_find) return new SocialTabFragment();
        // The centre tab (短剧) hosts the short-drama page.
        if (id == R.id.i_connect) return shortDramaFragment = new ShortDramaFragment();
        return new MeFragment();
    }

    private void updateChatBadge() {
        int unread = WKUIKitApplication.getInstance().getUnreadCount();
        BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.i_chat);
        badge.setNumber(unread);
        badge.setVisible(unread > 0);
        bottomNavigation.invalidate();
    }

    /** A tap on a group voice notification joins its room (the join handler checks it has not ended). */
    private void handleGroupVoice(Intent intent) {
        String roomName = intent == null ? null : intent.getStringExtra("groupVoiceRoomName");
        if (TextUtils.isEmpty(roomName)) return;
        JSONObject params = new JSONObject();
        try {
            params.put("roomName", roomName);
            params.put("channelId", intent.getStringExtra("groupVoiceChannelId"));
            params.put("channelName", intent.getStringExtra("groupVoiceChannelName"));
            params.put("channelType", intent.getByteExtra("groupVoiceChannelType", WKChannelType.GROUP));
            params.put("endTime", intent.getLongExtra("groupVoiceEndTime", 0));
        } catch (JSONException e) {
            return;
        }
        intent.removeExtra("groupVoiceRoomName");
        EndpointManager.getInstance().invoke("join_group_voice", params);
    }
}
