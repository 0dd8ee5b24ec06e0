/*
 * Asks for the runtime media-read permissions needed to pick images, videos or both, then runs the
 * caller's action once access exists. request builds the list with buildPermissions and hands it
 * to XXPermissions together with an explanatory interceptor. On API 34+ it treats the partial
 * "selected photos" grant as enough. A per-request handled flag lets the action run, or the denial
 * be reported, at most once even when both callbacks fire.
 */
package com.chat.base.glide;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.chat.base.R;
import com.chat.base.ui.Theme;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.base.utils.permission.PermissionInterceptor;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;

final class MediaPermissionHelper {
    private MediaPermissionHelper() {
    }

    static void request(Activity activity, ChooseMimeType mimeType, Runnable onGranted) {
        List<String> permissions = buildPermissions(mimeType);
        if (permissions.isEmpty()) {
            onGranted.run();
            return;
        }
        XXPermissions.with(activity)
                .permission(permissions)
                .interceptor(new PermissionInterceptor(activity.getString(R.string.media_pick_permission_desc)))
                .request(new OnPermissionCallback() {
                    // This flag is shared by onGranted and onDenied, so the action or the denial
                    // feedback happens only once per request.
                    private boolean handled;

                    @Override
                    public void onGranted(List<String> list, boolean allGranted) {
                        // On API 34+ a partial selection grant counts as success even when some
                        // requested permissions were refused.
                        if (allGranted || hasPartialVisualAccess(activity)) {
                            proceedOnce();
                        }
                    }

                    @Override
                    public void onDenied(List<String> list, boolean doNotAskAgain) {
                        // onDenied can still arrive after a partial selection grant; in that case
                        // the user is let through instead of being told access was denied.
                        if (hasPartialVisualAccess(activity)) {
                            proceedOnce();
                            return;
                        }
                        if (handled) return;
                        handled = true;
                        // After a permanent denial the system prompt no longer appears, so the
                        // user is shown a dialog leading to the app settings page instead of a
                        // toast.
                        if (doNotAskAgain) {
                            showSettingsGuide(activity);
                        } else {
                            WKToastUtils.getInstance().showToastNormal(activity.getString(R.string.media_permission_denied));
                        }
                    }

                    private void proceedOnce() {
                        if (handled) return;
                        handled = true;
                        onGranted.run();
                    }
                });
    }

    /**
     * Example: video gives READ_MEDIA_VIDEO, all gives both image and video, and any other type
     * gives READ_MEDIA_IMAGES; on API 34+ READ_MEDIA_VISUAL_USER_SELECTED is appended to each.
     */
    static List<String> buildPermissions(ChooseMimeType mimeType) {
        List<String> permissions = new ArrayList<>();
        if (mimeType != ChooseMimeType.video) {
            permissions.add("android.permission.READ_MEDIA_IMAGES");
        }
        if (mimeType == ChooseMimeType.all || mimeType == ChooseMimeType.video) {
            permissions.add("android.permission.READ_MEDIA_VIDEO");
        }
        if (Build.VERSION.SDK_INT >= 34) {
            permissions.add("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        }
        return permissions;
    }

    private static boolean hasPartialVisualAccess(Activity activity) {
        return Build.VERSION.SDK_INT >= 34
                && ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void showSettingsGuide(Activity activity) {
        WKDialogUtils.getInstance().showDialog(activity,
                activity.getString(R.string.authorization_request),
                activity.getString(R.string.media_permission_permanently_denied),
                false,
                activity.getString(R.string.cancel),
                activity.getString(R.string.to_set),
                0, Theme.colorAccount,
                index -> {
                    // Only index 1 opens the app's detail settings screen, addressed by its
                    // package URI.
                    if (index == 1) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                });
    }
}
