/*
 * Counts the activities that are started and not yet stopped, in one shared instance that receives
 * the app's activity lifecycle callbacks; isForeground reports whether that count is above zero.
 * The other callbacks do nothing.
 */
package es.renlavik.themes;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether one of the app's activities is on screen: started and not yet stopped.
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private static final ForegroundTracker instance = new ForegroundTracker();
    /**
     * Goes up on each start and down on each stop, so two started activities with one of them
     * stopped leave 1 and isForeground true.
     */
    private int started;

    public static ForegroundTracker getInstance() {
        return instance;
    }

    public boolean isForeground() {
        return started > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
