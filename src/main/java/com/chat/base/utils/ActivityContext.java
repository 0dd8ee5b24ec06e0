/*
 * Walks a Context's chain of ContextWrapper base contexts to reach the Activity beneath it, and
 * reports whether that Activity is neither finishing nor destroyed.
 */
package com.chat.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class ActivityContext {
    private ActivityContext() {
    }

    public static Activity find(Context context) {
        // The identity-based visited set ends the walk if a base-context chain loops back on
        // itself, so a cyclic chain returns null instead of spinning forever.
        Set<Context> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Context current = context;
        while (current != null && visited.add(current)) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = current instanceof ContextWrapper
                    ? ((ContextWrapper) current).getBaseContext()
                    : null;
        }
        return null;
    }

    public static boolean isAlive(Context context) {
        Activity activity = find(context);
        if (activity == null) return false;
        if (activity.isFinishing()) return false;
        return !activity.isDestroyed();
    }
}
