package es.renlavik.themes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.Supplier;

import es.renlavik.themes.activities.SimpleImageActivity;
import es.renlavik.themes.activities.SplashActivity;
import es.renlavik.themes.stubs.FeedServer;

/**
 * Runs the app in Robolectric as a user starts it: the feed replacement serves stubs/feed, the
 * launcher activity loads the feed and opens the main screen.
 */
public final class AppRun {
    /** The feed replacement, serving stubs/feed (started by AppTestRunner before any test). */
    public static FeedServer server() throws IOException {
        return FeedServer.forApp(new File("stubs/feed"));
    }

    /** Starts SplashActivity and returns the main screen it opens, once its list shows rows. */
    public static SimpleImageActivity start() throws Exception {
        // Called for its effect only; the returned server is not needed here.
        server();
        // Must run before the splash starts, or it would reuse the feed an earlier test loaded.
        freshProcess();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The feed loads on a background thread, and the splash starts the main screen only after
        // it ends.
        Intent next = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
        SimpleImageActivity main = Robolectric.buildActivity(SimpleImageActivity.class, next).setup().get();
        // A device with a network hands its sticky connectivity broadcast to each new receiver.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> {
            ListView list = main.findViewById(R.id.list);
            // Rows exist only once the list has laid out its data; an adapter alone is not enough.
            return list != null && list.getAdapter() != null && list.getChildCount() > 0 ? list : null;
        });
        return main;
    }

    /**
     * What a new process starts with: no feed loaded, and no receivers or snackbars left by
     * earlier tests' screens in the one-per-process managers.
     */
    public static void freshProcess() throws Exception {
        // Null entries and a zero update time make the feed count as never loaded.
        ThemeSettings.entries = null;
        ThemeSettings.getInstance().setLastUpdate(0);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Clearing the singleton makes the next getInstance build a new manager. These field names
        // are library internals, and a renamed field throws NoSuchFieldException.
        broadcasts.set(null, null);
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }

    /** Runs the main looper until value gives non-null, for at most 20 seconds. */
    public static <T> T waitFor(Supplier<T> value) {
        // Each pass runs the main looper, then sleeps 50 ms so background threads can progress:
        // about 400 passes in all.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    static View root(android.app.Activity activity) {
        // The decor view also holds views outside the content view, such as snackbars.
        return activity.getWindow().getDecorView();
    }
}
