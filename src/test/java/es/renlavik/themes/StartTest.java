/*
 * Tests the startup path: the splash loads the feed, the main list shows its themes, an older
 * cached feed is replaced, and a bad or missing feed falls back to the backup or ends in the stop
 * message. AppRun.start runs the launcher until the main screen. The third test rewrites the feed
 * files under stubs/feed in place and restores their original bytes in finally. That keeps later
 * tests reading the same feed.
 */
package es.renlavik.themes;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import es.renlavik.themes.activities.SimpleImageActivity;
import es.renlavik.themes.activities.SplashActivity;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void splashLoadsTheFeedAndTheMainScreenListsItsThemes() throws Exception {
        SimpleImageActivity main = AppRun.start();

        ListView list = main.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        // newest first, the default sort
        assertEquals(List.of("Ocean.Blue", "Forest.Green", "Night.Dark"), titles);
    }

    @Test
    public void aCachedCopyOfAnOlderFeedIsLoadedAgain() throws Exception {
        // Leaves a one-theme copy under the feed's file name in the app's files directory; after
        // start the list holds 3 entries, so the full feed was loaded instead of this copy.
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Themes-D.xml").toPath(),
                "<themes><theme><title>Night.Dark</title><date>1715600000</date></theme></themes>");

        AppRun.start();

        assertEquals(3, ThemeSettings.entries.size());
    }

    @Test
    public void aMalformedFeedFallsBackToTheBackupAndFeedsThatStayUnreadableEndInTheStopMessage() throws Exception {
        Path feed = Path.of("stubs/feed/app/logs/Themes-D.xml");
        Path backup = Path.of("stubs/feed/app/Themes.xml");
        // Both files are read before any change, so finally can restore them even when an
        // assertion fails.
        byte[] feedBytes = Files.readAllBytes(feed);
        byte[] backupBytes = Files.readAllBytes(backup);
        String stop = RuntimeEnvironment.getApplication().getString(R.string.unableToLoadContent);
        try {
            // Truncated XML: the start still ends with all 3 themes, which come from the backup
            // Themes.xml.
            Files.writeString(feed, "<themes><theme>");
            AppRun.start();
            assertEquals(3, ThemeSettings.entries.size());

            // missing: each load counts a failure, until the failures stop the loading
            Files.delete(feed);
            // Each splashMessage call is a new process, so only what the app keeps on storage
            // carries the failures from one load to the next. The cap of 7 loads makes an app that
            // never stops fail the assertion instead of looping forever.
            boolean stopped = false;
            for (int load = 0; load < 7 && !stopped; load++)
                stopped = stop.equals(splashMessage());
            assertEquals(true, stopped);

            // both feeds malformed: the retries between them end
            Files.writeString(feed, "<themes><theme>");
            // With both files malformed, a single load must already end in the stop message.
            Files.writeString(backup, "<themes><theme>");
            assertEquals(stop, splashMessage());
        } finally {
            Files.write(feed, feedBytes);
            Files.write(backup, backupBytes);
        }
    }

    /** Starts the splash in a new process and gives the error message it ends with. */
    private static String splashMessage() throws Exception {
        // A fresh process, so in-memory state from earlier loads does not shape this one.
        AppRun.freshProcess();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The status text is read only after the progress view is GONE, which marks the end of
        // loading; null keeps waitFor polling.
        return AppRun.waitFor(() -> splash.findViewById(R.id.splash_progress).getVisibility() == android.view.View.GONE
                ? splash.<TextView>findViewById(R.id.splash_status).getText().toString() : null);
    }
}
