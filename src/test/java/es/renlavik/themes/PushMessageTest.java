/*
 * Hands RemoteMessage bundles straight to MyGcmListenerService and checks what each kind of push
 * does. Theme pushes drop the loaded feed and post notice 9001, and update pushes post notice 1 or
 * 2 with a link. LOAD resets the settings and rebuilds the main screen, TEST changes nothing, and
 * a new token starts RegistrationIntentService. setUp clears process state before each test, and
 * tearDown clears the static adFree flag and feed entries.
 */
package es.renlavik.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;


import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import es.renlavik.themes.activities.SimpleImageActivity;
import es.renlavik.themes.gcm.MyGcmListenerService;
import es.renlavik.themes.gcm.RegistrationIntentService;

@RunWith(AppTestRunner.class)
public class PushMessageTest {

    private Context app;
    private SharedPreferences prefs;
    private NotificationManager notifications;
    private MyGcmListenerService service;

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.setupService(MyGcmListenerService.class);
    }

    @After
    public void tearDown() {
        App.adFree = false;
        ThemeSettings.entries = null;
    }

    @Test
    public void themesPushWhileTheListShowsDropsTheCacheNotifiesAndOffersARefresh() throws Exception {
        SimpleImageActivity main = AppRun.start();
        // the in-app notice is for ad-free users (the billing stand-in answers unpaid)
        App.adFree = true;
        // "n" and "u" are the counts of new and updated themes, and "m" names them as N:...;U:....
        // Counts of 1 and 1 give the text "1 new theme 1 updated theme" and a big text with one
        // name under each heading.
        service.onMessageReceived(push("m", "N:Blue;U:Red", "n", "1", "u", "1"));

        assertNull(ThemeSettings.entries);
        // The cached feed file goes along with the in-memory entries, so the next load cannot
        // reuse either.
        assertFalse(new File(main.getFilesDir(), "Themes-D.xml").exists());
        Notification notice = shadowOf(notifications).getNotification(9001);
        assertEquals("1 new theme 1 updated theme", text(notice));
        assertEquals("1 new theme:\nBlue\n1 updated theme:\nRed", notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        TextView text = AppRun.waitFor(() -> AppRun.root(main).findViewById(R.id.snackbar_text));
        assertEquals("1 new theme\n1 updated theme", text.getText().toString());
        TextView refresh = AppRun.root(main).findViewById(R.id.snackbar_action);
        assertEquals(main.getString(R.string.Refresh), refresh.getText().toString());
        refresh.performClick();
        // the feed is loaded again and the screen rebuilt with it
        assertEquals(3, AppRun.waitFor(() -> main.isDestroyed() ? ThemeSettings.entries : null).size());
    }

    @Test
    public void updatePushesNotifyOnlyOfNewerVersions() {
        // With "n" at 1 nothing is posted, but 2 posts notice 1, so only a version above the
        // running app's (1 here) is announced.
        service.onMessageReceived(push("m", "UPDATE", "n", "1"));
        assertNull(shadowOf(notifications).getNotification(1));

        service.onMessageReceived(push("m", "UPDATE", "n", "2"));
        Notification update = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.AppUpdate), text(update));
        assertEquals("https://play.google.com/store/apps/details?id=es.renlavik.themes", target(update));

        // In this form the version is the UPDATE key's value, and an optional msg and url replace
        // the default text and store link.
        service.onMessageReceived(push("UPDATE", "3", "msg", "Version 3 is out", "url", "https://themehost.example/v3"));
        update = shadowOf(notifications).getNotification(1);
        assertEquals("Version 3 is out", text(update));
        assertEquals("https://themehost.example/v3", target(update));

        // the chat app is not installed (version 0)
        service.onMessageReceived(push("PLUSUPDATE", "5"));
        // PLUSUPDATE uses its own notification id 2 and the other app's store page; the pushed 5
        // is above the 0 reported for the missing app.
        Notification plus = shadowOf(notifications).getNotification(2);
        assertEquals(app.getString(R.string.PlusUpdate), text(plus));
        assertEquals("https://play.google.com/store/apps/details?id=org.telegram.plus", target(plus));
    }

    @Test
    public void repeatedOrMutedThemePushesPostNoNotice() {
        // With "u" at 0 only the new-theme part remains, which gives the single-line text "1 new
        // theme: Blue".
        service.onMessageReceived(push("m", "N:Blue;", "n", "1", "u", "0"));
        assertEquals("1 new theme: Blue", text(shadowOf(notifications).getNotification(9001)));

        notifications.cancelAll();
        // With entries loaded, repeating the same name posts nothing and leaves entries in place.
        ThemeSettings.entries = new ArrayList<>();
        service.onMessageReceived(push("m", "N:Blue;", "n", "1", "u", "0"));
        assertNull(shadowOf(notifications).getNotification(9001));
        assertNotNull(ThemeSettings.entries);

        // With disableNotify on, a push naming a new theme still drops the entries but posts no
        // notice.
        prefs.edit().putBoolean("disableNotify", true).commit();
        service.onMessageReceived(push("m", "N:Green;", "n", "1", "u", "0"));
        assertNull(ThemeSettings.entries);
        assertNull(shadowOf(notifications).getNotification(9001));
    }

    @Test
    public void loadPushResetsTheSettingsAndRebuildsTheScreenTestPushDoesNothing() throws Exception {
        SimpleImageActivity main = AppRun.start();
        // Non-zero values make LOAD's reset visible; the TEST pushes, in both forms, must leave
        // them, the screen and the notifications untouched.
        prefs.edit().putLong("lastConfig", 5).putLong("lastIn", 5).commit();

        service.onMessageReceived(push("TEST", "1"));
        service.onMessageReceived(push("m", "TEST"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, prefs.getLong("lastConfig", 0));
        assertFalse(main.isDestroyed());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // LOAD zeroes both values at once, but the main screen is destroyed later, hence the wait.
        service.onMessageReceived(push("LOAD", "1"));
        assertEquals(0, prefs.getLong("lastConfig", -1));
        assertEquals(0, prefs.getLong("lastIn", -1));
        AppRun.waitFor(() -> main.isDestroyed() ? true : null);
    }

    @Test
    public void newTokenStartsTheRegistrationWhichSubscribesTheTopics() {
        service.onNewToken("token-2");
        // onNewToken starts the registration service with the token in its "token" extra. The test
        // then runs that service and waits for it to set regId_subscribed in UserDetails.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        assertEquals("token-2", start.getStringExtra("token"));

        Robolectric.buildService(RegistrationIntentService.class, start).create().startCommand(0, 1);
        SharedPreferences user = app.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        AppRun.waitFor(() -> user.getBoolean("regId_subscribed", false) ? true : null);
    }

    @Test
    public void registrationStartedWithOtherExtrasRegistersTheFetchedToken() {
        // The intent has no "token" extra, so the service must obtain a token itself before it
        // subscribes.
        Intent start = new Intent(app, RegistrationIntentService.class).putExtra("source", "settings");
        Robolectric.buildService(RegistrationIntentService.class, start).create().startCommand(0, 1);
        SharedPreferences user = app.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        AppRun.waitFor(() -> user.getBoolean("regId_subscribed", false) ? true : null);
    }

    private static RemoteMessage push(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/themes");
        // The pairs become string extras next to the "from" topic, and an odd count throws on the
        // last key.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    private static String text(Notification notice) {
        return notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String target(Notification notice) {
        // Reads the notice's content intent back through its shadow to get the URL it opens.
        return shadowOf(notice.contentIntent).getSavedIntent().getDataString();
    }
}
