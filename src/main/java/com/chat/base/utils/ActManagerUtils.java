/*
 * Tracks live activities through the application's lifecycle callbacks in one shared list.
 * Creation appends an activity, each resume moves it to the end, and destruction drops it, so the
 * last entry that is not finishing is the most recently resumed one. All list access is
 * synchronized on the single instance. Nothing is tracked until register has run.
 */
package com.chat.base.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/** Keeps the app's open activities in the order they were created. */
public class ActManagerUtils implements Application.ActivityLifecycleCallbacks {
    private final List<Activity> activities = new ArrayList<>();
    private Application registered;

    private ActManagerUtils() {
    }

    /**
     * The holder class loads on the first getInstance call, which creates the single instance
     * lazily and exactly once under Java's class-initialisation rules.
     */
    private static class Holder {
        private static final ActManagerUtils INSTANCE = new ActManagerUtils();
    }

    public static ActManagerUtils getInstance() {
        return Holder.INSTANCE;
    }

    /** Starts tracking the application's activities; a second call for the same application does nothing. */
    public synchronized void register(Application application) {
        if (registered == application) return;
        // Switching to another application detaches from the old one, so its events stop feeding
        // the list.
        if (registered != null) registered.unregisterActivityLifecycleCallbacks(this);
        registered = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /** The newest activity that is not finishing, or null. */
    public synchronized Activity getCurrentActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) return activity;
        }
        return null;
    }

    @SafeVarargs
    public final synchronized void finishActivities(Class<? extends Activity>... classes) {
        // Iterates over a copy so that changes to the list while activities finish cannot disturb
        // the loop; an empty class list finishes nothing.
        for (Activity activity : new ArrayList<>(activities)) {
            for (Class<? extends Activity> c : classes) {
                if (c.isInstance(activity) && !activity.isFinishing()) activity.finish();
            }
        }
    }

    @Override
    public synchronized void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        // The check keeps an activity from being listed twice.
        if (!activities.contains(activity)) activities.add(activity);
    }

    @Override
    public synchronized void onActivityResumed(@NonNull Activity activity) {
        // The resumed activity becomes the current one.
        activities.remove(activity);
        // An activity created before register first enters the list here.
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(@NonNull Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
