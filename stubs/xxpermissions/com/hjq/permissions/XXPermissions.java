// Stand-in for the unserved XXPermissions library (com.hjq.permissions): only the members this project calls.
// The request is the platform's own: checkSelfPermission, then requestPermissions through a headless
// fragment of the activity, whose onRequestPermissionsResult hands the answer back.
package com.hjq.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class XXPermissions {
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private IPermissionInterceptor interceptor;

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... names) {
        Collections.addAll(permissions, names);
        return this;
    }

    public XXPermissions permission(List<String> names) {
        permissions.addAll(names);
        return this;
    }

    public XXPermissions interceptor(IPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            // Every permission goes through checkSelfPermission and a runtime request here, while
            // XXPermissions sends special permissions such as SYSTEM_ALERT_WINDOW or
            // MANAGE_EXTERNAL_STORAGE to their system settings pages instead.
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (missing.isEmpty()) {
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        IPermissionInterceptor in = interceptor != null ? interceptor : new IPermissionInterceptor() {
        };
        in.launchPermissionRequest(activity, new ArrayList<>(permissions), () -> {
            // Without a FragmentActivity, or once its state is saved, this stub asks the system
            // nothing and reports the current grant state as the result, while XXPermissions can
            // request from any Activity.
            if (!(activity instanceof FragmentActivity) || ((FragmentActivity) activity).getSupportFragmentManager().isStateSaved()) {
                in.finishPermissionRequest(activity, permissions);
                deliver(callback);
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.missing = missing.toArray(new String[0]);
            fragment.done = () -> {
                in.finishPermissionRequest(activity, permissions);
                deliver(callback);
            };
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, "xxpermissions").commitAllowingStateLoss();
        });
    }

    private void deliver(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED ? granted : denied).add(p);
        }
        if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
        if (!denied.isEmpty()) {
            boolean never = false;
            for (String p : denied) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) never = true;
            }
            callback.onDenied(denied, never);
        }
    }

    /** Asks the system once and removes itself when the answer comes. */
    public static final class RequestFragment extends Fragment {
        private String[] missing;
        private Runnable done;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (missing == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(missing, 1025);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (done != null) done.run();
            done = null;
        }
    }
}
