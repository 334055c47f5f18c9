/*
 * Downloads a theme or wallpaper file into the themes directory behind a progress dialog, then
 * chains into a follow-up step: a retry from the backup base URL, a download of the theme's
 * wallpaper, or applying the theme through a content provider found among installed packages. A
 * constructor reads preferences, checks the app signature, preloads an interstitial and shows the
 * dialog; the caller then executes the task with a URL. doInBackground streams the file and asks
 * whether the next file exists, and onPostExecute picks the next step, often by starting a new
 * instance. Static fields (themeName, mode, wallpaperMode, themesBaseUrl, progressDialog) carry
 * state from one instance to the next. User messages are queued through pending flags and shown
 * either at once or after an ad, depending on a persisted action counter.
 */
package es.renlavik.themes;

import hooks.AdHook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.renlavik.themes.activities.SimpleImageActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The task takes the download URL, publishes the byte count so far, and returns the total bytes
 * written, where 0 means failure. Each instance runs once, so every retry or chained download
 * builds a new instance.
 */
public class ThemeDownloader extends AsyncTask<String, Integer, Integer> {


    /**
     * This field is static, so only one dialog is tracked at a time. Each constructor and
     * prepareDownload replace it, and onPostExecute dismisses it and sets it to null, which means
     * the newest instance owns it.
     */
    private static ProgressDialog progressDialog;
    private boolean logEnabled = false;
    /**
     * This field starts at the primary base and is switched to the backup base after a failure or
     * a theme download. Because it is static, later instances see the switch, so they never retry
     * a second time. It only decides the retry; the URL actually fetched is the one passed to
     * execute.
     */
    private static String themesBaseUrl = ThemeSettings.baseUrl + "themes/";
    /**
     * The pending flags mark messages that are waiting. showPendingMessage checks them in the
     * order wallpaper, apply, message, retry, plus-not-found, and shows only the first one that is
     * set.
     */
    private boolean wallpaperPending = false;
    private boolean applyPending = false;
    private boolean messagePending = false;
    private boolean retryPending = false;
    private boolean plusNotFound = false;
    /**
     * Holds the latest apply or error text. applyTheme, applyThemeFile and both copy callbacks
     * write it, and finishFlow reads it. Null means there is nothing to report.
     */
    String resultMessage;
    /**
     * Taken from the response headers. URLConnection reports -1 when the length is unknown.
     */
    int contentLength;
    /**
     * Set to the downloaded file by doInBackground, or to the existing file in mode 2. The message
     * methods take the displayed name from it.
     */
    private File themeFile;
    /** Whether the server has the file onPostExecute goes on with; doInBackground asks. */
    private boolean nextFileExists;
    /**
     * Many methods cast this field to Activity for runOnUiThread, so the context passed to the
     * constructors must be an Activity.
     */
    Context context;
    private WeakReference<Context> contextRef;
    private int adCounter = 0;
    private boolean adRequested = false;
    private String authority;
    /**
     * Static: it holds the file name requested on the server. onPostExecute overwrites it with the
     * wallpaper name before a chained download.
     */
    static String themeName;
    static String themeBaseName;
    private boolean legacyApply;
    /**
     * Static, so the value set by the newest instance is what every instance reads.
     */
    static int mode = 0;//0:theme;1:wallpaper;2:apply;
    /**
     * Receives the constructors' autoApply argument. When true, a finished download ends in
     * applyTheme instead of just a "downloaded" message.
     */
    private static boolean wallpaperMode;
    /**
     * When true, the next message is shown as a toast instead of a snackbar. The flag is then
     * cleared, so it covers only one message.
     */
    private boolean suppressUi;
    private InterstitialAd interstitialAd;
    private boolean debugMode;
    private SharedPreferences prefs;
    /**
     * actionCount is persisted under "K" and actionLimit is read from "ACTION_K". An ad is shown
     * once the count exceeds the limit.
     */
    private int actionCount;
    private int actionLimit = 0;
    private String adUnitId = "OOqWT1O";
    private boolean adShown = false;
    /**
     * Counts failed interstitial loads or shows in a row. It is reset when it passes 8 and when an
     * ad is about to be shown.
     */
    private int adFailCount;
    /**
     * hashCode of the first signing certificate, filled in by prepareDownload and sent with the
     * theme stats.
     */
    private int signatureHash;

