/*
 * Tests ThemeDownloader and DownloaderAsync against the files under stubs/feed/app/themes, in the
 * paths the app's signature check leaves open. A refused task is cancelled and deletes what it
 * fetched. So the tests call doInBackground and onPostExecute directly, and finish copies the
 * served file where the download writes it in between. Apply tests install a chat app package with
 * its content provider and route MediaStore inserts to files. setUp starts the app and gives the
 * device an id; tearDown clears the provider and the download table, and setUp also calls it
 * first.
 */
package es.renlavik.themes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import chatstub.ChatThemeProvider;
import es.renlavik.themes.activities.SimpleImageActivity;
import es.renlavik.themes.stubs.FeedServer;

@RunWith(AppTestRunner.class)
public class ThemeDownloaderTest {

    /**
     * The served files; sizes and bytes seen by the app are compared with them.
     */
    private static final File SERVED = new File("stubs/feed/app/themes");
    /**
     * The main screen, started anew for each test.
     */
    private SimpleImageActivity main;
    private File themes;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        main = AppRun.start();
        // Mounted so that the themes directory on external storage is usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        themes = new File(ThemeDownloader.getThemesDirectory(main));
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // a device id, as every device has (the stats carry it)
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Also run here, so rows left by an earlier class or an aborted run do not count in this
        // test.
        tearDown();
    }

    @After
    public void tearDown() {
        ChatThemeProvider.reset();
        // the database outlives a test
        App.themeStore.getWritableDatabase().delete("tbl_downloaded", null, null);
    }

    @Test
    public void rowDownloadAndApplyAreRefusedByTheSignatureCheck() throws Exception {
        // Ocean.Blue, the newest theme, heads the list; the package has no signature yet
        yesInDialogOf(R.id.download_btn);
        // The first row is Ocean.Blue. With no signature on the package, confirming the download
        // only gives the cancelled toast.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.cancelled)));

        giveSignature();
        // With a signature the check runs and refuses, giving FATAL ERROR followed by the
        // bad-response text.
        yesInDialogOf(R.id.apply_btn);
        assertTrue(ShadowToast.showedToast("FATAL ERROR\n" + main.getString(R.string.badServerResponse)));

        // no progress dialog, no file, no record
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(0, themes.list().length);
        assertEquals(0, DownloadedTheme.count());
    }

    @Test
    public void behindTheCheckADownloadedThemeIsRecordedCountedReportedAndAnnounced() throws Exception {
        giveSignature();
        FeedServer server = AppRun.server();
        int posts = server.posts().size();
        ThemeDownloader task = new ThemeDownloader(main, "Night.Dark.xml", false, false);
        // the refused task is cancelled: it fetches the whole file but keeps no copy of it
        assertEquals(new File(SERVED, "Night.Dark.xml").length(), (long) task.doInBackground(url("Night.Dark.xml")));
        // doInBackground returns the byte count it read, equal to the served file's length, while
        // the cancelled task keeps no file.
        assertFalse(new File(themes, "Night.Dark.xml").exists());

        finish(task, "Night.Dark.xml");

        assertTrue(DownloadedTheme.isDownloaded("Night.Dark"));
        // Each recorded download adds one to a counter stored under the theme's name.
        assertEquals(1, prefs.getInt("Night.Dark", 0));
        // skip(posts) ignores posts made before this task, and waitFor polls until the stats post
        // to logcounter.php arrives. Its referer is theme name and device id, as in
        // Night.Dark:a1b2c3.
        FeedServer.Post stats = AppRun.waitFor(() -> server.posts().stream().skip(posts)
                .filter(post -> post.path.equals("/app/logs/logcounter.php")).findFirst().orElse(null));
        assertTrue(stats.param("json"), stats.param("json").contains("\"theme\":\"Night.Dark.xml\""));
        assertEquals("Night.Dark:a1b2c3", stats.referer);
        // The snackbar names the part after the last dot: Night.Dark gives Dark.
        assertEquals(main.getString(R.string.themeDownloaded, "Dark"), snackbar());
    }

    @Test
    public void behindTheCheckAThemeWithAWallpaperFetchesItNext() throws Exception {
        giveSignature();
        ThemeDownloader task = new ThemeDownloader(main, "Ocean.Blue.xml", false, false);
        int toasts = ShadowToast.shownToastCount();
        finish(task, "Ocean.Blue.xml");

        // the wallpaper's download is started, and refused by its own check; the theme is recorded
        assertEquals("Ocean.Blue_wallpaper.jpg", ThemeDownloader.themeName);
        assertEquals(1, ThemeDownloader.mode);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("FATAL ERROR"));
        assertTrue(DownloadedTheme.isDownloaded("Ocean.Blue"));

        // The chained task is replayed by hand with the same name and mode 1.
        finish(new ThemeDownloader(main, ThemeDownloader.themeName, 1, false, false), "Ocean.Blue_wallpaper.jpg");
        assertTrue(new File(themes, "Ocean.Blue_wallpaper.jpg").exists());
        assertEquals(main.getString(R.string.themeDownloaded, "Blue"), snackbar());
        // a wallpaper is no theme of its own
        assertEquals(1, prefs.getInt("Ocean.Blue", 0));
        assertEquals(1, DownloadedTheme.count());
    }

    @Test
    public void theOlderDownloaderChainsTheWallpaperTaskWhoseCheckRefusesItWithoutACrash() throws Exception {
        giveSignature();
        DownloaderAsync task = new DownloaderAsync(main, "Ocean.Blue.xml", false);
        // the finished theme clears the shared dialog, then starts its wallpaper's task
        task.onPostExecute(task.doInBackground(url("Ocean.Blue.xml")));
        // dstatus 1 shows the wallpaper task was chained; its refusal toast starts with ERROR:
        // rather than ThemeDownloader's FATAL ERROR line.
        assertEquals(1, DownloaderAsync.dstatus);
        assertTrue(ShadowToast.showedToast("ERROR: " + main.getString(R.string.badServerResponse)));
    }

    @Test
    public void behindTheCheckDownloadAndApplyHandsThemeAndWallpaperToTheChatApp() throws Exception {
        giveSignature();
        installChatApp();
        // Two inserts in order: the theme first, then the wallpaper.
        mediaStoreSaves("Ocean.Blue.xml", "Ocean.Blue_wallpaper.jpg");
        finish(new ThemeDownloader(main, "Ocean.Blue.xml", true, false), "Ocean.Blue.xml");
        // Both tasks run with apply on; the provider records what the chat app received.
        finish(new ThemeDownloader(main, ThemeDownloader.themeName, 1, true, false), "Ocean.Blue_wallpaper.jpg");

        // Polls until the provider has a path, then the applied bytes must equal the served theme.
        AppRun.waitFor(() -> ChatThemeProvider.appliedPath);
        assertArrayEquals(Files.readAllBytes(new File(SERVED, "Ocean.Blue.xml").toPath()), ChatThemeProvider.appliedTheme);
        assertEquals(main.getString(R.string.themeApplied, "Ocean.Blue"), snackbar());
        assertTrue(DownloadedTheme.isDownloaded("Ocean.Blue"));
        // A successful apply stores no applyError.
        assertFalse(prefs.contains("applyError"));
    }

    @Test
    public void rowApplyOfALocalFileNeedsNoDownload() throws Exception {
        installChatApp();
        mediaStoreSaves("Ocean.Blue.xml");
        // A local copy in the themes directory; its file time is the copy's, which is later than
        // the feed date.
        Files.copy(new File(SERVED, "Ocean.Blue.xml").toPath(), new File(themes, "Ocean.Blue.xml").toPath());

        // the first row's Apply: Ocean.Blue, whose copy here is newer than the feed's date
        main.findViewById(R.id.list).findViewById(R.id.apply_btn).performClick();
        // The row's Apply finds the local file and asks first, naming the theme.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.themeExists, "Ocean.Blue"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button applies the local file; no progress dialog appears because nothing is
        // downloaded.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        AppRun.waitFor(() -> ChatThemeProvider.appliedPath);
        assertArrayEquals(Files.readAllBytes(new File(SERVED, "Ocean.Blue.xml").toPath()), ChatThemeProvider.appliedTheme);
        assertEquals(main.getString(R.string.themeApplied, "Ocean.Blue"), snackbar());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void applyWithoutTheChatAppOffersItsStorePage() throws Exception {
        Files.copy(new File(SERVED, "Night.Dark.xml").toPath(), new File(themes, "Night.Dark.xml").toPath());
        // Mode 2 with apply on and no chat app installed: the task shows the not-found dialog
        // itself.
        new ThemeDownloader(main, "Night.Dark.xml", 2, true, false);
        AlertDialog dialog = (AlertDialog) AppRun.waitFor(ShadowDialog::getLatestDialog);
        assertEquals(main.getString(R.string.plusNotFound2), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the chat app's store page, and the error is kept under
        // applyError with code 102.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = AppRun.waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals("https://play.google.com/store/apps/details?id=org.telegram.plus", store.getDataString());
        assertEquals("Error 102: Plus Messenger app not found", prefs.getString("applyError", null));
    }

    @Test
    public void aThemeMissingOnTheServerIsReportedAndNothingIsKept() throws Exception {
        giveSignature();
        ThemeDownloader task = new ThemeDownloader(main, "Gone.xml", false, false);
        // A file missing on the server reads 0 bytes; the toast joins the stored downloadError
        // text with the bad-response text.
        int bytes = task.doInBackground(url("Gone.xml"));
        task.onPostExecute(bytes);
        assertEquals(0, bytes);
        assertTrue(ShadowToast.showedToast("ERROR 1: Backup Server error\n" + main.getString(R.string.badServerResponse)));
        assertEquals("ERROR 1: Backup Server error", prefs.getString("downloadError", null));
        assertEquals(0, themes.list().length);
        assertEquals(0, DownloadedTheme.count());
    }

    private void yesInDialogOf(int button) {
        ListView list = main.findViewById(R.id.list);
        // The first row's button, then the confirmation's positive button; waiting for a toast
        // waits until the flow has ended.
        list.getChildAt(0).findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> ShadowToast.getLatestToast());
    }

    /** A real install is always signed: any bytes do (the check refuses them). */
    private void giveSignature() {
        // Changes the package info the PackageManager shadow returns, so later signature lookups
        // see these bytes.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
    }

    private static String url(String name) {
        // The app's own base URL, so requests go to the served themes tree.
        return Constants.ServerUrls.HTTPS_BASE + "themes/" + name;
    }

    /**
     * Runs a refused task's download and completion directly. Being cancelled, it deletes what it
     * fetched, so the served file is put where the download writes it.
     */
    private void finish(ThemeDownloader task, String name) throws IOException {
        // The order matters: doInBackground fetches and, being cancelled, deletes the file; the
        // copy then puts it back so onPostExecute finds it. REPLACE_EXISTING allows a file left by
        // earlier steps.
        int bytes = task.doInBackground(url(name));
        Files.copy(new File(SERVED, name).toPath(), new File(themes, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        task.onPostExecute(bytes);
    }

    private void installChatApp() {
        // Installs the chat app's package at version 20000 and registers its provider under
        // AUTHORITY, so resolver calls from the app reach it.
        shadowOf(main.getPackageManager()).installPackage(ChatThemeProvider.packageInfo(20000));
        Robolectric.setupContentProvider(ChatThemeProvider.class, ChatThemeProvider.AUTHORITY);
    }

    /** Robolectric has no MediaStore: the n-th new Downloads entry is written to Download/names[n], as on a device. */
    private void mediaStoreSaves(String... names) {
        File download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        // With the counter reset to 0, the mapping below takes the i-th insert to get id i + 1.
        shadowOf(main.getContentResolver()).setNextDatabaseIdForInserts(0);
        for (int i = 0; i < names.length; i++) {
            File file = new File(download, names[i]);
            // Each supplier opens its file only when the app writes to that URI, so insert order
            // decides which name gets which bytes.
            shadowOf(main.getContentResolver()).registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, i + 1), () -> {
                try {
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    // The supplier cannot throw a checked exception, so the IOException is
                    // wrapped.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    private String snackbar() {
        return AppRun.waitFor(() -> {
            // The snackbar text is looked up from the window root; null until it shows keeps
            // waitFor polling.
            TextView text = AppRun.root(main).findViewById(R.id.snackbar_text);
            return text == null ? null : text.getText().toString();
        });
    }
}
