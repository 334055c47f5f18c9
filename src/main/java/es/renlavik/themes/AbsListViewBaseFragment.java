/*
 * Base for fragments that show a list of downloadable themes: it fetches and parses the theme
 * list, caches it in a static list, and lets each row open a popup menu to download, apply or rate
 * a theme. loadXmlFromNetwork calls downloadUrl, then turns each parsed entry into a string map
 * that adapters can read by key. The overflow listener sends menu choices to downloadTheme, which
 * starts a DownloaderAsync, or to showRateDialog. That dialog calls sendRating, which stores the
 * rating locally and, when it changed, sends it with postRating. The static state (themesList,
 * ratingValue, lastTime) is shared by every instance for the life of the process.
 */
package es.renlavik.themes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import es.renlavik.themes.activities.SimpleImageActivity;

public abstract class AbsListViewBaseFragment extends BaseFragment {

    /**
     * Must be assigned by the subclass before onResume runs, because applyScrollListener calls a
     * method on it without a null check.
     */
    protected AbsListView listView;
    protected ProgressBar loadingBar;

    /**
     * With these defaults, image loading keeps running during a normal scroll and pauses only
     * while the list is flinging.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;

    protected static final String URL = ThemeSettings.themesUrl;
    protected static final String URL_THEMES = Constants.ServerUrls.THEMES_DEBUG_URL;
    protected static final boolean useMemoryCache = false;

    /**
     * Flags shared by all instances, because they are static.
     */
    protected static boolean newTheme = false;
    protected static boolean updatedTheme = false;
    public static boolean refresh = false;

    /**
     * Holds the fetch time stored by the previous load, read from preferences before it is
     * overwritten with the current time.
     */
    protected static long lastTime;

    /**
     * Static cache of the parsed theme list, so later fragments reuse it without another download;
     * it is reloaded only when null or empty.
     */
    public static ArrayList<HashMap<String, String>> themesList;
    /**
     * Rating chosen in the most recently opened rate dialog, read by that dialog's submit button;
     * static, so it is shared by all dialogs.
     */
    static float ratingValue;

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set on every resume, so a listView replaced by the subclass still gets
        // pause-on-scroll behaviour.
        applyScrollListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the image viewer at the given list position; the two extras tell it which fragment to
     * show and which item to start from.
     */
    protected void startImagePagerActivity(int position) {
        Intent intent = new Intent(getActivity(), SimpleImageActivity.class);
        intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
        startActivity(intent);
    }

    private void applyScrollListener() {
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
    }

    /**
     * Removes an image from the disk and memory caches once per URI; updatedImages records the
     * URIs already handled, so later calls for the same URI leave the freshly loaded copy alone.
     */
    protected static void deleteCache(String sImageUri) {
        if (!updatedImages.contains(sImageUri)) {
            DiskCacheUtils.removeFromCache(sImageUri, ImageLoader.getInstance().getDiscCache());
            MemoryCacheUtils.removeFromCache(sImageUri, ImageLoader.getInstance().getMemoryCache());
            updatedImages.add(sImageUri);
        }
    }

