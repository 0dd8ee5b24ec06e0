// Stand-in for the unserved XXPermissions library (com.hjq.permissions): only the members this project calls.
package com.hjq.permissions;

import android.app.Activity;

import java.util.List;

/** Sits around a permission request: it starts the system request and sees its end. */
public interface IPermissionInterceptor {
    /** Called before the system dialog; the interceptor must run request to ask the system. */
    default void launchPermissionRequest(Activity activity, List<String> permissions, Runnable request) {
        request.run();
    }

    /** Called once the system answered, before the callback gets the result. */
    default void finishPermissionRequest(Activity activity, List<String> permissions) {
    }
}
