/*
 * Records and checks downloaded themes through App.themeStore, keyed by title id, while an
 * instance only carries that id to the store. add stores a new record, isDownloaded tests whether
 * one exists, and markDownloaded refreshes its time.
 */
package es.renlavik.themes;

import android.util.Log;

public class DownloadedTheme {
    String titleId;

    public DownloadedTheme(String titleId) {
        this.titleId = titleId;
    }

    public static void add(String titleId) {
        DownloadedTheme downloaded = new DownloadedTheme(titleId);
        App.themeStore.addDownloaded(downloaded);
    }

    public static int count() {
        return App.themeStore.getDownloadedCount();
    }

    /**
     * Any exception from the lookup is logged and reported as not downloaded, the same answer as a
     * missing record.
     */
    public static boolean isDownloaded(String titleId) {
        DownloadedTheme downloaded = null;
        try {
            downloaded = App.themeStore.getDownloaded(titleId);
        } catch(Exception e) {
            Log.e("Downloaded", e.toString());
            return false;
        }
        return (downloaded!=null);
    }

    /**
     * Errors are only logged, so callers get no sign that the time wasn't refreshed.
     */
    public static void markDownloaded(String titleId) {
        try {
            App.themeStore.updateDownloadTime(titleId);
        } catch(Exception e) {
            Log.e("Downloaded", e.toString());
        }
    }

    public String getTitleId() {
        return titleId;
    }
}
