/*
 * Shared base for theme-list screens. It adds the per-theme popup menu (download, author contact,
 * rating, link copy, report), the report dialog that posts a form to a remote endpoint, and
 * image-cache eviction for refreshed previews. The popup listener calls the static helpers, and
 * the contact item starts ContactLookupTask, which opens a profile link from the fetched text.
 * Subclasses must assign listView before onResume, which attaches an image-loader scroll listener
 * to it. The report dialog and sendReport share the static selectedReportIndex and reportReasons,
 * so the last dialog opened owns that state.
 */
package es.renlavik.themes.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import cz.msebera.android.httpclient.Header;

import es.renlavik.themes.App;
import es.renlavik.themes.R;
import es.renlavik.themes.ThemeSettings;
import es.renlavik.themes.ThemeUtils;
import es.renlavik.themes.util.AppVerifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ThemeListFragment extends BaseMenuFragment {

    public static boolean isReportEnabled = false;
    protected static boolean updatedTheme, newTheme;
    /**
     * Position of the checked radio button, or -1 when none is checked; sendReport sends this
     * number alongside the reason text taken from reportReasons.
     */
    static int selectedReportIndex;
    /**
     * Rebuilt on every showReportDialog call with seven entries; its order matches the radio
     * buttons, so indexes 0 to 3 need no details and 4 to 6 do.
     */
    static List<String> reportReasons;
    protected AbsListView listView;
    protected ProgressBar progressBar;
    /**
     * Passed to PauseOnScrollListener: image loading keeps running during a normal scroll but
     * pauses during a fling.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;

    public static void copyLink(Context context, String theme) {
        try {
            String url = "https://themes.example/theme/" + theme;
            // Devices below API 11 only have the older text clipboard, so the link goes in as
            // plain text there and as a labelled ClipData elsewhere.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(url);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("label", url);
                clipboard.setPrimaryClip(clip);
            }
            // The toast shows the theme name that was passed in, not the full link.
            Toast.makeText(context, context.getString(R.string.Copied, theme), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure, such as a missing clipboard service, is only logged, and the toast is
            // then skipped.
            Log.e("Copying: ", e.toString());
        }
    }

    /**
     * Evicts an image URL from the disk and memory caches at most once: the URL is recorded in
     * ThemeSettings.pending, and later calls with the same URL do nothing while it stays there.
     */
    protected static void removeFromCaches(String url) {
        List<String> pending = ThemeSettings.pending;
        if (!pending.contains(url)) {
            DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiscCache());
            MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
            pending.add(url);
        }
    }

    /**
     * Builds a label such as "v2.1 (45)". If neither the given package nor the beta fallback is
     * installed, the label becomes "v (-1)". The recursion stops because the fallback name
     * contains "beta".
     */
    private static String getVersionInfo(Context context, String packageName) {
        String versionName = "";
        int versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // Concatenating with "" turns a null versionName into the text "null" rather than
            // throwing.
            versionName = "" + packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to the beta package when the given one isn't installed
            if (!packageName.contains("beta"))
                return getVersionInfo(context, "org.telegram.plus.beta");
            versionCode = -1;
        }
        return "v" + versionName + " (" + versionCode + ")";
    }

    /**
     * Collects the report, device details and the last stored download and apply errors into form
     * fields, then posts them without blocking the caller; the outcome is shown only as toasts.
     */
    private static void sendReport(final Context context, String themeTitle, String details, String reportReason) {

        final RequestParams params = new RequestParams();

        params.put("title", themeTitle);
        params.put("reportId", selectedReportIndex);
        params.put("report", reportReason);
        params.put("msg", details);
        params.put("id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("packageName", context.getPackageName());
        params.put("ver", getVersionInfo(context, context.getPackageName()));
        params.put("model", Build.BRAND + " " + Build.MODEL);
        params.put("aVer", Build.VERSION.RELEASE);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Stored error strings default to "-" when none were saved.
        params.put("E0", sharedPreferences.getString("downloadError", "-"));
        params.put("E1", sharedPreferences.getString("applyError", "-"));

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the hash of the first signing certificate is sent; if the package info or
            // signatures are missing, the field is left out and the report still goes ahead.
            params.put("hashcode", "" + packageInfo.signatures[0].hashCode());
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        final AsyncHttpClient client = new AsyncHttpClient();
        client.post(AppVerifier.decodeKeyHash(), params, new AsyncHttpResponseHandler() {

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String s = null;
                try {
                    s = new String(response, "UTF-8");
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        String success = jsonObject.getString("success");
                        String reason = jsonObject.getString("reason");

                        // The server sends "success" as a string. Code 1 with reason "ok" confirms
                        // the report, 1 with any other reason shows nothing, 0 shows a generic
                        // error, and -1 shows the server's own reason text.
                        int code = Integer.parseInt(success);
                        if (code == 1) {
                            if (reason.equals("ok"))
                                Toast.makeText(context, context.getString(R.string.ReportSent), Toast.LENGTH_SHORT).show();
                        } else if (code == 0) {
                            Toast.makeText(context, context.getString(R.string.ReportError), Toast.LENGTH_SHORT).show();
                        } else if (code == -1) {
                            Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Gives specific messages for 404 and 500; every other status, including 0 when no
                // response arrived, falls into the generic connectivity message.
                switch (statusCode) {
                    case 404:
                        Toast.makeText(context, "Requested resource not found", Toast.LENGTH_SHORT).show();
                        break;
                    case 500:
                        Toast.makeText(context, "Something went wrong at server end", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(context, "Unexpected Error occured! " + statusCode + " [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {

            }

        });
    }

    public static void showReportDialog(final Context context, final String title) {
        final AlertDialog dialog;
        // Reset so that a choice left over from an earlier dialog can't satisfy the OK check
        // before the user picks again.
        selectedReportIndex = -1;

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.radiobutton_dialog, null);
        final EditText input = promptsView
                .findViewById(R.id.editTextDialogUserInput);
        RadioGroup radioGroup = promptsView.findViewById(R.id.radio_group);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle(context.getString(R.string.menu_item_report));
        alertDialogBuilder.setMessage(title);

        alertDialogBuilder
                .setPositiveButton(R.string.btnOK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String s = input.getText().toString();
                                // && binds tighter than ||, so this reads (index in 0..3) or
                                // (index of 4 or more and more than four characters of text). For
                                // example, index 2 with empty text sends, and index 5 with "abc"
                                // shows the toast.
                                if (selectedReportIndex > -1 &&
                                        selectedReportIndex < 4 ||
                                        (selectedReportIndex >= 4 && s.length() > 4)
                                        ) {
                                    sendReport(context, title, s, reportReasons.get(selectedReportIndex));
                                } else
                                    Toast.makeText(context, "Please add report details", Toast.LENGTH_SHORT).show();


                            }
                        })
                .setNegativeButton(R.string.cancel,
                        null);

        dialog = alertDialogBuilder.create();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button follows only the text length here, whatever reason is checked; the
                // click handler above still re-checks the selection before sending.
                if (s.length() > 4)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                else
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        reportReasons = new ArrayList<>();
        reportReasons.add(context.getString(R.string.Report1));
        reportReasons.add(context.getString(R.string.Report2));
        reportReasons.add(context.getString(R.string.Report3));
        reportReasons.add(context.getString(R.string.Report4));
        reportReasons.add(context.getString(R.string.Report5));
        reportReasons.add(context.getString(R.string.Report6));
        reportReasons.add(context.getString(R.string.Report7));

        // The listener is set before the buttons are added, but it runs only on user taps after
        // the dialog is shown, so getButton no longer returns null by then.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = group.findViewById(checkedId);
                selectedReportIndex = group.indexOfChild(radioButton);
                // Reasons 4 and up disable OK until the text watcher sees more than four
                // characters. The last reason asks for free details, and the ones before it ask
                // for the other theme's name.
                if (selectedReportIndex >= 4) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    input.setVisibility(View.VISIBLE);
                    input.requestFocus();
                    if (group.getChildCount() - 1 == selectedReportIndex) {
                        input.setHint(R.string.MoreDetails);
                    } else {
                        input.setHint(R.string.NameOfOtherTheme);
                    }
                } else {
                    input.setVisibility(View.GONE);
                    if (selectedReportIndex > -1)
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        // Clears any children from the layout so that child indexes match reportReasons positions
        // one-to-one; indexOfChild above relies on this.
        radioGroup.removeAllViews();
        for (int i = 0; i < reportReasons.size(); i++) {
            RadioButton button = new RadioButton(context);
            button.setText(reportReasons.get(i));
            radioGroup.addView(button);
        }
        dialog.show();
        // AlertDialog creates its buttons during show(), so OK can only be disabled after this
        // call; until a reason is picked, it stays off.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private void configureScrollListener() {
        // Rebuilt on every resume. listView must already be set by the subclass, or this throws.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
    }

    @Override
    public void onResume() {
        super.onResume();
        configureScrollListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static class ContactLookupTask extends AsyncTask<String, Integer, String[]> {

        private Context context;

        /**
         * Holds the Context for the whole lookup, because the result opens an activity or shows a
         * toast.
         */
        public ContactLookupTask(Context context) {
            this.context = context;
        }

        @Override
        protected String[] doInBackground(String... uri) {
            // Only the first three lines of the response are kept.
            String[] text = new String[3];
            try {
                // With no URL given, or on a bad URL or read error, the array stays all null, and
                // onPostExecute then shows the no-details toast.
                if (uri.length > 0) {
                    URL url = new URL(uri[0]);
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                    String inputLine;
                    int i = 0;

                    while (i < text.length && (inputLine = in.readLine()) != null) {
                        text[i] = inputLine;
                        i++;
                    }
                    in.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return text;
        }

        @Override
        protected void onPostExecute(String[] lines) {
            // The second line of the contact file holds the author's Telegram user name
            if (lines[1] != null) {
                // Strips any "user:" marker from the line and appends the rest to the profile URL.
                String handle = "https://telegram.me/" + lines[1].replace("user:", "");

                Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
                chromeIntent.setData(Uri.parse(handle));
                // A missing app to handle the link is logged instead of crashing.
                try {
                    this.context.startActivity(chromeIntent);
                } catch (Exception e) {
                    Log.e("ERROR", e.toString());
                }
            } else
                Toast.makeText(context, R.string.no_details, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Attached per list row; each click builds a fresh popup menu for that row's theme file name,
     * date and rating.
     */
    protected static class PopupClickListener implements View.OnClickListener {

        private Context context;
        private String theme;
        private String date;
        private String handle;
        private String rate;
        private PopupMenu popupMenu;

        public PopupClickListener(Context context, String theme, String date, String rate) {
            this.context = context;
            this.theme = theme;
            this.date = date;
            this.rate = rate;
            // The handle is everything before the first dot, e.g. "dark.blue.attheme" gives
            // "dark"; a theme name with no dot makes substring throw while the listener is built.
            this.handle = theme.substring(0, theme.indexOf("."));
        }

        private void showPopupMenu(View view) {
            popupMenu = new PopupMenu(context, view);
            try {
                // Adds a disabled header showing the second dot-separated part of the name, e.g.
                // "blue" for "dark.blue.attheme". A name with only one part throws here, and the
                // menu opens without the header.
                popupMenu.getMenu().add(theme.split("\\.")[1]).setEnabled(false);
            } catch (Exception e) {
                Log.e("PopupMenu", e.toString());
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.item_apply:
                            ThemeUtils.showApplyOrDownloadDialog(context, theme, date, true);
                            App.getInstance().logEvent("Popup", "Apply", theme);
                            return true;
                        case R.id.item_download:
                            ThemeUtils.showApplyOrDownloadDialog(context, theme, date, false);
                            App.getInstance().logEvent("Popup", "Download", theme);
                            return true;
                        case R.id.item_contact:
                            // Fetches a text file named after the handle from the base address
                            // that AppVerifier returns; the lookup runs on the thread pool, so it
                            // can overlap other AsyncTasks.
                            new ContactLookupTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppVerifier.decodeKey5Alt() + handle + ".txt");
                            App.getInstance().logEvent("Popup", "Contact", handle);
                            return true;
                        case R.id.item_rate:
                            ThemeUtils.showRatingDialog(context, theme, rate);
                            App.getInstance().logEvent("Popup", "Rate", theme);
                            return true;
                        case R.id.item_copy_link:
                            copyLink(context, theme);
                            App.getInstance().logEvent("Popup", "Copy", theme);
                            return true;
                        case R.id.item_report:
                            showReportDialog(context, theme);
                            App.getInstance().logEvent("Popup", "Report", theme);
                            return true;
                        default:
                            // The header item and any unhandled ids count as consumed, so clicking
                            // them just closes the menu.
                            return true;
                    }
                }
            });
            popupMenu.inflate(R.menu.menu_pager);
            // Apply is hidden from this menu, so only download is offered from the list popup.
            popupMenu.getMenu().findItem(R.id.item_apply).setVisible(false);
            popupMenu.show();
        }

        @Override
        public void onClick(View v) {
            // Errors while building or showing the menu are logged, so a click can't crash the
            // list.
            try {
                showPopupMenu(v);
            } catch (Exception e) {
                Log.e("PopupMenu", e.toString());
            }
        }
    }


}
