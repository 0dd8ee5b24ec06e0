/*
 * Implements the XXPermissions interceptor so a popup describing the permissions sits at the top
 * of the screen while the system request runs. The popup stored in the field connects the two
 * callbacks: launchPermissionRequest creates it and finishPermissionRequest dismisses it. Each
 * request in WKPermissions gets its own instance.
 */
package com.chat.base.utils.permission;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.chat.base.databinding.PermissionDescriptionPopupBinding;
import com.hjq.permissions.IPermissionInterceptor;

import java.util.List;

/** While the system asks for permissions, a banner at the top of the screen says what they are for. */
public class PermissionInterceptor implements IPermissionInterceptor {
    private final String description;
    /**
     * Set in launchPermissionRequest and cleared in finishPermissionRequest, so one instance
     * should serve one request at a time.
     */
    private PopupWindow popup;

    public PermissionInterceptor(String description) {
        this.description = description;
    }

    @Override
    public void launchPermissionRequest(Activity activity, List<String> permissions, Runnable request) {
        // A PopupWindow needs an attached window token, so for a finishing or not yet attached
        // activity the banner is skipped and the request still goes ahead.
        if (!activity.isFinishing() && activity.getWindow().getDecorView().getWindowToken() != null) {
            PermissionDescriptionPopupBinding binding = PermissionDescriptionPopupBinding.inflate(activity.getLayoutInflater());
            binding.tvPermissionDescriptionTitle.setText(PermissionDescriptionConvert.getPermissionDescriptionTitle(activity, permissions));
            binding.tvPermissionDescriptionMessage.setText(PermissionDescriptionConvert.getPermissionDescription(activity, permissions, description));
            popup = new PopupWindow(binding.getRoot(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        }
        // The system request runs whether or not the banner could be shown.
        request.run();
    }

    @Override
    public void finishPermissionRequest(Activity activity, List<String> permissions) {
        // Also handles the case where no popup was shown, because popup is then null.
        if (popup != null && popup.isShowing()) popup.dismiss();
        popup = null;
    }
}
