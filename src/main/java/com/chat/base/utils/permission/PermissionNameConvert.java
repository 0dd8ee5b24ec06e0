/*
 * Maps Android permission strings to localized group names for display. Each permission is looked
 * up in a switch of groups such as storage, phone, location or nearby devices. Names already in
 * the list are skipped, so several permissions from one group give a single entry, in the order of
 * first appearance. Permissions not listed in the switch are left out. A null context or list
 * gives an empty list.
 */
package com.chat.base.utils.permission;

import android.content.Context;

import com.chat.base.R;

import java.util.ArrayList;
import java.util.List;

/** Permission names as the user knows them (camera, microphone, …), one per group, in request order. */
public final class PermissionNameConvert {
    private PermissionNameConvert() {
    }

    /**
     * Example: [WRITE_EXTERNAL_STORAGE, CAMERA, READ_EXTERNAL_STORAGE] gives the storage name and
     * then the camera name. The second storage entry adds nothing.
     */
    public static List<String> permissionsToNames(Context context, List<String> permissions) {
        List<String> names = new ArrayList<>();
        // An empty mutable list is returned in place of null, so callers can iterate without
        // checks.
        if (context == null || permissions == null) return names;
        for (String permission : permissions) {
            int resId = nameResIdOf(permission);
            // 0 is never a valid resource id, so it marks a permission the switch does not know,
            // and that permission is dropped.
            if (resId == 0) continue;
            String name = context.getString(resId);
            // The check compares the localized strings, not the ids, so two groups that translate
            // to the same text would also merge.
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }

    /**
     * A null permission gives 0 here, so the switch never runs on null.
     */
    private static int nameResIdOf(String permission) {
        if (permission == null) return 0;
        switch (permission) {
            case "android.permission.CAMERA":
                return R.string.permission_name_camera;
            case "android.permission.RECORD_AUDIO":
                return R.string.permission_name_microphone;
            // The storage group covers the older external storage permissions, the newer per-media
            // read permissions and full file management, so a request mixing them shows one
            // storage name.
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
            case "android.permission.READ_MEDIA_IMAGES":
            case "android.permission.READ_MEDIA_VIDEO":
            case "android.permission.READ_MEDIA_VISUAL_USER_SELECTED":
            case "android.permission.READ_MEDIA_AUDIO":
            case "android.permission.MANAGE_EXTERNAL_STORAGE":
                return R.string.permission_name_storage;
            case "android.permission.READ_PHONE_STATE":
            case "android.permission.CALL_PHONE":
            case "android.permission.READ_PHONE_NUMBERS":
                return R.string.permission_name_phone;
            case "android.permission.GET_ACCOUNTS":
            case "android.permission.READ_CONTACTS":
            case "android.permission.WRITE_CONTACTS":
                return R.string.permission_name_contacts;
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
            case "android.permission.ACCESS_BACKGROUND_LOCATION":
                return R.string.permission_name_location;
            case "android.permission.BODY_SENSORS":
            case "android.permission.BODY_SENSORS_BACKGROUND":
            case "android.permission.ACTIVITY_RECOGNITION":
                return R.string.permission_name_sensors;
            case "android.permission.SEND_SMS":
            case "android.permission.READ_SMS":
            case "android.permission.RECEIVE_SMS":
                return R.string.permission_name_sms;
            case "android.permission.READ_CALENDAR":
            case "android.permission.WRITE_CALENDAR":
                return R.string.permission_name_calendar;
            case "android.permission.POST_NOTIFICATIONS":
                return R.string.permission_name_notification;
            // Bluetooth and nearby-Wi-Fi permissions all show as a single nearby-devices name.
            case "android.permission.BLUETOOTH_SCAN":
            case "android.permission.BLUETOOTH_CONNECT":
            case "android.permission.BLUETOOTH_ADVERTISE":
            case "android.permission.NEARBY_WIFI_DEVICES":
                return R.string.permission_name_nearby;
            // Install and overlay are special access permissions, but they still get names here
            // like the runtime ones.
            case "android.permission.REQUEST_INSTALL_PACKAGES":
                return R.string.permission_name_install;
            case "android.permission.SYSTEM_ALERT_WINDOW":
                return R.string.permission_name_overlay;
            default:
                return 0;
        }
    }
}
