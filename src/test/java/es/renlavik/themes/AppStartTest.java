/*
 * Robolectric tests of the app's start. They cover what App.onCreate sets up (notification
 * channel, theme store, image loader, version bookkeeping), the ForegroundTracker count, and the
 * main screen's permission request and how it handles the result. They also cover the ad banner
 * with and without adFree. Some tests go through AppRun.start, which loads the feed from stubs.
 * App.adFree is static and outlives each test, so reset puts it back to false after every test.
 */
package es.renlavik.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import es.renlavik.themes.activities.SimpleImageActivity;

@RunWith(AppTestRunner.class)
public class AppStartTest {
    /**
     * Compared with the latest toast text; in the tests below it appears only for a storage
     * denial, or for an empty result under code 123.
     */
    private static final String NOT_ALLOWED = "Themes cannot be downloaded without the storage permission";

    @After
    public void reset() {
        App.adFree = false;
    }

    @Test
    public void startingTheAppSetsUpChannelDatabaseImageLoaderVersionAndTracker() {
        App app = (App) RuntimeEnvironment.getApplication();

        assertSame(app, App.getInstance());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.app_name), notifications.getNotificationChannel("my_channel_01").getName());
        assertNotNull(App.themeStore);
        assertTrue(ImageLoader.getInstance().isInited());
        SharedPreferences prefs = prefs();
        // After the start that created the app, versionCode reads 1 and both time stamps read 0.
        assertEquals(1, prefs.getInt("versionCode", -1));
        assertEquals(0, prefs.getLong("lastConfig", -1));
        assertEquals(0, prefs.getLong("lastIn", -1));

        // The tracker is a process-wide singleton, so its count may already include other
        // activities; the test therefore compares against a baseline rather than zero.
        int started = startedActivities();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(started + 1, startedActivities());
        assertTrue(ForegroundTracker.getInstance().isForeground());
        // setup took the activity through resume; pausing and stopping it brings the count back to
        // the baseline, so each stop balances its start.
        activity.pause().stop();
        assertEquals(started, startedActivities());
    }

    @Test
    public void versionBookkeepingIsResetOnlyWhenTheVersionChanges() {
        App app = (App) RuntimeEnvironment.getApplication();
        prefs().edit().putLong("lastConfig", 5).putLong("lastIn", 6).commit();
        // With versionCode unchanged, a second onCreate keeps lastConfig 5 and lastIn 6. After
        // versionCode is set to 0, onCreate stores 1 again and zeroes both.
        app.onCreate();
        assertEquals(5, prefs().getLong("lastConfig", -1));
        assertEquals(6, prefs().getLong("lastIn", -1));

        prefs().edit().putInt("versionCode", 0).commit();
        app.onCreate();
        assertEquals(1, prefs().getInt("versionCode", -1));
        assertEquals(0, prefs().getLong("lastConfig", -1));
        assertEquals(0, prefs().getLong("lastIn", -1));
    }

    @Test
    public void theMainScreenAsksForNotificationsAndOnlyAStorageDenialBlocksDownloads() throws Exception {
        SimpleImageActivity main = AppRun.start();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // 123 is the screen's request code, and the notification permission is the only one asked
        // for at start.
        assertEquals(123, request.requestCode);
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(request.requestedPermissions));

        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowToast.getTextOfLatestToast());

        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(NOT_ALLOWED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInterruptedRequestCountsAsDeniedAndOtherCodesAreIgnored() {
        SimpleImageActivity main = Robolectric.buildActivity(SimpleImageActivity.class).setup().get();

        // Code 7 is not the screen's, so its result is ignored. Code 123 with empty arrays, which
        // Android delivers for an interrupted request, is handled as a denial.
        main.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertNull(ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(123, new String[0], new int[0]);
        assertEquals(NOT_ALLOWED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aHeldPermissionIsNotAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SimpleImageActivity main = Robolectric.buildActivity(SimpleImageActivity.class).setup().get();
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void withConsentToAskTheStartGoesThroughTheConsentFormAndBannerAndAppOpenAdReachTheAdService() throws Exception {
        prefs().edit().putBoolean("SHOW_GDPR", true).commit();
        // Robolectric creates no providers; on a device the process lifecycle starts from this one
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        SimpleImageActivity main = AppRun.start();
        // Idling after the start lets the posted consent and ad callbacks run before the checks,
        // and the activity must not have finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());

        FrameLayout holder = main.findViewById(R.id.ad_holder);
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertTrue(holder.getChildAt(0) instanceof AdView);
        // The AppOpenManager log tag is checked for its onStart and fetchAd messages, which show
        // that the app-open ad path was taken.
        assertTrue(logs().contains("onStart"));
        assertTrue(logs().contains("fetchAd"));
    }

    @Test
    public void anAdFreeAppShowsNoBanner() {
        App.adFree = true;
        // Built without AppRun.start, so no feed is loaded; with adFree set, the holder stays GONE
        // and empty.
        SimpleImageActivity main = Robolectric.buildActivity(SimpleImageActivity.class).setup().get();
        FrameLayout holder = main.findViewById(R.id.ad_holder);
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(0, holder.getChildCount());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static int startedActivities() {
        // Reads the private counter by reflection, since ForegroundTracker exposes only
        // isForeground.
        return ReflectionHelpers.getField(ForegroundTracker.getInstance(), "started");
    }

    private static List<String> logs() {
        List<String> messages = new ArrayList<>();
        // Collects the messages Robolectric captured under the AppOpenManager tag, in the order
        // they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppOpenManager")) messages.add(item.msg);
        return messages;
    }
}
