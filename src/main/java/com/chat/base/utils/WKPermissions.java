/*
 * Runs runtime permission requests through XXPermissions and reports the outcome through
 * IPermissionResult. checkPermissions asks at once. checkPermissionsV2 skips everything when all
 * permissions are held, otherwise shows an explanation dialog first. Both reach the private
 * request, which attaches a PermissionInterceptor so desc shows as a banner while the system
 * dialog is up. When a denial is permanent, a second dialog offers the app's settings page.
 */
package com.chat.base.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.chat.base.R;
import com.chat.base.ui.Theme;
import com.chat.base.utils.permission.PermissionInterceptor;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.Arrays;
import java.util.List;

/** Asks for permissions and reports whether all were granted. */
public class WKPermissions {
    private WKPermissions() {
    }

    private static class Holder {
        private static final WKPermissions INSTANCE = new WKPermissions();
    }

    public static WKPermissions getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * onResult carries the final outcome. clickResult fires only from checkPermissionsV2's
     * explanation dialog.
     */
    public interface IPermissionResult {
        void onResult(boolean result);

        /** The user answered the explanation dialog: isCancel when refused. */
        void clickResult(boolean isCancel);
    }

    /** Asks at once, showing desc while the system dialog is up. */
    public void checkPermissions(IPermissionResult result, Activity activity, String desc, String... permissions) {
        request(result, activity, desc, permissions);
    }

    /**
     * Unless all are granted already, first explains with a dialog (title, content); the system is
     * asked only when the user agrees.
     */
    public void checkPermissionsV2(IPermissionResult result, Activity activity, String title, String content, String... permissions) {
        // One missing permission is enough to show the explanation. With an empty permissions
        // array, all stays true and onResult(true) fires straight away.
        boolean all = true;
        for (String p : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, p) != android.content.pm.PackageManager.PERMISSION_GRANTED) all = false;
        }
        if (all) {
            result.onResult(true);
            return;
        }
        WKDialogUtils.getInstance().showDialog(activity, title, content, false,
                activity.getString(R.string.cancel), activity.getString(R.string.sure), 0, Theme.colorAccount, index -> {
                    // Only index 1 leads to the system request. Any other answer reports isCancel
                    // true and then onResult(false).
                    result.clickResult(index != 1);
                    // content is passed on as the banner text, so the explanation shown in the
                    // dialog appears again during the system request.
                    if (index == 1) request(result, activity, content, permissions);
                    else result.onResult(false);
                });
    }

    private void request(IPermissionResult result, Activity activity, String desc, String[] permissions) {
        // Arrays.asList wraps the varargs array as the list XXPermissions expects.
        List<String> list = Arrays.asList(permissions);
        XXPermissions.with(activity).permission(list).interceptor(new PermissionInterceptor(desc))
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> granted, boolean all) {
                        // onResult(true) fires only when every requested permission was granted. A
                        // partial grant is reported through onDenied instead.
                        if (all) result.onResult(true);
                    }

                    @Override
                    public void onDenied(List<String> denied, boolean never) {
                        // onResult(false) is sent before the settings dialog, so the caller gets
                        // its result whatever the user picks there.
                        result.onResult(false);
                        if (never) {
                            // Asking again is blocked: only the app's settings page can grant it now.
                            WKDialogUtils.getInstance().showDialog(activity, activity.getString(R.string.authorization_request),
                                    desc, true, activity.getString(R.string.cancel), activity.getString(R.string.to_set),
                                    0, Theme.colorAccount, index -> {
                                        if (index == 1) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // The "package:" Uri makes the settings screen open on
                                            // this app's own details page.
                                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                            activity.startActivity(intent);
                                        }
                                    });
                        }
                    }
                });
    }
}
