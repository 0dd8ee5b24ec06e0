/*
 * Builds the text that explains why permissions are requested, using Android string resources. A
 * non-empty description from the caller takes precedence. Otherwise, the permission strings are
 * turned into display names by PermissionNameConvert, and each name gets a default sentence chosen
 * through a fixed permission-to-resource switch, with a generic sentence for anything unmapped.
 * Methods that need resources return an empty string when the Context is null.
 */
package com.chat.base.utils.permission;

import android.content.Context;
import android.text.TextUtils;

import com.chat.base.R;

import java.util.Collections;
import java.util.List;

public final class PermissionDescriptionConvert {

    private PermissionDescriptionConvert() {
    }

    public static String getPermissionDescription(Context context, List<String> permissions, String permissionDescription) {
        if (context == null) {
            return "";
        }
        // Only null or zero-length counts as empty here. A whitespace-only description passes this
        // check and comes back as an empty string after trim.
        if (!TextUtils.isEmpty(permissionDescription)) {
            return permissionDescription.trim();
        }
        List<String> permissionNames = PermissionNameConvert.permissionsToNames(context, permissions);
        // With no resolvable names, the generic sentence is used.
        if (permissionNames.isEmpty()) {
            return context.getString(R.string.permission_default_generic);
        }
        // One name, which may stand for several permissions, is described by the first permission
        // in the list that has a mapped resource, not by matching the name.
        if (permissionNames.size() == 1) {
            return defaultDescription(context, permissions);
        }
        // Several names give one line each: the name, the colon text from resources, then that
        // name's sentence. For names A and B the result is A, colon, sentence for A, a newline,
        // then the same for B.
        StringBuilder builder = new StringBuilder();
        for (String permissionName : permissionNames) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(permissionName)
                    .append(context.getString(R.string.common_permission_colon))
                    .append(defaultDescriptionForName(context, permissions, permissionName));
        }
        return builder.toString().trim();
    }

    public static String getPermissionDescriptionTitle(Context context, List<String> permissions) {
        if (context == null) {
            return "";
        }
        List<String> permissionNames = PermissionNameConvert.permissionsToNames(context, permissions);
        // Exactly one name gives that name plus a suffix resource; zero or several names share the
        // generic title.
        if (permissionNames.size() == 1) {
            String name = permissionNames.get(0);
            return name + context.getString(R.string.permission_description_suffix);
        }
        return context.getString(R.string.common_permission_description_title);
    }

    public static String permissionsToDescription(Context context, String permissionName, String permissionDescription) {
        // A non-empty description is returned trimmed. Otherwise the result is the generic
        // sentence, or an empty string without a Context.
        if (!TextUtils.isEmpty(permissionDescription)) {
            return permissionDescription.trim();
        }
        return context == null ? "" : context.getString(R.string.permission_default_generic);
    }

    /**
     * Scans in list order and returns the first mapped resource. If the list is null or none of
     * its permissions is mapped, it falls back to the generic sentence.
     */
    private static String defaultDescription(Context context, List<String> permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                int resId = descriptionResIdOf(permission);
                if (resId != 0) {
                    return context.getString(resId);
                }
            }
        }
        return context.getString(R.string.permission_default_generic);
    }

    private static String defaultDescriptionForName(Context context, List<String> permissions, String permissionName) {
        if (permissions != null) {
            for (String permission : permissions) {
                // Each permission is converted on its own and compared with the wanted name, so
                // building n lines costs n times the list size in conversions. The first
                // permission whose name matches decides the sentence, even if it is unmapped and a
                // later match is mapped.
                List<String> names = PermissionNameConvert.permissionsToNames(context, Collections.singletonList(permission));
                if (!names.isEmpty() && TextUtils.equals(names.get(0), permissionName)) {
                    int resId = descriptionResIdOf(permission);
                    return context.getString(resId == 0 ? R.string.permission_default_generic : resId);
                }
            }
        }
        return context.getString(R.string.permission_default_generic);
    }

    private static int descriptionResIdOf(String permission) {
        // Needed because a switch on a null String throws NullPointerException. 0 is the not-found
        // result, and Android never uses 0 as a resource id, so it cannot collide with a real
        // string.
        if (permission == null) {
            return 0;
        }
        // The switch compares full permission strings exactly and groups related permissions onto
        // one shared sentence, such as the seven storage and media permissions.
        switch (permission) {
            case "android.permission.CAMERA":
                return R.string.permission_default_camera;
            case "android.permission.RECORD_AUDIO":
                return R.string.permission_default_microphone;
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
            case "android.permission.READ_MEDIA_IMAGES":
            case "android.permission.READ_MEDIA_VIDEO":
            case "android.permission.READ_MEDIA_VISUAL_USER_SELECTED":
            case "android.permission.READ_MEDIA_AUDIO":
            case "android.permission.MANAGE_EXTERNAL_STORAGE":
                return R.string.permission_default_storage;
            case "android.permission.READ_PHONE_STATE":
            case "android.permission.CALL_PHONE":
            case "android.permission.READ_PHONE_NUMBERS":
                return R.string.permission_default_phone;
            case "android.permission.GET_ACCOUNTS":
            case "android.permission.READ_CONTACTS":
            case "android.permission.WRITE_CONTACTS":
                return R.string.permission_default_contacts;
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
            case "android.permission.ACCESS_BACKGROUND_LOCATION":
                return R.string.permission_default_location;
            case "android.permission.BODY_SENSORS":
            case "android.permission.BODY_SENSORS_BACKGROUND":
            case "android.permission.ACTIVITY_RECOGNITION":
                return R.string.permission_default_sensors;
            case "android.permission.SEND_SMS":
            case "android.permission.READ_SMS":
            case "android.permission.RECEIVE_SMS":
                return R.string.permission_default_sms;
            case "android.permission.READ_CALENDAR":
            case "android.permission.WRITE_CALENDAR":
                return R.string.permission_default_calendar;
            case "android.permission.POST_NOTIFICATIONS":
            case "android.permission.NOTIFICATION_SERVICE":
                return R.string.permission_default_notification;
            case "android.permission.BLUETOOTH_SCAN":
            case "android.permission.BLUETOOTH_CONNECT":
            case "android.permission.BLUETOOTH_ADVERTISE":
            case "android.permission.NEARBY_WIFI_DEVICES":
                return R.string.permission_default_nearby;
            case "android.permission.REQUEST_INSTALL_PACKAGES":
                return R.string.permission_default_install;
            case "android.permission.SYSTEM_ALERT_WINDOW":
                return R.string.permission_default_overlay;
            default:
                return 0;
        }
    }
}
