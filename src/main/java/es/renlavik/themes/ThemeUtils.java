/*
 * Static helpers for a theme catalogue app: dialogs that confirm downloading or applying a theme
 * file and pass its URL to ThemeDownloader on the thread-pool executor, a rating dialog whose
 * chosen value is saved in default SharedPreferences and posted to a server by RatingSubmitTask, a
 * registration upload that records its outcome in the "UserDetails" preferences, and lookups that
 * turn category and sort codes into labels. getThemesDirectory decides where theme files live, and
 * both download dialogs consult it before deleting an old copy. copyFileInBackground starts a
 * FileCopyTask thread that copies a file into the public Downloads area and then reports through
 * DownloadCallback. The static currentRating is shared between the rating bar's listener and the
 * rating dialog's submit button.
 */
package es.renlavik.themes;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import es.renlavik.themes.util.AppVerifier;

public class ThemeUtils {

    /**
     * Rating shown in the most recently opened rating dialog; showRatingDialog seeds it with the
     * stored vote, the bar listener overwrites it while the user drags, and the submit button
     * reads it. Being static, every open rating dialog reads and writes this one value.
     */
    static float currentRating;

    /**
     * Asks whether to download or apply a theme and offers a third button that applies an
     * already-downloaded copy when that copy is newer than the server's version. versionCode is a
     * decimal string that may end in "N", and it is compared in milliseconds against the local
     * file's modification time.
     */
    public static void showApplyOrDownloadDialog(final Context context, final String theme, String versionCode, final boolean apply) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(apply ? R.string.menu_item_apply : R.string.menu_item_download);
        alert.setMessage(theme);

        final String file = theme + ".xml";
        final File local = new File(getThemesDirectory(context), file);

        //check already exists
        Long serverVersionCode = Long.parseLong(versionCode.contains("N") ? versionCode.substring(0,versionCode.length()-1) : versionCode) * 1000;
        // The server code is stripped of a trailing "N" and scaled by 1000 so it compares with
        // lastModified, which is in milliseconds; for example "123N" becomes 123 and then 123000.
        // A local file modified after that point counts as current, and the message switches to
        // the themeExists text.
        if (local.exists() && local.lastModified()>serverVersionCode)
            alert.setMessage(context.getString(R.string.themeExists,theme));

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                //check External Storage availability
                String state = Environment.getExternalStorageState();