    /**
     * Prepares the state and the dialog but does not start the download; the caller must execute
     * the task with the URL. The mode is forced to 0 (theme). Both branches of the SDK check end
     * in prepareDownload.
     */
    public ThemeDownloader(Context context, String themeName, boolean autoApply, boolean suppressUi){
        contextRef = new WeakReference<>(context);
        this.suppressUi = suppressUi;
        this.context = contextRef.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        progressDialog = new ProgressDialog(this.context);
        ThemeDownloader.themeName = themeName;
        ThemeDownloader.wallpaperMode = autoApply;
        mode = 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            startDownloadCheck();
        }
        else
            prepareDownload();
    }

    /**
     * tmode 2 applies a file already on disk, named themeName, with downloaded=false, and never
     * reaches prepareDownload. Modes 0 and 1 prepare a download the same way as the other
     * constructor.
     */
    public ThemeDownloader(Context context, String themeName, int tmode, boolean autoApply, boolean suppressUi){
        this.suppressUi = suppressUi;
        contextRef = new WeakReference<>(context);
        this.context = contextRef.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        progressDialog = new ProgressDialog(this.context);
        ThemeDownloader.themeName = themeName;
        ThemeDownloader.wallpaperMode = autoApply;
        mode = tmode;
        if(tmode==2){
            // Cancelling before execution means any result goes to onCancelled instead of
            // onPostExecute, and onCancelled shows no toast while mode is 2.
            cancel(true);
            themeFile = new File(getThemesDirectory(context), ThemeDownloader.themeName);
            applyTheme(context, themeFile, false);
        }
        //mode==0 o 1
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            startDownloadCheck();
        }
        else
            prepareDownload();
    }

    private void showActionProgress(String message){
    }

    /**
     * Logs the failure to Firebase Analytics with the ad unit and the error, drops the stored ad
     * and starts another load. loadNextInterstitial stops the loop once the count passes 8.
     */
    private void onInterstitialFailed(String error){
        ++adFailCount;
        Bundle bundle = new Bundle();
        bundle.putString("adUnit", interstitialAd.getAdUnitId());
        bundle.putString("error", error);
        FirebaseAnalytics.getInstance(context).logEvent("DownloaderOnGoogleAdFailed", bundle);

        interstitialAd = null;
        loadNextInterstitial();
    }

    private void loadNextInterstitial() {
        // Trace: failures raise the count 1, 2, …, 9; at 9 this branch resets it to 0 and returns
        // without loading, so at most nine failures in a row happen before it gives up.
        if(adFailCount>8) {
            if (logEnabled)
            Log.e("loadNextInterstitial", "errors: " + adFailCount);
            adFailCount = 0;
            return;
        }
        if (logEnabled)
        Log.e("loadNextInterstitial", "x: ");

        adUnitId = "OOqWT1O";
        loadInterstitialAd();
    }
    /**
     * Asks the provider at authority to apply the theme: the path is embedded in the URI after
     * "theme:", and update is sent with a ContentValues holding one null entry. The return code is
     * mapped as follows: 10 is success, 20 means not found, and anything else is an error.
     * authority must be set first, as applyTheme does. On success resultMessage is left unchanged
     * and returned, so a message set earlier (such as "ERROR 6" from the Android 11+ path) is
     * passed on to finishFlow.
     */
    final String applyThemeFile(File file, boolean afterDownload) {
        Uri uri = Uri.parse("content://" + this.authority + "/theme:" + file.getAbsolutePath());
        ContentValues values = new ContentValues();
        values.putNull("");
        try {
            int res = context.getContentResolver().update(uri, values, null, null);
            if (res == 10) {
                String themeName = file.getName().substring(0, file.getName().lastIndexOf("."));
                // After a download the applied message goes through the ad counter. A direct apply
                // shows it at once.
                if (afterDownload) {
                    applyPending = true;
                    showPendingAdOrMessage();
                } else {
                    showThemeApplied();
                }
            } else if (res == 20) {
                resultMessage = "ERROR 5: Theme not found " + file.getAbsolutePath();
            } else {
                resultMessage = res + "/ERROR 6: Applying theme\n" + file.getAbsolutePath();
            }
        } catch (SecurityException e) {
            resultMessage = "Security Exception: Permission Denial";
        } catch (IllegalArgumentException e) {
            resultMessage = "ERROR 8: Illegal Argument Exception";
        } catch (Exception e) {
            resultMessage = "ERROR 9: " + e.toString();
        }
        return resultMessage;
    }

    /**
     * Only forwards to prepareDownload; both SDK branches in the constructors end up on the same
     * path.
     */
    private void startDownloadCheck() {
        prepareDownload();
    }

    /**
     * The default folder is a fixed Themes subfolder of external storage, or of the app's external
     * files directory on Android 11+ (R). A saved downloadPath is kept only if it contains the
     * default path. For example, a subfolder of the default is kept, while a path elsewhere is
     * replaced by the default.
     */
    public static void setDownloadPath(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String directory = Environment.getExternalStorageDirectory().getPath();
        File themesFolder = new File(directory, "Telegram/Themes/");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            themesFolder = new File(context.getExternalFilesDir(null), "Telegram/Themes/");
        String path = prefs.getString("downloadPath", themesFolder.getAbsolutePath());
        if (!path.contains(themesFolder.getAbsolutePath())) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("downloadPath", themesFolder.getAbsolutePath());
            edit.apply();
        }
    }

    /**
     * The file name must contain a dot: with none, lastIndexOf returns -1 and substring throws.
     */
    private void handleDownloadedFile(File file) {
        // Shows the "downloaded" message through the ad counter when onPostExecute has flagged it.
        if (wallpaperPending)
            showPendingAdOrMessage();

        String name = file.getName();
        // Wallpaper files are not counted and not reported; only theme files are.
        if (!name.contains("wallpaper.jpg")) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String baseName = name.substring(0, name.lastIndexOf('.'));
            // The per-theme counter is read before it is incremented. With stored values 0, 1 and
            // 2 the stats task runs; from 3 on it is skipped, so only the first three downloads of
            // a theme are logged that way.
            int count = sharedPreferences.getInt(baseName, 0);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt(baseName, count + 1);
            edit.apply();
            if (!DownloadedTheme.isDownloaded(baseName)) {
                DownloadedTheme.add(baseName);
            } else {
                DownloadedTheme.markDownloaded(baseName);
            }
            // sendThemeStats runs on every theme download, unlike StatsLogTask, which stops after
            // the third.
            sendThemeStats(baseName);

            if (count >2 ) {
                return;
            }
            StatsLogTask task = new StatsLogTask();
            task.execute(name);
        }
    }

    private void handleThemeFile(File file) {
        handleDownloadedFile(file);
    }
    /**
     * Posts device, app and signature details with the theme name to the URL returned by
     * AppVerifier.decodeKey4(). The request is fire-and-forget: every callback is empty, and the
     * response decoded in onSuccess is discarded.
     */
    private void sendThemeStats(String themeName) {
        RequestParams params = new RequestParams();
        params.add("theme", themeName);
        params.add("ver", ThemeUtils.getAppVersion(context));
        params.add("id", ThemeUtils.getAndroidId(context));
        params.put("pkg", context.getPackageName());
        params.put("mod", Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
        params.add("cc", getCountryCode(context));
        // App.adFree is sent as the string "true" or "false".
        params.add("dat", App.adFree+"");
        params.add("hash", signatureHash+"");
        params.add("cert", ThemeUtils.getSignatureInfo(context));

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.post(es.renlavik.themes.util.AppVerifier.decodeKey4(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }
            @Override
            public void onFinish() {
            }
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                try {
                    new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
            }
            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }
    /**
     * Shows at most one message per call, picking the first flag set in this order. Each branch
     * clears its own flag, either here or in the show method it calls.
     */
    private void showPendingMessage(){
       if(wallpaperPending)
           showThemeDownloaded();
       else  if(applyPending)
           showThemeApplied();
       else if(messagePending)
           showMessage(resultMessage);
       else if(retryPending){
           retryPending = false;
           if(resultMessage!=null)
               showToast(resultMessage);
       }
       else if(plusNotFound)
           showPlusNotFoundDialog();

    }
    /**
     * The name shown is themeFile's name without its last extension, so themeFile must have been
     * set and must contain a dot.
     */
    private void showThemeApplied() {
        applyPending = false;
        String themeName = themeFile.getName().substring(0, themeFile.getName().lastIndexOf("."));
        String message = context.getString(R.string.themeApplied, themeName);
        // A snackbar is used only when the context is a SimpleImageActivity and suppressUi is off.
        // Otherwise a toast is shown and suppressUi is cleared for later messages.
        if (context instanceof SimpleImageActivity && !suppressUi) {
            SimpleImageActivity activity = (SimpleImageActivity) context;
            activity.showPlusSnackbar(activity.getTopPadding(), message, null, true);
        } else {
            suppressUi = false;
            showToast(message);
        }

    }

    private void showToast(final String message) {
        // Toasts are delayed 500 ms unless App.adFree is set, in which case they appear without
        // delay.
        int delay = App.adFree?0:500;
        showToastDelayed(message, delay);
    }

    /**
     * The Handler is created inside the runOnUiThread block, so it binds to the main looper and
     * the delayed toast runs on the UI thread. The context must be an Activity; otherwise the cast
     * throws.
     */
    private void showToastDelayed(final String message, final int delay) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Runnable runnable = new Runnable() {
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                };
                Handler handler = new Handler();
                handler.postDelayed(runnable, delay);
            }
        });
    }

    /**
     * The display name is built in three steps. First the "_wallpaper.jpg" or ".xml" suffix is
     * removed. Then the rest is split on dots, and the second segment is used if there is one. For
     * example, "dark.Blue.xml" becomes "dark.Blue", then ["dark","Blue"], giving "Blue". A name
     * with no dots is shown whole.
     */
    private void showThemeDownloaded() {
        wallpaperPending = false;
        String themeName = themeFile.getName();
        if (themeName.contains("wallpaper"))
            themeName = themeName.replace("_wallpaper.jpg", "");
        else
            themeName = themeName.replace(".xml", "");
        String[] genericNames = themeName.split("\\.");
        String displayName = genericNames.length > 1 ? genericNames[1] : themeName;
        String message = context.getString(R.string.themeDownloaded, displayName);
        if (context instanceof SimpleImageActivity && !suppressUi) {
            SimpleImageActivity activity = ((SimpleImageActivity) context);
            // Only this message passes the full theme name as the third snackbar argument; the
            // other calls pass null.
            activity.showPlusSnackbar(activity.getTopPadding(), message, themeName, false);
        } else {
            suppressUi = false;
            showToast(message);
        }
    }

    /**
     * The flag is cleared before the null check, so a null message is dropped instead of staying
     * pending.
     */
    private void showMessage(String message){

        messagePending = false;
        if(message==null)
            return;
        if (context instanceof SimpleImageActivity && !suppressUi) {
            SimpleImageActivity activity = ((SimpleImageActivity) context);
            activity.showPlusSnackbar(activity.getTopPadding(), message, null, false);
       } else {
            suppressUi = false;
            showToast(message);
        }

    }
    /**
     * Runs AdHook.run() on the UI thread only if an interstitial has been loaded. If nothing is
     * loaded, onAdLoaded calls this again later because adRequested is set. An exception (for
     * example, a context that is not an Activity) starts another load instead.
     */
    private void showAdWhenReady(){
        adFailCount = 0;

        try{
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                    if(interstitialAd!=null){
                        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) context;
                        AdHook.run();
                        adShown = true;
                    }
                }
            });
        } catch (Exception e) {
            loadNextInterstitial();
        }
    }

    private void showAdThenContinue(){
        // onAdLoaded checks this flag, so an ad that finishes loading after this call is shown at
        // once.
        adRequested = true;
        showAdWhenReady();
    }

    /**
     * Reports the result of an apply attempt and stores it as applyError. afterDownload is true for
     * a download followed by an apply. In that case messages go through the ad counter; otherwise
     * they are shown directly.
     */
    final void finishFlow(boolean afterDownload) {

        // plusNotFound is set by applyTheme when the provider package is not installed. In that
        // case the dialog is shown instead of resultMessage.
        if(!plusNotFound) {
            // After a download, the message becomes a retry entry and goes through the ad counter;
            // showPendingMessage then toasts it and clears the flag. A null message shows nothing
            // in either branch.
            if (afterDownload && resultMessage != null) {
                retryPending = true;
                showPendingAdOrMessage();
            } else if (resultMessage != null) {
                Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, resultMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        else {
            // Through the ad counter the dialog appears only if no earlier pending flag wins in
            // showPendingMessage.
            if (afterDownload)
                showPendingAdOrMessage();
            else
                showPlusNotFoundDialog();
        }
        // Mode 1 writes to "applyError"; a null or empty message removes the stored error instead.
        saveError(resultMessage,1);
    }

    // Shows an ad once the stored action counter passes its limit, otherwise the pending message
    private void showPendingAdOrMessage() {
        if (App.adFree) {
            showPendingMessage();
            return;
        }
        // When the "ACTION_I" preference is off and logging is off, nothing is counted and the
        // message is shown at once.
        if (!prefs.getBoolean("ACTION_I", false) && !logEnabled) {
            showPendingMessage();
        } else {
            ++actionCount;
            showActionProgress(actionCount + "/" + actionLimit);
            // Trace with actionLimit 2: the counts 1 and 2 show the message, and count 3 requests
            // an ad and resets to 0. The pending message then appears when the ad is dismissed,
            // through onAdDismissedFullScreenContent.
            if (actionCount > actionLimit) {
                showAdThenContinue();
                actionCount = 0;
            } else
                showPendingMessage();
            // Persisting the count under "K" lets loadPreferences in the next instance carry on
            // from it, so the count spans downloads.
            prefs.edit().putInt("K", actionCount).apply();
        }
    }
    /**
     * Clears the flag first, so the dialog is requested once per flagged failure. Nothing is shown
     * if the activity is finishing, and any exception is ignored.
     */
    private void showPlusNotFoundDialog() {
        plusNotFound = false;
        try{
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
            public void run() {

                    Activity activity = (Activity) context;
                    if (activity.isFinishing()) {
                        return;
                    }
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.plusNotFound2);
                    builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK opens the store page of the package whose provider was missing.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.plus"));
                            context.startActivity(intent);
                        }
                    });

                    builder.setNegativeButton(android.R.string.no, null);
                    builder.show();
                }
            });
        }
        catch (Exception e) {
        }
    }




    /**
     * This blocks the calling thread until the HEAD check finishes, so it is called from
     * doInBackground, off the UI thread. Any exception counts as "does not exist".
     */
    private boolean urlExists(String url) {
        boolean result;

        try {
            // The nested task must run on THREAD_POOL_EXECUTOR. This method runs inside
            // doInBackground, and on the default serial executor the nested task would wait behind
            // the current one, so get() would never return.
            AsyncTask<String, Void, Boolean> urlExistsTask = new UrlExistsTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, url);
            result = urlExistsTask.get();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    private class UrlExistsTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... url) {
            try {
                // Redirects are turned off for this request only, so only a direct 200 counts.
                HttpURLConnection con = (HttpURLConnection) new URL(url[0]).openConnection();
                con.setInstanceFollowRedirects(false);
                // HEAD asks only for the status line and headers, so the file body is not
                // transferred.
                con.setRequestMethod("HEAD");
                return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * A null packageName means this app's own package. A missing installer record, as for a
     * sideloaded install, returns false. Otherwise the result is true only when the installer is
     * one of the two listed packages.
     */
    public static boolean isInstalledFromPlayStore(Context context, String packageName) {
        List<String> playStorePackageNames = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        if (packageName == null)
            packageName = context.getPackageName();
        String packageNameInstaller = context.getPackageManager().getInstallerPackageName(packageName);
        if (packageNameInstaller != null)
            return playStorePackageNames.contains(packageNameInstaller);
        return false;
    }
    /**
     * Mode 0 writes "downloadError" and any other mode writes "applyError". Only messages longer
     * than one character are stored. Null, empty or one-character messages remove an existing
     * entry, and "-" is used as the default so that a missing key is told apart.
     */
    private void saveError(String error, int mode) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String preference = "downloadError";
        if (mode != 0) {
            preference = "applyError";
        }
        if (error != null && error.length() > 1) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(preference, error);
            edit.apply();
        } else if (!prefs.getString(preference, "-").equals("-")) {
            prefs.edit().remove(preference).apply();
        }
    }

    /**
     * Checks that storage is mounted and the file exists, then looks for a provider. On Android
     * 11+ the file is first copied by ThemeUtils, and the apply continues in ThemeApplyCallback.
     * Below that, the provider is called here. Every path that does not return early ends in
     * finishFlow with the chosen message.
     */
    private void applyTheme(Context context, final File themeFile, final boolean downloaded) {
        String message;
        if (downloaded) {
            // A downloaded theme is recorded (counters and stats) before the apply is attempted.
            handleThemeFile(themeFile);
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (themeFile.exists()) {
                if (getThemeProviders() == null || getThemeProviders().size() <= 0) {
                    try {
                        // A launch intent shows the package is installed but exposes no visible
                        // provider. The message then depends on whether a second package is
                        // installed. plusNotFound is set only when the package is absent.
                        if (context.getPackageManager().getLaunchIntentForPackage("org.telegram.plus") != null) {
                            if (context.getPackageManager().getLaunchIntentForPackage("com.oasisfeng.greenify") != null)
                                message = context.getString(R.string.greenifyIssueDesc);
                            else
                                message = "Error 101: Plus Messenger app not found";
                        } else {
                            message = "Error 102: Plus Messenger app not found";
                            plusNotFound = true;
                        }
                    } catch (Exception e) {
                        message = e.toString();
                    }
                } else {
                    authority = getThemeProviders().get(0).get("authority");
                    try {
                        // When the first authority contains "beta" and there is another provider,
                        // the second entry is used instead.
                        if (authority.contains("beta") && getThemeProviders().size() > 1) {
                            authority = getThemeProviders().get(1).get("authority");
                        }
                        // An empty message means an authority was found. A null authority throws
                        // in contains, which is what yields "ERROR 4".
                        message = "";
                    } catch (Exception e) {
                        message = "ERROR 4: applying theme " + themeFile.getAbsolutePath();
                    }
                    if (message.isEmpty()) {
                        legacyApply = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            try {
                                PackageInfo info = context.getPackageManager().getPackageInfo("org.telegram.plus", 0);
                                long buildNumber = info.getLongVersionCode();

                                // Version codes ending in 0 or 7, or a Play Store install, select
                                // the legacy path only up to 18797. For example, 18790 ends in 0
                                // and is at most 18797, so it is legacy, while 18800 is above the
                                // limit and is not.
                                if ((buildNumber % 10 == 0 || buildNumber % 10 == 7 || ThemeDownloader.isInstalledFromPlayStore(context,"org.telegram.plus")) && buildNumber <= 18797) {
                                    legacyApply = true;
                                    message = "ERROR 6";
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            String themePath = themeFile.getAbsolutePath();
                            String themeFileName = themeFile.getName();
                            // Storing null when the message is empty means finishFlow later
                            // reports only what applyThemeFile sets.
                            resultMessage = message.isEmpty() ? null : message;
                            ThemeUtils.copyFileInBackground(themePath, context, themeFileName, "", new ThemeApplyCallback(this, context, "", downloaded));
                            // Returning here skips finishFlow below, because the copy callbacks
                            // call applyThemeFile and finishFlow once the copy is done.
                            return;
                        }
                        message = applyThemeFile(themeFile, downloaded);
                    }
                }
            } else {
                message = "Error 11: Theme not found";
            }
        } else {
            message = "Error 12: Can't read SD/Internal memory";
        }
        resultMessage = message;
        finishFlow(downloaded);
    }


    /**
     * The default folder is created if missing. A saved downloadPath replaces it only when that
     * path exists, is a directory and is writable; any exception leaves the default.
     */
    public static String getThemesDirectory(Context context) {
        String directory = Environment.getExternalStorageDirectory().getPath();
        File themesFolder = new File(directory, "Telegram/Themes/");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            themesFolder = new File(context.getExternalFilesDir(null), "Telegram/Themes/");
        if (!themesFolder.exists()) {
            themesFolder.mkdirs();
        }
        String themesDirectory = themesFolder.getAbsolutePath();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            directory = prefs.getString("downloadPath", themesFolder.getAbsolutePath());
            File tempDir = new File(directory);
            if (tempDir.exists() && tempDir.isDirectory() && tempDir.canWrite()) {
                themesDirectory = tempDir.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(e.toString(), e.getMessage());
        }
        return themesDirectory;
    }


    /**
     * Scans the providers of every installed package and keeps those whose read permission is one
     * of the two ACCESS permissions, recording each one's label and authority. On Android 11+ the
     * package list holds only packages visible to this app. Any exception returns the entries
     * found so far, so the result is never null but may be empty.
     */
    private List<Map<String, String>> getThemeProviders() {
        List<Map<String, String>> providers = new ArrayList<>();
        try {
            String readPermission;
            PackageManager pkgManager = context.getPackageManager();
            // GET_PROVIDERS fills in pack.providers.
            List<PackageInfo> packageInstalledList = pkgManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packageInstalledList != null) {
                for (PackageInfo pack : packageInstalledList) {
                    ProviderInfo[] pInfo = pack.providers;
                    if (pInfo != null) {
                        for (ProviderInfo pi : pInfo) {
                            readPermission = pi.readPermission;
                            if (readPermission != null) {
                                if (readPermission.equals("org.telegram.plus.android.provider.ACCESS") || readPermission.equals("org.telegram.plus.beta.android.provider.ACCESS")) {
                                    String pName = pi.loadLabel(pkgManager).toString();
                                    Map<String, String> prov = new HashMap<>();
                                    prov.put("label", pName);
                                    prov.put("authority", pi.authority);
                                    providers.add(prov);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return providers;
    }





    /**
     * Picks the largest power of 1024, from 1024^6 down to 1024^1, that size strictly exceeds. For
     * example, 1536 gives 1.50KB. A size of 1024 or less, including -1 for an unknown length, is
     * returned as a plain number. String.format uses the default locale, so the decimal separator
     * can be a comma.
     */
    private static String formatSize(long size) {
        String[] sizes = {"", "KB", "Mb", "Gb", "Tb", "Pb", "E"};
        for (int i = 6; i > 0; i--) {
            double d = Math.pow(1024.0d, i);
            if (size > d) {
                double resultD = size / d;
                return String.format("%3.2f%s", resultD, sizes[i]);
            }
        }
        return Long.toString(size);
    }

    /**
     * The SIM country is tried first. The network country is tried only when the phone type is not
     * CDMA, and then only if it has 2 letters. The last fallback is the device
     * language code.
     */
    private static String getCountryCode(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = telephonyManager.getSimCountryIso();
            if (countryCode != null && countryCode.length() == 2) {
                return countryCode.toLowerCase(Locale.US);
            }
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = telephonyManager.getNetworkCountryIso();
                if (countryCode != null && countryCode.length() == 2) {
                    return countryCode.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        // Any exception, including a missing telephony service, falls through to the language
        // code.
        return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
    }


    /**
     * On the UI thread, builds a load callback that stores the ad and shows it at once if one was
     * requested. The callback also installs full-screen callbacks: a dismissal clears the ad and
     * shows the pending message, and a show failure counts as a failure and reloads. The request
     * and callback are built first, and the call then goes to AdHook.run().
     */
    private void loadInterstitialAd() {
        final AdRequest request = new AdRequest.Builder().build();
        ((Activity)context).runOnUiThread (new Runnable() {
            public void run() {
                InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd ad) {

                                interstitialAd = ad;
                                if (adRequested)
                                    showAdWhenReady();

                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Set the ad reference to null so you don't show the ad a second time.
                                        interstitialAd = null;
                                        showPendingMessage();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError e) {
                                         onInterstitialFailed(e.getMessage());
                                    }
                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                    }
                                });

                            }
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                onInterstitialFailed(loadAdError.getMessage());
            }
        };
                AdHook.run();
            }
        });
    }

    /**
     * Reads the counters, checks the signing certificate, and preloads an ad before showing the
     * dialog. An invalid signature cancels the task but still sets adRequested, so the ad shows as
     * soon as it loads. Unmounted storage only shows a toast; the task is not cancelled.
     */
    private void prepareDownload() {
        // actionCount and actionLimit must be loaded here, because showPendingAdOrMessage reads
        // and increments them later in this instance.
        loadPreferences();//this should be done before any activity
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            signatureHash = signatures[0].hashCode();
            if (!es.renlavik.themes.util.AppVerifier.isSignatureValid(signatures)) {
                Toast.makeText(context, "FATAL ERROR\n" + context.getString(R.string.badServerResponse), Toast.LENGTH_SHORT).show();
                cancel(true);
                adRequested = true;
                loadNextAd();
                return;
            }
            loadNextAd();
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                try {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // The style has to be set before show(); a ProgressDialog ignores style
                    // changes once it is shown.
                    if (mode == 1)
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                    if (mode == 1)
                        progressDialog.setMessage(context.getString(R.string.gettingWallpaper));
                    progressDialog.setProgress(0);
                    progressDialog.show();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, "ERROR: " + context.getString(R.string.noMediaMessage), Toast.LENGTH_LONG).show();
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // Without a readable signature the check cannot pass, so nothing is downloaded.
            cancel(true);
            e.printStackTrace();
        }
    }

    /**
     * Without "ACTION_K" the limit keeps its current value, 0, which means every counted action
     * after the first triggers an ad.
     */
    private void loadPreferences() {
        debugMode = prefs.getBoolean("DEBUG_I", false);
        actionLimit = prefs.getInt("ACTION_K", actionLimit);
        actionCount = prefs.getInt("K", 0);
    }



    /**
     * Only forwards to loadNextInterstitial.
     */
    private void loadNextAd() {
        loadNextInterstitial();
    }

    /**
     * result below 1 means the download failed. It is retried once from the backup server when the
     * current base URL is not already the backup base. A success of a theme in mode 0 tries a matching
     * wallpaper first. Only if there is no wallpaper does it record the theme, or apply it when
     * wallpaperMode is set. An error message is saved as downloadError. An empty message clears
     * it.
     */
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        String errorMessage = "";
        try {
            // dismiss throws IllegalArgumentException when the dialog's window is no longer
            // attached, for example after its activity has gone.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (result < 1) {
            // If the base is already the backup, the failure is final and is reported with "ERROR
            // 1".
            if (themesBaseUrl.contains(Constants.ServerUrls.HTTPS_BASE_ALT)) {
              errorMessage = "ERROR 1: Backup Server error";
                Toast.makeText(context, errorMessage + "\n" + context.getString(R.string.badServerResponse), Toast.LENGTH_LONG).show();
            } else {
                // Switching the static base now means the retry instance and any later ones skip
                // this retry.
                themesBaseUrl = Constants.ServerUrls.HTTPS_BASE_ALT + "themes/";
                String themeUrl = themesBaseUrl + themeName;

                // doInBackground computed this flag for themeName on the backup base, because the
                // base was not the backup at that time.
                if (nextFileExists) {
                    cancel(true);
                    // The retry is a new instance with mode and autoApply kept.
                    // This one is cancelled so that it ends quietly.
                    new ThemeDownloader(context, themeName, mode, wallpaperMode, suppressUi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, themeUrl);
                } else {
                    errorMessage = "ERROR 2: Theme not found";
                    Toast.makeText(context, errorMessage + "\n" + context.getString(R.string.badServerResponse), Toast.LENGTH_LONG).show();
                }
            }
        }
        if (result > 0) {
            if (!wallpaperMode) {
                if (mode == 0) {
                    try {
                        // For example, "ocean.xml" gives the base name "ocean" and the wallpaper
                        // name "ocean_wallpaper.jpg". A name without a dot throws and lands in the
                        // catch below.
                        themeBaseName = themeFile.getName().substring(0, themeFile.getName().lastIndexOf("."));
                        // The static themeName is overwritten with the wallpaper name before the
                        // chained download.
                        themeName = themeBaseName + "_wallpaper.jpg";
                        themesBaseUrl = (Constants.ServerUrls.HTTPS_BASE_ALT + "themes/");
                        String wallpaperUrl = themesBaseUrl + themeName;
                        if (nextFileExists) {
                            // mode is static and is now 1, so the mode == 1 block below also runs
                            // in this call for the theme file just downloaded. That records the
                            // theme without a message, while the new instance brings the wallpaper
                            // and its message.
                            mode = 1;
                            wallpaperMode = false;
                            cancel(true);
                            new ThemeDownloader(context, themeName, 1, wallpaperMode, suppressUi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wallpaperUrl);
                        } else {
                            // With no wallpaper, the flag makes handleDownloadedFile show the
                            // "downloaded" message for the theme.
                            wallpaperPending = true;
                            handleThemeFile(themeFile);
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        Toast.makeText(context, context.getString(R.string.unableToFinishDownload), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                if (mode == 1) {
                    // A wallpaper file gets the "downloaded" message. A theme file reaching this
                    // point through the chained case above is only recorded.
                    if (themeFile.getName().contains("wallpaper"))
                        wallpaperPending = true;
                    handleThemeFile(themeFile);
                }
            }
            if (wallpaperMode) {
                // Auto-apply: the theme is applied at once only when there is no wallpaper;
                // otherwise the wallpaper instance applies it after its own download.
                if (mode == 0) {
                    try {
                        themeBaseName = themeFile.getName().substring(0, themeFile.getName().lastIndexOf("."));
                        themeName = (themeBaseName + "_wallpaper.jpg");
                        themesBaseUrl = (Constants.ServerUrls.HTTPS_BASE_ALT + "themes/");
                        String wallpaperUrl = themesBaseUrl + themeName;
                        if (nextFileExists) {
                            mode = 1;
                            wallpaperMode = true;
                            cancel(true);
                            new ThemeDownloader(context, themeName, 1, wallpaperMode, suppressUi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wallpaperUrl);
                        } else {
                            applyTheme(context, themeFile, true);
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        errorMessage = "ERROR 3:" + context.getString(R.string.unableToFinishDownload);
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    themeName = themeName.replaceAll("_wallpaper.jpg", "");
                    themeFile = new File(getThemesDirectory(context), themeName + ".xml");
                    applyTheme(context, themeFile, true);
                }
            }
        }
        // errorMessage stays empty on success, which clears any stored downloadError.
        saveError(errorMessage, 0);
    }

    /**
     * In mode 1 the message is rewritten on each update with the name and the formatted size.
     * Progress is the byte count, measured against the max set from contentLength.
     */
    protected void onProgressUpdate(Integer... args) {
        if (args != null && progressDialog != null) {
            try {
                super.onProgressUpdate(args);
                if (mode == 1)
                    progressDialog.setMessage(context.getString(R.string.downloadFile) + "\n" + themeName + "\n\n" + context.getString(R.string.downloadSize) + formatSize(contentLength) + "\n\n" + context.getString(R.string.downloading));
                progressDialog.setProgress(args[0]);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the theme name and the network country, as JSON, to the logs counter on the backup
     * base, with a Referer header of "<base name>:<ANDROID_ID>" when an ID is available. The
     * response stream is closed without being read. Every exception is printed and swallowed, so
     * the task never fails toward its caller.
     */
    public  class StatsLogTask extends AsyncTask<String, Integer, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected Void doInBackground(String... params) {
            try {

                String countryCode;
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if(tm==null)
                    countryCode = "";
                else
                    countryCode=tm.getNetworkCountryIso().toUpperCase();

                JSONObject json = new JSONObject();
                json.put("CC", countryCode);
                json.put("theme", params[0]);

                HttpClient httpclient = new DefaultHttpClient();
                String postUrl = Constants.ServerUrls.HTTPS_BASE_ALT + "logs/logcounter.php";
                try {
                    HttpPost httppost = new HttpPost(postUrl);
                    List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("json", json.toString()));
                    // The file name must contain a dot; otherwise substring throws and the post is
                    // skipped through the inner catch.
                    String baseName = params[0].substring(0, params[0].lastIndexOf('.'));
                    String deviceId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if (deviceId != null)
                        httppost.addHeader("Referer", baseName + ":" + deviceId);
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(httppost);
                    InputStream is = null;
                    if (response != null) {
                        is = response.getEntity().getContent();
                    }
                    if (is != null) {
                        is.close();

                    }
                } catch (Exception e) {
                   e.printStackTrace();
                }

            } catch (Exception e) {
       e.printStackTrace();

            }
            return null;
        }
        protected void onPostExecute(Void v) {
        }
    }

    /**
     * Because mode is static, the toast depends on the newest instance's mode, not necessarily on
     * this one's.
     */
    protected void onCancelled() {
        if (mode < 2) {
            Toast.makeText(context, context.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Mode 2 has no download, so the dialog is left untouched.
        if(mode==2)return;
        // In mode 1, prepareDownload has already set the wallpaper message, and onProgressUpdate
        // updates it.
        if(mode!=1)
            progressDialog.setMessage(context.getString(R.string.downloading) + themeName);
        progressDialog.setProgress(0);
        // Cancelling the dialog cancels the task; the read loop in doInBackground checks
        // isCancelled after each chunk.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                cancel(true);
            }
        });
    }


    /**
     * The first connection is used only for the content length. url.openStream() opens a second
     * connection for the data. The file goes to the themes directory under themeName, which
     * replaces any file of the same name.
     */
    @Override
    protected Integer doInBackground(String... sUrl) {
        long total = 0;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(sUrl[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            contentLength = connection.getContentLength();
            // An unknown length gives -1 here, and the dialog then has no usable maximum.
            progressDialog.setMax(contentLength);
            themeFile = new File(getThemesDirectory(context));
            themeFile.mkdirs();
            themeFile = new File(themeFile, themeName);
            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(themeFile);
            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                publishProgress((int) total);
                output.write(data, 0, count);
                // On cancel the partial file is deleted and the loop stops. onCancelled then runs
                // instead of onPostExecute.
                if (isCancelled()) {
                    progressDialog.dismiss();
                    themeFile.delete();
                    output.close();
                    break;
                }
            }
            output.flush();
            output.close();
            input.close();

        } catch (FileNotFoundException e) {
            // An unwritable or missing path resets downloadPath to the default for the next
            // attempt. A file missing on the server fails before the input is open, and leaves it.
            if (input != null)
                ThemeDownloader.setDownloadPath(context);

        } catch (Exception  excep) {
            // A download cut off partway is a failure, and its partial file is not kept.
            if (output != null)
                themeFile.delete();
            // Resetting total makes this count as a failure in the checks below and in
            // onPostExecute.
            total = 0;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // onPostExecute goes on with the backup copy after a failure (unless it is already on the
        // backup server), or with the theme's wallpaper; whether the server has it is asked here,
        // off the UI thread.
        String nextBaseUrl = Constants.ServerUrls.HTTPS_BASE_ALT + "themes/";
        // Trace: a failure on the primary base checks "<backup>/themes/<themeName>". A theme
        // success in mode 0, such as "ocean.xml", checks "<backup>/themes/ocean_wallpaper.jpg". A
        // failure already on the backup leaves the flag false.
        if (total < 1) {
            if (!themesBaseUrl.contains(Constants.ServerUrls.HTTPS_BASE_ALT))
                nextFileExists = urlExists(nextBaseUrl + themeName);
        } else if (mode == 0 && themeName.contains("."))
            nextFileExists = urlExists(nextBaseUrl + themeName.substring(0, themeName.lastIndexOf(".")) + "_wallpaper.jpg");

        // The total is cast to int for the result; any positive value means success to
        // onPostExecute.
        return (int) total;
    }
}
