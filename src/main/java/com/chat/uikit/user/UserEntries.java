/*
 * Registers the user screens with EndpointManager so other modules can find them by key. Each "me"
 * page row is a factory under the "personal_center" category, built when asked. The row opens its
 * screen from whatever context the caller passes. The change-phone handler rewrites a given
 * settings row in place to show the masked bound phone.
 */
package com.chat.uikit.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.PersonalInfoMenu;
import com.chat.base.endpoint.entity.SettingItemMenu;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.utils.WKCommonUtils;
import com.chat.uikit.R;
import com.chat.uikit.setting.SettingActivity;
import com.chat.uikit.user.collection.MyCollectionsActivity;
import com.chat.uikit.user.security.MySecuritySettingActivity;

/**
 * The user screens' entries: rows of the "me" page (category "personal_center"), and the change-phone row of
 * the security settings, which shows the bound phone.
 */
public final class UserEntries {
    private UserEntries() {
    }

    public static void register(Context appContext) {
        EndpointManager endpoints = EndpointManager.getInstance();
        // The five rows get sort values from 990 down to 950 in steps of 10, one per key.
        row(appContext, "personal_center_security", 990, R.drawable.ic_me_security, R.string.setting_security, MySecuritySettingActivity.class);
        row(appContext, "personal_center_collection", 980, R.drawable.ic_me_collection, R.string.my_collections_title, MyCollectionsActivity.class);
        row(appContext, "personal_center_invite", 970, R.drawable.ic_me_invite, R.string.invite_friends, VercodeActivity.class);
        row(appContext, "personal_center_help", 960, R.drawable.ic_me_help, R.string.help_center, HelpCenterActivity.class);
        row(appContext, "personal_center_setting", 950, R.drawable.ic_me_setting, R.string.setting, SettingActivity.class);
        // The handler acts only on a SettingItemMenu whose view is a ViewGroup, and it returns
        // null whether or not it did anything.
        endpoints.setMethod("change_phone_view_handle", object -> {
            if (object instanceof SettingItemMenu && ((SettingItemMenu) object).view instanceof ViewGroup) {
                UserInfoEntity userInfo = WKConfig.getInstance().getUserInfo();
                ViewGroup row = (ViewGroup) ((SettingItemMenu) object).view;
                // The row is emptied first so that calling the handler again replaces the phone
                // text instead of adding a second one; with no phone on record it stays empty.
                row.removeAllViews();
                if (userInfo != null && !TextUtils.isEmpty(userInfo.phone)) {
                    TextView phoneTv = new TextView(row.getContext());
                    // The phone shown is the one WKCommonUtils.hidePhoneNum returns for the stored
                    // number, not the raw number.
                    phoneTv.setText(WKCommonUtils.hidePhoneNum(userInfo.phone));
                    row.addView(phoneTv);
                }
            }
            return null;
        });
    }

    /** A row of the "me" page; it opens the screen from the page's activity, or else from the application. */
    private static void row(Context appContext, String key, int sort, int icon, int text, Class<? extends Activity> screen) {
        // Each row is registered under its own key in the "personal_center" category with its sort
        // value. The lambda runs on each request, so the label is read from resources at that
        // time.
        EndpointManager.getInstance().setMethod(key, "personal_center", sort, object -> {
            // The object passed by the caller is used as the context only when it is an Activity;
            // anything else, including null, falls back to the application context.
            Context context = object instanceof Activity ? (Context) object : appContext;
            return new PersonalInfoMenu(icon, context.getString(text), "", () -> {
                Intent intent = new Intent(context, screen);
                // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK
                // on Android, so the flag is added only in that case.
                if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            });
        });
    }
}