                // When external storage is not mounted the click does nothing and the dialog just
                // closes.
                if (!Environment.MEDIA_MOUNTED.equals(state)) {

                } else {
                    // The old copy is removed first so the downloader writes a fresh file. The
                    // fourth argument is the same slot that showDownloadDialog fills with its
                    // wallpaper flag; false is passed here.
                    if (local.exists())
                        local.delete();
                    new ThemeDownloader(context, file, apply, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.ServerUrls.HTTPS_BASE + "themes/" + file);

                }
            }
        });

        // The apply button appears only when applying was requested and the same freshness test as
        // the message passed. This path leaves the local file in place and uses a different
        // ThemeDownloader constructor from the yes button.
        if (apply && local.exists() && local.lastModified()>serverVersionCode){
            alert.setNeutralButton(R.string.menu_item_apply, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ThemeDownloader(context, file, 2, true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.ServerUrls.HTTPS_BASE + "themes/" + file);
                }
            });
        }

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alert.show();

    }

    /**
     * Same flow as showApplyOrDownloadDialog but without any freshness check: confirming always
     * deletes any local copy and downloads again, and the wallpaper flag is passed through to
     * ThemeDownloader.
     */
    public static void showDownloadDialog(final Context context, final String theme, final boolean apply, final boolean wallpaper) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(apply ? R.string.menu_item_apply : R.string.menu_item_download);
        alert.setMessage(theme);

        final String file = theme + ".xml";

        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                //check External Storage availability
                String state = Environment.getExternalStorageState();

                if (!Environment.MEDIA_MOUNTED.equals(state)) {

                } else {
                    //check already exists
                    File local = new File(getThemesDirectory(context), file);
                    if (local.exists())
                        local.delete();
                    new ThemeDownloader(context, file, apply, wallpaper).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.ServerUrls.HTTPS_BASE + "themes/" + file);

                }
            }
        });
        alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alert.show();

    }

    /**
     * Maps numeric category codes to localized labels: 1 to 24 are content categories, 50 to 53
     * are special lists, and any other code, including 0, falls back to the generic themes label.
     * Code 14 returns a fixed English word instead of a resource.
     */
    public static String getCategoryName(Context context, int category) {

        Resources r = context.getResources();
        String name;
        switch (category) {
            case 1:
                name = r.getString(R.string.cat_abstract);
                break;
            case 2:
                name = r.getString(R.string.cat_animals);
                break;
            case 3:
                name = r.getString(R.string.cat_anime);
                break;
            case 4:
                name = r.getString(R.string.cat_cartoons);
                break;
            case 5:
                name = r.getString(R.string.cat_games);
                break;
            case 6:
                name = r.getString(R.string.cat_love);
                break;
            case 7:
                name = r.getString(R.string.cat_movies);
                break;
            case 8:
                name = r.getString(R.string.cat_music);
                break;
            case 9:
                name = r.getString(R.string.cat_nature);
                break;
            case 10:
                name = r.getString(R.string.cat_people);
                break;
            case 11:
                name = r.getString(R.string.cat_sport);
                break;
            case 12:
                name = r.getString(R.string.cat_tech);
                break;
            case 13:
                name = r.getString(R.string.cat_others);
                break;
            case 14:
                name = "Halloween";
                break;
            case 15:
                name = r.getString(R.string.cat_sexy);
                break;
            case 16:
                name = r.getString(R.string.cat_dark);
                break;
            case 17:
                name = r.getString(R.string.cat_world);
                break;
            case 18:
                name = r.getString(R.string.cat_fashion);
                break;
            case 19:
                name = r.getString(R.string.cat_terror);
                break;
            case 20:
                name = r.getString(R.string.cat_winter);
                break;
            case 21:
                name = r.getString(R.string.cat_kids);
                break;
            case 22:
                name = r.getString(R.string.cat_motor);
                break;
            case 23:
                name = r.getString(R.string.cat_summer);
                break;
            case 24:
                name = r.getString(R.string.cat_christmas);
                break;
            case 51:
                name = r.getString(R.string.update);
                name = name.toLowerCase();
                // Recases the resource text to sentence case, for example "UPDATE" becomes
                // "update" and then "Update". substring(0, 1) needs the resource string to be
                // non-empty.
                name = name.substring(0, 1).toUpperCase() + name.substring(1);
                break;
            case 50:
                name = r.getString(R.string.newTheme);
                name = name.toLowerCase();
                name = name.substring(0, 1).toUpperCase() + name.substring(1);
                break;
            case 52:
                name = r.getString(R.string.Favorites);
                break;
            case 53:
                name = r.getString(R.string.Downloaded);
                break;
            default:
                name = r.getString(R.string.themes);
                break;
        }
        return name;
    }

    /**
     * Shows a theme's size with three actions: OK only closes the dialog, Download opens
     * showDownloadDialog without apply or wallpaper, and Rate opens showRatingDialog with the same
     * rating string this method received.
     */
    public static void showThemeDetails(final Context context, final String theme, String size, final String rating) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(theme);
        alert.setMessage(size);

        alert.setCancelable(true);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.setNegativeButton(R.string.menu_item_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDownloadDialog(context, theme, false, false);
            }
        });
        alert.setNeutralButton(R.string.menu_item_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showRatingDialog(context, theme, rating);
            }
        });

        alert.create().show();

        // Records the details view through App's event logger, using the theme name as the label.
        App.getInstance().logEvent("Date Click", "Details", theme);
    }

    /**
     * Shows a custom rating dialog for one theme. stats has the form "average:count", and the
     * user's previous vote is read from the preference key theme + ".rate". Submitting hands the
     * chosen value to storeRating.
     */
    public static void showRatingDialog(final Context context, final String theme, String stats) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.rating_dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        TextView text = dialog.findViewById(R.id.rating_dialog_title);
        text.setText(theme);
        TextView titleId = dialog.findViewById(android.R.id.title);
        if (titleId != null)
            titleId.setVisibility(View.GONE);

        final RatingBar bar = dialog.findViewById(R.id.rating_dialog_bar);

        try {
            //change progress color of RatingBar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the progress drawable is treated as a three-layer
                // LayerDrawable (background, secondary progress, progress), and each layer gets
                // its own tint. If the cast or a layer lookup fails, the exception is printed and
                // the bar keeps its default colours.
                LayerDrawable ld = (LayerDrawable) bar.getProgressDrawable();
                ld.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                ld.getDrawable(1).setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
                ld.getDrawable(2).setColorFilter(0xFF4DB6AC, PorterDuff.Mode.SRC_ATOP);
            } else {
                Drawable ld = bar.getProgressDrawable();
                DrawableCompat.setTint(ld, 0xFF4DB6AC);
                bar.setProgressDrawable(ld);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        final TextView textRate = dialog.findViewById(R.id.rating_dialog_text);
        TextView countRate = dialog.findViewById(R.id.rating_dialog_count);
        // stats has the form "rating:count"
        String count = "";
        // Splits the stats string at the first colon; for example "4.256:17" gives count "17" and
        // stats "4.256". Without a colon, count stays empty and the whole string is treated as the
        // average.
        if (stats != null && stats.contains(":")) {
            count = stats.substring(stats.indexOf(":") + 1, stats.length());
            stats = stats.substring(0, stats.indexOf(":"));
        }
        final int voted = prefs.getInt(theme + ".rate", 0);
        textRate.setText("" + voted);

        // Rounds the average to two decimals: 4.256 times 100 is 425.6, which rounds to 426, and
        // dividing by 100.0f gives "4.26". A null or empty average falls back to the user's own
        // stored vote. A non-numeric average makes parseFloat throw.
        String total = "" + Math.round((stats != null && !stats.equals("") ? Float.parseFloat(stats) : voted) * 100.0f) / 100.0f;

        // With a count the label becomes two lines, such as "4.26" and then "(17)"; without one it
        // shows only the average.
        if (count.equals(""))
            countRate.setText(total);
        else
            countRate.setText(total + "\n(" + count + ")");

        // The bar starts at the previous vote, or 0 if the user never voted. The listener keeps
        // currentRating and the number label in step as the user changes the stars.
        currentRating = voted;
        bar.setRating(Math.round(currentRating));
        bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                currentRating = rating;
                textRate.setText("" + rating);
            }
        });

        final Button secondDialogButton = dialog.findViewById(R.id.rating_dialog_button);
        secondDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current rating, closes the dialog, and shows the rounded value in a
                // toast, for example "Ocean: 4".
                storeRating(context, theme, currentRating);
                dialog.dismiss();
                Toast.makeText(context, theme + ": " + Math.round(currentRating), Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();

        // After the dialog is shown, the platform title divider is looked up by resource name and
        // painted white when the current theme provides one.
        final Resources res = dialog.getContext().getResources();
        final View v = dialog.findViewById(res.getIdentifier("android:id/titleDivider", null, null));
        if (null != v) {
            v.setBackgroundColor(0xFFFFFFFF);
        }
    }

    /**
     * Saves a rating between 0 and 5 as a rounded int under theme + ".rate", then submits it
     * remotely unless it equals the previous value. The comparison uses the unrounded float: a
     * previous 4 with a new rate of 4.0 returns early, but a new rate of 3.5 is saved as 4 and
     * still submitted.
     */
    private static void storeRating(Context context, String theme, float rate) {
        if (rate < 0 || rate > 5)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = theme + ".rate";
        int previous = prefs.getInt(key, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, Math.round(rate));
        // commit writes synchronously, so the new value is already in preferences before the
        // network task starts.
        editor.commit();
        if (previous == rate)
            return;

        //remote log to check ratings
        RatingSubmitTask submitter = new RatingSubmitTask(context);
        // The task receives the preference key, such as "Ocean.rate", and the rounded rating as a
        // string.
        submitter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key, "" + Math.round(rate));
    }

    /**
     * Background task that posts one rating to the ratings endpoint under ThemeSettings.baseUrl.
     * params[0] is the preference key and params[1] is the rating text. It returns no result, and
     * every failure is printed and swallowed.
     */
    public static class RatingSubmitTask extends AsyncTask<String, Integer, Void> {

        Context context;

        public RatingSubmitTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            try {
                JSONObject json = new JSONObject();
                // The JSON holds T (the preference key), ID (the device's ANDROID_ID, only when it
                // is available) and R (the rating). It is sent as the single form field "json".
                json.put("T", params[0]);
                if (android_id!=null)
                    json.put("ID", android_id);
                json.put("R", params[1]);
                String data = json.toString();

                //send to webserver
                HttpClient client = new DefaultHttpClient();
                String url = ThemeSettings.baseUrl + "logs/ratings/rating.php";
                try {
                    HttpPost post = new HttpPost(url);
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
                    pairs.add(new BasicNameValuePair("json", data));
                    // Drops the suffix after the last dot, so "Ocean.rate" becomes "Ocean". The
                    // Referer header then carries "Ocean:" followed by the device id, and only
                    // when that id exists. A key without a dot would throw here and land in the
                    // inner catch.
                    String theme = params[0].substring(0,params[0].lastIndexOf('.'));
                    if (android_id!=null)
                        post.addHeader("Referer", theme + ":" + android_id);

                    post.setEntity(new UrlEncodedFormEntity(pairs));
                    // The response body is opened only to be closed; its content is never read.
                    HttpResponse response = client.execute(post);
                    InputStream in = null;
                    if (response!=null)
                        in = response.getEntity().getContent();
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

    }

    /**
     * Uploads a push registration id with the device id, app version, device description, package
     * name and a signing-certificate hash to the address returned by AppVerifier.decodeKey4Alt().
     * Success sets "sentTokenToServer" to true, stores regId only when the reply reports no error
     * and a positive success count, and then broadcasts "registrationComplete". Failure sets the
     * flag to false and shows a toast chosen by status code.
     */
    public static void sendRegistrationId(final Context context, final String regId) {

        RequestParams params = new RequestParams();
        params.put("emailid", getAndroidId(context));
        params.put("gcmregid", regId);
        params.put("version", getAppVersion(context));
        params.put("model", Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
        params.put("pkg", context.getPackageName());

        try {
            // The hash is the hashCode of the first signing signature. A missing package or
            // missing signatures makes the value "-1".
            params.put("hash", context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode());
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            params.put("hash", "-1");
            e.printStackTrace();
        }

        try {
            // Make RESTful webservice call using AsyncHttpClient object
            AsyncHttpClient client = new AsyncHttpClient();

            client.post(context, AppVerifier.decodeKey4Alt(), params, new AsyncHttpResponseHandler() {
                @Override
                public boolean getUseSynchronousMode() {
                    // Asynchronous mode makes the library deliver the callbacks below back to the
                    // creating thread's looper rather than running them on the request thread.
                    return false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    // The sent flag is set before the body is parsed, so any 2xx reply counts as
                    // sent even if the body is malformed.
                    SharedPreferences prefs = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("sentTokenToServer", true).apply();
                    String response = null;
                    try {
                        response = new String(bytes,"UTF-8");
                        App.getInstance().logEvent("" + App.eventCategory, "RegID Sent to server","Success: " + response);
                        // JSON Object
                        JSONObject obj;
                        try {
                            obj = new JSONObject(response);
                            // Requires a "message" key; if it is missing, the JSONException jumps
                            // to the catch and regId is not stored.
                            obj.getString("message");
                            // When the JSON response has status boolean value assigned with true
                            if (Boolean.parseBoolean(obj.getString("error")))
                            {
                            }
                            else
                            {
                                // For a reply such as
                                // {"error":"false","message":"ok","success":"1"}, error parses as
                                // false and success is 1, so regId is saved. An "error" of "true"
                                // skips the save.
                                if (Integer.parseInt(obj.getString("success"))>0)
                                    prefs.edit().putString("regId",regId).apply();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Inform the Activity about registration token
                    Intent registrationComplete = new Intent("registrationComplete");
                    // The broadcast goes out on every success callback, including those whose body
                    // failed to parse, so listeners should check the stored flags rather than
                    // assume regId was saved.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(registrationComplete);
                }

                // When the response returned by REST has Http
                // response code other than '200'
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                    // Logs the status code and clears the sent flag so the app can see that the
                    // upload still has to be done.
                    App.getInstance().logEvent("" + App.eventCategory, "RegID Store Server", "Failure " + statusCode);
                    SharedPreferences prefs = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("sentTokenToServer", false).apply();

                    // When Http response code is '404'
                    if (statusCode == 404) {
                        Toast.makeText(context,
                                "Requested resource not found",
                                Toast.LENGTH_SHORT).show();
                    }
                    // When Http response code is '500'
                    else if (statusCode == 500) {
                        Toast.makeText(context,
                                "Something went wrong at server end",
                                Toast.LENGTH_SHORT).show();
                    }
                    // When Http response code other than 404, 500
                    else {
                        Toast.makeText(
                                context,
                                "Unexpected Error occured!, "
                                        + statusCode
                                        + " [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Utility", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the upper-cased label for the "menuSort" preference. Each base code and its
     * two-digit variant share a label, for example 1 and 11 both mean downloads and 12 and 13 mean
     * downloads today. The default 0 and any unknown code give the date label.
     */
    public static String getSortLabel(Context c) {
        int filter = PreferenceManager.getDefaultSharedPreferences(c).getInt("menuSort", 0);
        String label;
        switch (filter) {
            case 0:
                label = c.getString(R.string.action_sort_by_date);
                break;
            case 12:
            case 13:
                label = c.getString(R.string.action_sort_by_downloads_today);
                break;
            case 1:
            case 11:
                label = c.getString(R.string.action_sort_by_downloads);
                break;
            case 4:
            case 41:
                label = c.getString(R.string.action_sort_by_rating);
                break;
            case 3:
            case 31:
                label = c.getString(R.string.action_sort_by_version);
                break;
            case 2:
            case 21:
                label = c.getString(R.string.action_sort_by_name);
                break;
            default:
                label = c.getString(R.string.action_sort_by_date);
        }
        label = label.toUpperCase();
        return label;
    }

    /**
     * Returns the platform's ANDROID_ID for this device and app, which may be null.
     * sendRegistrationId sends it as "emailid".
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns subject and issuer of the app's signing certificate, separated by "/".
     * @param context
     * @return certificate subject/issuer, or an empty string on failure
     */
    public static String getSignatureInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        // Only the first signature is parsed as an X.509 certificate. The returned text joins the
        // subject and issuer names with "/".
        byte[] cert = packageInfo.signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(input);
            return certificate.getSubjectDN() + "/" + certificate.getIssuerDN();
        } catch (CertificateException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns dir for themes:
     * - /Telegram/Themes on external storage
     * - /Telegram/Themes in the app's external files dir on Android 11+
     * - the user's "downloadPath" preference when it is a writable directory
     * @param context
     * @return dir for themes
     */
    public static String getThemesDirectory(Context context) {

        // The default location is a fixed Themes path under the external storage root. On Android
        // 11 and later it moves under the app's own external files directory.
        String extStore = Environment.getExternalStorageDirectory().getPath();
        File themesDir = new File(extStore, "Telegram/Themes/");

        //files folder on applications data folder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            themesDir = new File(context.getExternalFilesDir(null), "Telegram/Themes/");

        // The default directory is created on first use so that later downloads have a parent
        // folder.
        if (!themesDir.exists())
            themesDir.mkdirs();
        String result = themesDir.getAbsolutePath();
        try {
            // The "downloadPath" preference defaults to the directory just built, so an unset
            // preference yields the default. A custom path is used only if it exists, is a
            // directory and is writable; otherwise the default is kept.
            String path = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("downloadPath",themesDir.getAbsolutePath());
            File custom = new File(path);
            if (custom.exists() && custom.isDirectory() && custom.canWrite())
                result = custom.getAbsolutePath();

        } catch (Exception e) {
            Log.e(e.toString(), e.getMessage());
        }
        return result;

    }

    /**
     * Returns "versionName-versionCode", for example "2.1-45", or an empty string if the package
     * lookup fails.
     */
    public static String getAppVersion(Context context) {

        String result = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName + "-" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Receives the saved file's path and, on Android 10 and later, the MediaStore Uri; older
     * versions pass a null Uri. It is called on the copy thread, not the main thread.
     */
    public interface DownloadCallback {
        public void onFileSaved(String path, Uri uri);
    }

    /**
     * Starts a copy of fromPath into Downloads on a new thread. It returns quietly when the path
     * or context is null, the path is empty, or the file does not exist.
     */
    public static void copyFileInBackground(String fromPath, Context context, String fileName, String mimeType, DownloadCallback callback) {
        if (fromPath == null || context == null) {
            return;
        }

        File file = null;
        if (!TextUtils.isEmpty(fromPath)) {
            File newFile = new File(fromPath);
            if (newFile.exists()) {
                file = newFile;
            }
        }

        if (file == null) {
            return;
        }

        // The one-element array passes a cancel flag to the task by reference; it starts as false.
        final boolean[] cancelCopy = new boolean[]{false};
        if (file.exists()) {
            Thread thread = new Thread(new ThemeUtils.FileCopyTask(file, context, fileName, cancelCopy, mimeType, callback));
            thread.start();
        }
    }

    /**
     * Runnable that does the copy for copyFileInBackground. Any failure is logged and the callback
     * is skipped.
     */
    private static class FileCopyTask implements Runnable {

        String fileName;
        File file;
        Context context;
        boolean[] cancelCopy;
        String mimeType;
        DownloadCallback callback;

        public FileCopyTask(File file, Context context, String fileName, boolean[] cancelCopy, String mimeType, DownloadCallback callback) {
            this.file = file;
            this.context = context;
            this.fileName = fileName;
            this.cancelCopy = cancelCopy;
            this.mimeType = mimeType;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                Uri toUri = null;
                String path = "";
                boolean success = true;
                // On Android 10 and later a row is inserted into the MediaStore Downloads
                // collection and the bytes are streamed into it. The display name comes from the
                // source file, while the path reported to the callback is built from fileName.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+: insert into the MediaStore downloads collection
                    try {
                        ContentValues values = new ContentValues();
                        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
                        String type = ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
                        File downloads = new File(Environment.DIRECTORY_DOWNLOADS, "");
                        // new File with an empty child keeps just the Downloads directory name, so
                        // the relative path is that name followed by a separator.
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, downloads + File.separator);
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
                        Uri inserted = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        // If the insert returns null, no bytes are copied, success stays true, and
                        // the callback receives a null Uri.
                        if (inserted != null) {
                            try (FileInputStream inStream = new FileInputStream(file);
                                 OutputStream outStream = context.getContentResolver().openOutputStream(inserted)) {
                                copyStream(inStream, outStream);
                            }
                        }
                        path = new File(Environment.getExternalStorageDirectory().getPath(),
                                downloads.getPath() + "/" + fileName).getAbsolutePath();
                        toUri = inserted;
                    } catch (Exception e) {
                        Log.e("Utility", e.toString());
                        success = false;
                    }
                } else {
                    // Before Android 10 the file is written directly into the public Downloads
                    // directory, which is created if missing.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "");
                    dir.mkdirs();
                    File dest = new File(dir, fileName);
                    // pick "name(n).ext" when the file already exists
                    if (dest.exists()) {
                        // On a name clash it tries numbered names: "theme.xml" becomes
                        // "theme(1).xml", then "theme(2).xml", up to "theme(10).xml", and a name
                        // without a dot becomes "readme(1)". If all ten exist, the loop ends on
                        // the tenth name and that file is written over.
                        int dot = fileName.lastIndexOf('.');
                        for (int i = 0; i < 10; i++) {
                            String newName = dot != -1
                                    ? fileName.substring(0, dot) + "(" + (i + 1) + ")" + fileName.substring(dot)
                                    : fileName + "(" + (i + 1) + ")";
                            dest = new File(dir, newName);
                            if (!dest.exists()) {
                                break;
                            }
                        }
                    }
                    path = dest.getAbsolutePath();
                    if (!dest.exists()) {
                        dest.createNewFile();
                    }
                    long startTime = System.currentTimeMillis();
                    try (FileInputStream inStream = new FileInputStream(file);
                         FileChannel inChannel = inStream.getChannel();
                         FileChannel outChannel = new FileOutputStream(dest).getChannel()) {
                        long size = inChannel.size();
                        // Copies in 4096-byte chunks and checks the cancel flag between chunks. A
                        // 10000-byte file takes chunks of 4096, 4096 and 1808, each written at the
                        // offset reached so far.
                        for (long copied = 0; copied < size && !cancelCopy[0]; copied += 4096) {
                            outChannel.transferFrom(inChannel, copied, Math.min(4096, size - copied));
                        }
                    } catch (Exception e) {
                        Log.e("Utility", e.toString());
                        success = false;
                    }
                    // A cancelled copy deletes the partial destination and counts as a failure, so
                    // it is neither registered nor reported.
                    if (cancelCopy[0]) {
                        dest.delete();
                        success = false;
                    }
                    // Registers the finished file with DownloadManager, using its name as title
                    // and description, marking it as not media-scannable and asking for a visible
                    // notification.
                    if (success) {
                        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                                .addCompletedDownload(dest.getName(), dest.getName(), false, mimeType,
                                        dest.getAbsolutePath(), dest.length(), true);
                    }
                }
                if (success && callback != null) {
                    callback.onFileSaved(path, toUri);
                }
            } catch (Exception e) {
                Log.e("Utility", e.toString());
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until read reports end of stream, yielding the thread between
     * chunks. It closes the output stream but not the input. It returns true or throws, so callers
     * learn of failure only through IOException.
     */
    public static boolean copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int r;
        while ((r = in.read(buf)) > 0) {
            Thread.yield();
            out.write(buf, 0, r);
        }
        out.close();

        return true;

    }

}
