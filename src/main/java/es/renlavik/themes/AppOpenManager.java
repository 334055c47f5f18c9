/*
 * Manages one app-open ad for the application. It registers for activity callbacks and process
 * lifecycle events, and it calls fetchAd each time the process comes to the foreground.
 * showAdIfAvailable goes ahead only when no ad is showing, the held ad is under four hours old and
 * the OPEN_I preference is on; otherwise it fetches. The load callback, when invoked, stores the
 * ad and its load time. The show callbacks mark showingAd while the ad is on screen, and on
 * dismissal they clear the ad and fetch again. currentActivity follows the most recently started
 * or resumed activity.
 */
package es.renlavik.themes;

import hooks.AdHook;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Static, so it is shared by every instance; it is set true when the ad appears and false when
     * it is dismissed.
     */
    private static boolean showingAd = false;
    /**
     * Non-null means an ad is held; isAdAvailable also requires it to be less than four hours old
     * by loadTime.
     */
    private AppOpenAd loadedAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final App app;
    /**
     * Epoch milliseconds of the last successful load, 0 until one arrives.
     */
    private long loadTime = 0;
    private Activity currentActivity;
    // Constructor.
    public AppOpenManager(App app) {
        this.app = app;
        // From here on every activity start, resume and destroy updates currentActivity.
        this.app.registerActivityLifecycleCallbacks(this);
        // ProcessLifecycleOwner sends ON_START when the app as a whole comes to the foreground,
        // not per activity, so onStart runs once per foreground entry; addObserver must be called
        // on the main thread.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void fetchAd() {
        log("fetchAd");
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return;
        }


    try{
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        loadedAd = ad;
                        // wasLoadedWithin measures the ad's age against this timestamp.
                        loadTime = (new Date()).getTime();
                        log("onAppOpenAdLoaded ad.getAdUnitId:"+ad.getAdUnitId());
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        log("onAppOpenAdFailedToLoad loadAdError:"+loadAdError.toString());
                    }
                };

        AdRequest request = createAdRequest();
        AdHook.run();
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    public void showAdIfAvailable() {
        log("showAdIfAvailable");
        // If an ad is already showing, the else branch calls fetchAd, which returns at once
        // because the held ad is still available.
        if (!showingAd && isAdAvailable()) {
            log("Will show ad.");
            // A missing OPEN_I key counts as on; returning here neither shows nor fetches.
            if (!PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext()).getBoolean("OPEN_I", true)) {
                return;
            }

            try{
                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Set the reference to null so isAdAvailable() returns false.
                                log("onAdDismissedFullScreenContent");
                                // Clearing the ad before fetchAd matters: with a fresh ad still
                                // set, fetchAd would return early and no replacement would load.
                                loadedAd = null;
                                showingAd = false;

                                fetchAd();
                            }



                            // Neither loadedAd nor showingAd changes here, so a later call may try
                            // the same ad again.
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                log("onAdFailedToShowFullScreenContent:"+adError.toString());
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.

                                log("onAdShowedFullScreenContent:");
                                // Set only here, so isShowingAd reports true from the moment the
                                // ad is on screen until it is dismissed.
                                showingAd = true;
                            }
                        };

                // loadedAd was checked non-null by isAdAvailable just above on this same call.
                loadedAd.setFullScreenContentCallback(fullScreenContentCallback);
                AdHook.run();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }else {
            log("Can not show ad.");

            fetchAd();

        }
    }
    /**
     * Creates and returns ad request.
     */
    private AdRequest createAdRequest() {
        log("getAdRequest");
        return new AdRequest.Builder().build();
    }

    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean wasLoadedWithin(long numHours) {
        // Example: an ad loaded at time t and checked at t plus 3h59m gives a difference below 4 ×
        // 3,600,000 ms, so true; at t plus 4h it is false.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        log("wasLoadTimeLessThanNHoursAgo numHours:"+numHours);
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Utility method that checks if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        log("isAdAvailable:"+(loadedAd != null));
        // The log reports only whether an ad is held, not whether it has passed the four-hour
        // limit.
        return loadedAd != null && wasLoadedWithin(4);
    }

    public boolean isShowingAd() {
        log("isShowingAd:"+showingAd);
        return showingAd;
    }

    private void log(String msg){
        Log.d("AppOpenManager", msg);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        log("onStart");

        fetchAd();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override public void onActivityPaused(Activity activity) {
    }

    @Override public void onActivityStopped(Activity activity) {
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared when any activity is destroyed, even if a different activity is the current one.
        currentActivity = null;
    }
}