    /**
     * Returns the cached list when it already has entries; otherwise it records the fetch time,
     * downloads and parses the XML, and builds one map per theme.
     */
    protected ArrayList<HashMap<String, String>> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {

        // A cached empty list counts as not loaded, so a failed fetch (which leaves themesList
        // empty) is tried again on the next call.
        if (themesList == null || themesList.size() <= 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            lastTime = prefs.getLong("lastTime", 0);
            SharedPreferences.Editor editor = prefs.edit();
            // The new time is saved before the download starts, so it advances even when the fetch
            // then fails.
            editor.putLong("lastTime", System.currentTimeMillis());
            editor.commit();

            themesList = new ArrayList<HashMap<String, String>>();
            InputStream stream = null;
            ThemeListParser xmlParser = new ThemeListParser();
            List<ThemeListParser.ThemeInfo> lEntries = null;

            try {
                stream = downloadUrl(urlString);
                lEntries = xmlParser.parse(stream);
            } catch (IOException e) {
                Toast.makeText(getActivity(), R.string.unableToLoadContent, Toast.LENGTH_SHORT).show();
                return null;
            } catch (XmlPullParserException e) {
                Log.e(e.toString(), "Error parsing XML.");
                return null;
            } finally {
                // The stream is closed in every case, including after a parse error.
                if (stream != null) {
                    stream.close();
                }
            }

            // Each map uses fixed keys ("title", "date", "version", "total", "today", "rate",
            // "wp") that list adapters read back. For example, an entry with title "Dark" and rate
            // "4.2:10" gives the map {title=Dark, rate=4.2:10, ...}.
            for (ThemeListParser.ThemeInfo entry : lEntries) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", entry.title);
                map.put("date", entry.date);
                map.put("version", entry.version);
                map.put("total", entry.total);
                map.put("today", entry.today);
                map.put("rate", entry.rate);
                map.put("wp", entry.wp);

                themesList.add(map);
            }

            return themesList;
        } else {
            return themesList;
        }
    }

    /**
     * Opens a GET connection with a 15 s connect timeout and a 10 s read timeout and returns its
     * body stream; the caller must close it.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        InputStream stream = conn.getInputStream();

        return stream;
    }

    /**
     * Click handler for a row's overflow button; it holds that row's theme name, date and rating
     * text so the menu actions can use them.
     */
    protected static class OnOverflowSelectedListener implements View.OnClickListener {

        private Context mContext;
        private String sName;
        private String sDate;
        private String sRate;

        public OnOverflowSelectedListener(Context context, String name, String date, String rate) {
            this.mContext = context;
            this.sName = name;
            this.sDate = date;
            this.sRate = rate;
        }

        @Override
        public void onClick(View v) {
            PopupMenu popupMenu = new PopupMenu(mContext, v);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Items not handled here return false, so the menu system can pass them on.
                    boolean bReturn = true;
                    switch (item.getItemId()) {
                        case R.id.item_apply:
                            downloadTheme(mContext, sName, sDate, true);
                            break;
                        case R.id.item_download:
                            downloadTheme(mContext, sName, sDate, false);
                            break;
                        case R.id.item_rate:
                            showRateDialog(mContext, sName, sRate);
                            break;
                        default:
                            bReturn = false;
                            break;
                    }
                    return bReturn;
                }
            });

            popupMenu.inflate(R.menu.menu_pager);
            popupMenu.show();
        }
    }

    /**
     * Fades an image in over 500 ms only the first time its URI finishes loading; later loads of
     * the same URI, for example when a row is recycled, appear at once.
     */
    protected static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized because image-loading callbacks from every list share it.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Builds a confirm dialog to download, or download and apply, a theme into a themes folder
     * under external storage.
     */
    protected static void downloadTheme(final Context context, final String sTheme, String sDate, boolean apply) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle((apply) ? R.string.menu_item_apply : R.string.menu_item_download);
        alertDialog.setMessage(sTheme);

        final String sXml = sTheme + ".xml";

        final File themeFile = new File(Environment.getExternalStorageDirectory(),
                "Telegram/Themes/" + sXml);

        // The date is in seconds and becomes milliseconds to compare with File.lastModified. If it
        // contains "N", the last character is dropped first: "1500N" gives 1500 * 1000 = 1500000
        // ms. Any other non-numeric text throws NumberFormatException.
        final Long themeTime = (sDate.contains("N")) ?
                Long.parseLong(sDate.substring(0, sDate.length() - 1)) * 1000l
                : Long.parseLong(sDate) * 1000l;

        // A local file newer than the server date changes the message to say the theme already
        // exists.
        if (themeFile.exists()) {
            Long fileTime = themeFile.lastModified();
            if (fileTime > themeTime) {
                alertDialog.setMessage(context.getString(R.string.themeExists, sTheme));
            }
        }

        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String sState = Environment.getExternalStorageState();
                // Downloads only when external storage is mounted; otherwise pressing yes does
                // nothing. The old file is deleted first so the new download replaces it.
                if (Environment.MEDIA_MOUNTED.equals(sState)) {
                    if (themeFile.exists()) {
                        themeFile.delete();
                    }
                    DownloaderAsync mDownloaderAsync = new DownloaderAsync(context, sXml, apply);
                    mDownloaderAsync.execute(ThemeSettings.themesUrl + sXml);
                }
            }
        });

        // When applying and the local copy is already newer, an extra button lets the user apply
        // it through the other DownloaderAsync constructor, without deleting the file first.
        if (apply && themeFile.exists() && themeFile.lastModified() > themeTime) {
            alertDialog.setNeutralButton(R.string.menu_item_apply, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DownloaderAsync mDownloaderAsync = new DownloaderAsync(context, sXml, 2, true);
                    mDownloaderAsync.execute(ThemeSettings.themesUrl + sXml);
                }
            });
        }
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows a rating dialog. The star bar and the number above it show the user's own saved
     * rating, while the count view shows the rating text for the theme.
     */
    protected static void showRateDialog(final Context mContext, final String title, final String ratingText) {
        final Dialog rankDialog = new Dialog(mContext);
        rankDialog.setContentView(R.layout.rating_dialog);
        rankDialog.setCancelable(true);
        rankDialog.setCanceledOnTouchOutside(false);
        // The title text is wrapped in a font tag so that it is drawn in white.
        rankDialog.setTitle(Html.fromHtml("<font color='#ffffff'>" + title + "</font>"));

        final TextView tv = rankDialog.findViewById(android.R.id.title);
        if (tv != null) {
            tv.setGravity(Gravity.CENTER);
        }

        RatingBar bigRatingValue = rankDialog.findViewById(R.id.rating_dialog_bar);

        // Star colours: on Lollipop and later each of the three progress layers gets its own
        // filter; older versions tint the whole drawable. Any failure is only logged, so the
        // dialog still opens with the default stars.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LayerDrawable stars = (LayerDrawable) bigRatingValue.getProgressDrawable();
                stars.getDrawable(0).setColorFilter(0xFF888888, PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(1).setColorFilter(0xFF444444, PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(2).setColorFilter(0xFF4DB6AC, PorterDuff.Mode.SRC_ATOP);
            } else {
                Drawable stars = bigRatingValue.getProgressDrawable();
                DrawableCompat.setTint(stars, 0xFF4DB6AC);
                bigRatingValue.setProgressDrawable(stars);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

        final TextView text = rankDialog.findViewById(R.id.rating_dialog_text);
        final TextView tvCount = rankDialog.findViewById(R.id.rating_dialog_count);

        String mRateValue = ratingText;
        String mRateCount = "";
        // Rating text of the form "value:count" is split at the first colon, so "4.25:12" gives
        // value "4.25" and count "12"; text without a colon is used whole as the value.
        if (ratingText != null && ratingText.contains(":")) {
            mRateValue = ratingText.substring(0, ratingText.indexOf(":"));
            mRateCount = ratingText.substring(ratingText.indexOf(":") + 1, ratingText.length());
            Log.e(title, mRateCount + "");
        }

        int savedRate = preferences.getInt(title + ".rate", 0);
        text.setText(savedRate + "");

        float mRate;
        // With no value text, the user's saved rating is shown instead; text that is not a number
        // throws NumberFormatException.
        if (mRateValue == null || mRateValue.equals("")) {
            mRate = savedRate;
        } else {
            mRate = Float.parseFloat(mRateValue);
        }

        // Rounds to two decimals, for example 3.456 → 345.6 → 346 → 3.46; the cast makes the
        // division a float division.
        float rate = (float) Math.round(mRate * 100) / 100;

        if (mRateCount.equals("")) {
            tvCount.setText(rate + "");
        } else {
            tvCount.setText(rate + "\n(" +  mRateCount + ")");
        }

        // The bar starts at the saved rating, not the server value, so submitting without touching
        // it sends the same rating again.
        ratingValue = savedRate;

        bigRatingValue.setRating(Math.round(ratingValue));
        bigRatingValue.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingValue = rating;
                text.setText(ratingValue + "");
            }
        });

        Button btnSubmit = rankDialog.findViewById(R.id.rating_dialog_button);
        // Submitting sends the current ratingValue, closes the dialog and confirms the rounded
        // value in a toast.
        btnSubmit.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                sendRating(mContext, title, ratingValue);
                rankDialog.dismiss();
                Toast.makeText(mContext, title + ": " + Math.round(ratingValue), Toast.LENGTH_SHORT).show();
            }
        });

        rankDialog.show();

        /* Title divider color */
        int dividerId = rankDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = rankDialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Ignores values outside 0–5, stores the rating rounded to an int under "<name>.rate", and
     * posts it only when it differs from the stored value. For example, a stored 3 with a new 3.5
     * saves and posts "4", while a stored 4 with a new 4.0 posts nothing.
     */
    private static void sendRating(Context mContext, String name, float value) {
        if (value < 0 || value > 5)
            return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String key = name + ".rate";
        int savedRating = preferences.getInt(key, 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, Math.round(value));
        editor.commit();

        if (savedRating != value) {
            postRating post = new postRating(mContext);
            post.execute(key, Math.round(value) + "");
        }
    }

    /**
     * Posts one rating off the UI thread; args[0] is the preference key ending in ".rate" and
     * args[1] is the rounded rating.
     */
    public static class postRating extends AsyncTask<String, Integer, Void> {
        Context mContext;

        public postRating(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // automatically done on worker thread (separate from UI thread)
        protected Void doInBackground(final String... args) {
            // The device id is optional: when it is null, both the "ID" field and the Referer
            // header are left out.
            String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                // The payload is a JSON object sent as the single form field "json".
                JSONObject jobj = new JSONObject();
                jobj.put("T", args[0]);
                if (deviceId != null) {
                    jobj.put("ID", deviceId);
                }
                jobj.put("R", args[1]);

                HttpClient httpclient = new DefaultHttpClient();

                String urlScript = Constants.ServerUrls.HTTPS_BASE + "logs/ratings/rating.php";

                InputStream is = null;

                // http post
                try {
                    HttpPost httppost = new HttpPost(urlScript);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                    nameValuePairs.add(new BasicNameValuePair("json", jobj.toString()));

                    // The theme name is the key without its last dot and what follows, so
                    // "My.Theme.rate" gives "My.Theme".
                    String name = args[0].substring(0, args[0].lastIndexOf('.'));
                    if (deviceId != null) {
                        httppost.addHeader("Referer", name + ":" + deviceId);
                    }

                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(httppost);

                    // Only the response body is opened and closed; its content is never read, so
                    // the result of the request has no effect on the app.
                    if (response != null) {
                        is = response.getEntity().getContent();
                    }

                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Does nothing after the task finishes.
         */
        protected void onPostExecute(Void result) {
        }
    }
}
