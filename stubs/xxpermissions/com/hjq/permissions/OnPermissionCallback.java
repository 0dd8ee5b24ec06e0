// Stand-in for the unserved XXPermissions library (com.hjq.permissions): only the members this project calls.
package com.hjq.permissions;

import java.util.List;

/** Result of a permission request: the granted ones (all = every asked permission), then the denied ones. */
public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);

    void onDenied(List<String> permissions, boolean never);
}
