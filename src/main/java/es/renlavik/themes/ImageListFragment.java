/*
 * Shows the downloadable themes as a searchable, sortable list with an ad banner. onCreateView
 * registers a connectivity receiver. When a broadcast reports a network, the receiver refreshes
 * the static Wi-Fi and mobile flags, and if either is set it starts DownloadXmlTask. That task's
 * result is sorted by the saved "menuSort" code and handed to a new ImageAdapter. The same
 * "menuSort" preference is shared by the sort menu, sortAdapter and every row's getView, which
 * uses it to number rows and tint the sorted column, while search text goes to the adapter's
 * ValueFilter, which narrows the rows and sets the text getView highlights.
 */
package es.renlavik.themes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import es.renlavik.themes.activities.SimpleImageActivity;

public class ImageListFragment extends AbsListViewBaseFragment {
    /**
     * Only used by the screenshot click handlers, where INDEX + 2, i.e. 2, is sent to
     * SimpleImageActivity as the fragment index extra.
     */
    public static final int INDEX = 0;
    SharedPreferences preferences;
    ImageAdapter adapter;
    /**
     * Static, so both connection flags are shared by every instance of this fragment;
     * updateConnectedFlags rewrites both, and loadPage starts a download only when one of them is
     * true.
     */
    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;
    /**
     * Written by NetworkReceiver on each connectivity broadcast: true for any active network,
     * false when there is none; it decides whether the loading bar is shown and a download tried.
     */
    public static boolean refreshDisplay = false;
    private NetworkReceiver receiver;
    AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for sortAdapter, which reads the saved sort code from it when called with -2.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when the fragment has no activity, and null is then returned as the view.
        View rootView = null;
        if (getActivity() != null) {
            // The cast requires the host to be an AppCompatActivity, for its support action bar.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            actionBar = activity.getSupportActionBar();
            actionBar.setTitle(R.string.themes);
            // Register BroadcastReceiver to track connection changes.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // A recreated view replaces the receiver its previous view registered.
            if (receiver != null) getActivity().unregisterReceiver(receiver);
            receiver = new NetworkReceiver();
            // Registered on the activity rather than on the view, so this fragment must unregister
            // it itself, which onDestroy does.
            getActivity().registerReceiver(receiver, filter);
            rootView = inflater.inflate(R.layout.image_list, container, false);
            loadingBar = rootView.findViewById(R.id.loadingBar);
            listView = (ListView) rootView.findViewById(R.id.list);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                if (SimpleImageActivity.hideNavBar) {
                    Resources r = getResources();
                    // Adds 26 dp of top padding when hideNavBar is set, converted to pixels and
                    // rounded, e.g. density 1.5 gives 39 + 0.5, truncated to 39.
                    float px = 26 * (r.getDisplayMetrics().density);
                    listView.setPadding(0, (int) (px + 0.5f), 0, 0);
                }
            }
            // Filtering goes through the adapter's ValueFilter from the search menu instead of
            // typing into the list.
            listView.setTextFilterEnabled(false);
            mAdView = rootView.findViewById(R.id.adView);
            // A fresh ad request is built and loaded each time the view is created.
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Sets the static connection flags from the current network before any broadcast
            // arrives.
            updateConnectedFlags();
        }
        return rootView;
    }

    /**
     * Wires the search action to the adapter's filter; both callbacks return false while no
     * adapter exists yet, so SearchView treats the query as unhandled.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // Empty text, as when the search box is cleared, still reaches the adapter filter
                // below, which then restores the full list.
                if (TextUtils.isEmpty(newText)) {
                    listView.clearTextFilter();
                } else {
                    listView.setFilterText(newText);
                }
                boolean res = false;
                if (adapter != null) {
                    // Filtering is asynchronous, so this returns before the rows change.
                    adapter.getFilter().filter(newText);
                    res = true;
                }
                return res;
            }

            public boolean onQueryTextSubmit(String query) {
                boolean res = false;
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                    res = true;
                }
                return res;
            }
        });
    }

    /**
     * Each sort item toggles between two codes kept in the "menuSort" preference, re-sorts with
     * sortAdapter and installs a new adapter. E.g. with menuSort 2 (title), choosing the name item
     * gives 21 (title Z–A); choosing it again gives 2. Date toggles between 0 and -1, where -1
     * reverses the list instead of sorting it. A missing preference reads as -1 here, so the first
     * date choice yields 0.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        final SharedPreferences.Editor editor = preferences.edit();
        boolean result = false;
        // Every selected item is marked checked, including items passed on to the superclass.
        item.setChecked(true);
        int sortBy;
        sortBy = preferences.getInt("menuSort", -1);
        switch (item.getItemId()) {
            case R.id.menuSortDate:
                if (sortBy == 0) {
                    sortBy = -1;
                } else {
                    sortBy = 0;
                }
                break;
            case R.id.menuSortName:
                if (sortBy == 2) {
                    sortBy = 21;
                } else {
                    sortBy = 2;
                }
                break;
            case R.id.menuSortVersion:
                if (sortBy == 3) {
                    sortBy = 31;
                } else {
                    sortBy = 3;
                }
                break;
            case R.id.menuSortRating:
                if (sortBy == 4) {
                    sortBy = 41;
                } else {
                    sortBy = 4;
                }
                break;
            case R.id.menuSortDownloads:
                if (sortBy == 1) {
                    sortBy = 11;
                } else {
                    sortBy = 1;
                }
                break;
            case R.id.menuSortDownloadsToday:
                if (sortBy == 12) {
                    sortBy = 13;
                } else {
                    sortBy = 12;
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Saved before the new adapter is set, because getView reads menuSort from preferences for
        // every row it builds.
        editor.putInt("menuSort", sortBy);
        editor.commit();
        // Passing null makes sortAdapter work on a shallow copy of themesList, so each choice
        // sorts the list in the order themesList holds, not the previous result.
        ArrayList<HashMap<String, String>> temp = sortAdapter(null, sortBy);
        // A null result, when themesList is null, leaves the current adapter in place and reports
        // the item as unhandled.
        if (temp != null) {
            // A new adapter starts unfiltered with no filter text, so a search applied to the old
            // adapter no longer narrows the rows.
            adapter = new ImageAdapter(getActivity(), temp);
            ((ListView) listView).setAdapter(adapter);
            result = true;
        }
        return result;
    }

    /**
     * Orders sortList in place by the code opt and returns it; a null sortList means a shallow
     * copy of themesList, and opt -2 means the saved menuSort, defaulting to 0. Codes: -1
     * reverses, 0 date, 1 downloads, 2 title, 3 version, 4 rating; 11, 21, 31 and 41 use the UP or
     * ZA comparators for downloads, title, version and rating, 12 is downloads today and 13 its UP
     * variant. Any other code returns the list unchanged.
     */
    private ArrayList<HashMap<String, String>> sortAdapter(ArrayList<HashMap<String, String>> sortList, int opt) {
        try {
            if (sortList == null) {
                sortList = (ArrayList<HashMap<String, String>>) themesList.clone();
            }
            if (opt == -2) {
                opt = preferences.getInt("menuSort", 0);
            }
            switch (opt) {
                case -1:
                    Collections.reverse(sortList);
                    break;
                case 0:
                    Collections.sort(sortList, new CompareByDate());
                    break;
                case 1:
                    Collections.sort(sortList, new CompareByDownloads());
                    break;
                case 2:
                    Collections.sort(sortList, new CompareByTitle());
                    break;
                case 3:
                    Collections.sort(sortList, new CompareByVersion());
                    break;
                case 4:
                    Collections.sort(sortList, new CompareByRating());
                    break;
                case 11:
                    Collections.sort(sortList, new CompareByDownloadsUP());
                    break;
                case 12:
                    Collections.sort(sortList, new CompareByDownloadsToday());
                    break;
                case 13:
                    Collections.sort(sortList, new CompareByDownloadsTodayUP());
                    break;
                case 21:
                    Collections.sort(sortList, new CompareByTitleZA());
                    break;
                case 31:
                    Collections.sort(sortList, new CompareByVersionUp());
                    break;
                case 41:
                    Collections.sort(sortList, new CompareByRatingUp());
                    break;
            }
        } catch (NullPointerException ex) {
        }
        return sortList;
    }

    /**
     * This class only clears refresh; when the fragment resumes with it raised, the rows are
     * rebuilt once and the flag is reset.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (refresh) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            refresh = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // displayedImages is static on AnimateFirstDisplayListener, so it would otherwise outlive
        // the fragment; it is emptied here.
        AnimateFirstDisplayListener.displayedImages.clear();
        // Unregisters BroadcastReceiver when the fragment is destroyed.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Reads the active network once; a null or disconnected network clears both flags.
     */
    private void updateConnectedFlags() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            // Only Wi-Fi and mobile networks count. Any other active type, such as Ethernet,
            // leaves both flags false, and loadPage then starts no download.
            wifiConnected = (activeInfo.getType() == ConnectivityManager.TYPE_WIFI);
            mobileConnected = (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE);
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }

    /**
     * Called only from NetworkReceiver, after it refreshed the flags and showed the loading bar;
     * the task hides the bar when it finishes.
     */
    private void loadPage() {
        if (wifiConnected || mobileConnected) {
            // AsyncTask subclass
            DownloadXmlTask task = new DownloadXmlTask();
            // doInBackground reads only urls[0], so URL_THEMES is the single URL downloaded.
            task.execute(URL_THEMES);
        } else {
            // No task starts, so nothing else would hide the loading bar the receiver showed.
            dismissProgressBar();
        }
    }

    /**
     * INVISIBLE hides the bar but keeps its layout space.
     */
    private void dismissProgressBar() {
        loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Inner rather than static, so it reaches the fragment's loading bar and methods; each
     * broadcast re-reads the network and either starts a reload or reports that nothing can be
     * loaded.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with a null context is ignored.
            if (context != null) {
                ConnectivityManager connMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // Any active network (Wi-Fi or mobile) allows the list to be refreshed.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    refreshDisplay = true;
                } else if (networkInfo != null) {
                    refreshDisplay = true;
                } else {
                    // No network connection, so the content can't be downloaded.
                    refreshDisplay = false;
                    // With no network this toast and the "unable to load" toast below are both
                    // shown.
                    Toast.makeText(context, R.string.connectionLost, Toast.LENGTH_SHORT).show();
                }
                // Refreshed here so loadPage decides from the network just read, not from the
                // state at view creation.
                updateConnectedFlags();
                if (refreshDisplay) {
                    // Shown before loadPage, which hides it again itself when no download starts.
                    loadingBar.setVisibility(View.VISIBLE);
                    loadPage();
                } else {
                    Toast.makeText(getActivity(), R.string.unableToLoadContent, Toast.LENGTH_SHORT).show();
                    dismissProgressBar();
                }
            }
        }
    }

    // Uses AsyncTask to download the themes list in the background.
    private class DownloadXmlTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
        /**
         * Any exception while loading or parsing is swallowed and becomes a null result, which
         * onPostExecute treats as a cancellation.
         */
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... urls) {
            ArrayList<HashMap<String, String>> result = null;
            try {
                result = loadXmlFromNetwork(urls[0]);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            // Hidden for both outcomes; on failure onCancelled hides it a second time, which
            // changes nothing.
            dismissProgressBar();
            if (result == null) {
                // Called directly, so a failed download gets the same hide-and-toast handling as a
                // cancelled one; the task itself isn't cancelled.
                onCancelled();
            } else {
                // With no list view the downloaded result is dropped.
                if (listView != null) {
                    // Passing the result makes sortAdapter sort it in place by the saved menuSort,
                    // defaulting to date order (code 0).
                    adapter = new ImageAdapter(getActivity(), sortAdapter(result, -2));
                    ((ListView) listView).setAdapter(adapter);
                }
                // updatedImages is emptied only after a successful load.
                updatedImages.clear();
            }
        }

        @Override
        protected void onCancelled() {
            dismissProgressBar();
            // The toast is skipped when the fragment no longer has an activity.
            if (getActivity() != null) Toast.makeText(getActivity(), R.string.cancelled, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Static nested adapter holding the full list (data) and the rows currently shown
     * (filteredData); both start as the same list and only ValueFilter replaces filteredData. Each
     * getView reads the sort code from preferences to number and tint rows, and marks new or
     * updated themes by comparing their date with lastTime.
     */
    private static class ImageAdapter extends BaseAdapter {
        private String filterString;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private ArrayList<HashMap<String, String>> data;
        private ArrayList<HashMap<String, String>> filteredData;
        private LayoutInflater inflater;
        private DisplayImageOptions options;
        private Context mContext;
        ValueFilter valueFilter = new ValueFilter();
        /**
         * Formats each theme's date, in milliseconds, as two-digit day, month and year in the
         * default time zone.
         */
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");


        /**
         * With a null context no field is set, so getCount reports 0 and the list stays empty.
         */
        ImageAdapter(Context context, ArrayList<HashMap<String, String>> map) {
            if (context != null) {
                try {
                    mContext = context;
                    data = map;
                    filteredData = map;
                    inflater = LayoutInflater.from(context);
                    // Images are cached on disk but not in memory and decoded as RGB_565, two
                    // bytes per pixel instead of four, with EXIF orientation applied.
                    options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.ic_stub)
                            .showImageForEmptyUri(R.drawable.ic_empty)
                            .showImageOnFail(R.drawable.ic_error)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .considerExifParams(true)
                            .build();
                } catch (NullPointerException ex) {
                }
            }
        }

        @Override
        public int getCount() {
            // Counts the filtered rows, so positions passed to getView index filteredData.
            return filteredData != null ? filteredData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            if (filteredData.size() != 0 && filteredData != null) {
                item = filteredData.get(position);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            long itemId = 0;
            if (filteredData.size() != 0 && filteredData != null) {
                // Uses the first index of an equal map, so for two maps with the same entries at
                // positions 2 and 5, position 5 gets id 2.
                itemId = filteredData.indexOf(getItem(position));
            }
            return itemId;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }

        public Filter getFilter() {
            if (valueFilter == null) {
                valueFilter = new ValueFilter();
            }
            return valueFilter;
        }

        /**
         * filterString is null until ValueFilter first runs and "" once the search is cleared;
         * getView highlights titles only for a non-null value.
         */
        public String getFilterValue() {
            String result = "";
            if (valueFilter != null) {
                result = filterString;
            }
            return result;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            int sortBy = preferences.getInt("menuSort", 0);
            int color = 0xff80CBC4;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_image_new, parent, false);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.title);
                holder.image = convertView.findViewById(R.id.image);
                holder.image2 = convertView.findViewById(R.id.image2);
                holder.image3 = convertView.findViewById(R.id.image3);
                holder.label = convertView.findViewById(R.id.label);
                holder.date = convertView.findViewById(R.id.date);
                holder.version = convertView.findViewById(R.id.version);
                holder.counter = convertView.findViewById(R.id.counter);
                // Tinting happens only for newly inflated rows, so a recycled row keeps the tint
                // from the sort code in effect when it was inflated. Codes below 1, i.e. 0 and -1,
                // tint the date; 3 and 31 the version; the download codes tint the counter and its
                // icon.
                if (sortBy < 1) {
                    holder.date.setTextColor(color);
                } else if (sortBy == 3 || sortBy == 31) {
                    holder.version.setTextColor(color);
                } else if (sortBy == 1 || sortBy == 11 || sortBy == 12 || sortBy == 13) {
                    Drawable downloadIcon = mContext.getResources().getDrawable(R.drawable.ic_file_download);
                    downloadIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    ((ImageView) convertView.findViewById(R.id.counter_icon)).setImageDrawable(downloadIcon);
                    holder.counter.setTextColor(color);
                }
                convertView.setTag(holder);
                holder.overflow = convertView.findViewById(R.id.item_overflow);
                holder.ratingBar = convertView.findViewById(R.id.ratingBar);
                // If the SDK version is >= 21 apply color on lollipop
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Layers 0 and 1 get dark grey and layer 2 the teal accent; a progress
                        // drawable that isn't a LayerDrawable throws ClassCastException, which is
                        // caught and leaves the default colours.
                        LayerDrawable stars = (LayerDrawable) holder.ratingBar.getProgressDrawable();
                        stars.getDrawable(0).setColorFilter(0xFF444444, PorterDuff.Mode.SRC_ATOP);
                        stars.getDrawable(1).setColorFilter(0xFF444444, PorterDuff.Mode.SRC_ATOP);
                        stars.getDrawable(2).setColorFilter(0xFF4DB6AC, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        LayerDrawable layerDrawable = (LayerDrawable) holder.ratingBar.getProgressDrawable();
                        DrawableCompat.setTint(DrawableCompat.wrap(layerDrawable.getDrawable(0)), Color.DKGRAY);
                        DrawableCompat.setTint(DrawableCompat.wrap(layerDrawable.getDrawable(1)), Color.DKGRAY);
                        DrawableCompat.setTint(DrawableCompat.wrap(layerDrawable.getDrawable(2)), 0xFF4DB6AC);
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Unlike the tints above, the title tint is applied on every call, for sort codes 2
            // and 21.
            if (sortBy == 2 || sortBy == 21) {
                holder.title.setTextColor(color);
            }
            //TODO: Refactor BIG time!
            final String TOTAL = "total";
            final String TODAY = "today";
            final String TITLE = "title";
            final String VERSION = "version";
            final String DATE = "date";
            final String RATE = "rate";
            HashMap<String, String> themeMap = null;
            String title = "";
            String version = "2.0.0.0";
            String date = "";
            String counter = "0";
            // newTheme and updatedTheme are not locals; they are reset here for each row, then set
            // from this row's date.
            newTheme = false;
            updatedTheme = false;

            Long tTime = 0L;
            // A lastTime of 0 marks every row as new.
            if (lastTime == 0L) {
                newTheme = true;
            }
            if ((filteredData != null) && (filteredData.size() > 0)) {
                themeMap = filteredData.get(position);
                final String themeTitle = themeMap.get(TITLE);
                // Download sorts number the rows: codes 1 and 12 count up, so position 2 shows "3.
                // Title"; 11 and 13 count down from getCount, so with 10 rows position 0 shows
                // "10. Title".
                if ((sortBy == 1) || (sortBy == 12)) {
                    title = position + 1 + ". " + themeTitle;
                } else if ((sortBy == 11) || (sortBy == 13)) {
                    title = getCount() - position + ". " + themeTitle;
                } else {
                    title = themeTitle;
                }
                version = themeMap.get(VERSION);
                if (themeMap.get(TOTAL) != null) {
                    counter = themeMap.get(TOTAL);
                }
                // For the two today sorts the counter shows the today value instead of the total.
                if (sortBy == 12 || sortBy == 13) {
                    counter = themeMap.get(TODAY);
                }
                String sDate = themeMap.get(DATE);
                // A trailing 'N' marks a theme added since the list was last loaded, i.e. a new theme
                try {
                    if (sDate.contains("N")) {
                        newTheme = true;
                        // Drops the last character and turns seconds into milliseconds, e.g.
                        // "1600N" gives 1600000 and marks the theme new; an unparsable value falls
                        // back to 0.
                        tTime = Long.parseLong(sDate.substring(0, sDate.length() - 1)) * 1000;
                    } else {
                        tTime = Long.parseLong(themeMap.get(DATE)) * 1000;
                    }
                } catch (NumberFormatException ex) {
                    tTime = 0L;
                }
                date = formatter.format(new Date((tTime)));
                String tempRate = themeMap.get(RATE);
                String rawRate = tempRate;
                if (tempRate != null) {
                    // A rate such as "4.5:12" keeps only the part before the colon, here 4.5; the
                    // raw string is passed unchanged to the rate dialog.
                    if (tempRate.contains(":")) {
                        tempRate = tempRate.substring(0, tempRate.indexOf(":"));
                    }
                }
                float rateValue;
                if (tempRate == null || tempRate.equals("")) {
                    // Without a rate in the data, the rating stored in preferences under the title
                    // plus ".rate" is shown, defaulting to 0.
                    rateValue = preferences.getInt(themeTitle + ".rate", 0);
                } else {
                    rateValue = Float.parseFloat(tempRate);
                }
                holder.ratingBar.setRating(rateValue);
                // OnTouch hack to avoid the call to listview onItemClicklistener
                holder.ratingBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true consumes every touch, so the list's item click never
                        // fires from the bar and the dialog opens only on release.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            showRateDialog(mContext, themeTitle, rawRate);
                        }
                        return true;
                    }
                });
            }
            // A theme dated after lastTime gets a bold title and an orange update label, or a red
            // new label when newTheme is set; with lastTime 0 every row with a positive parsed
            // date shows as new. Other rows go back to normal weight and hide the label, which
            // recycled rows need.
            if (lastTime < tTime) {
                updatedTheme = true;
                holder.title.setTypeface(null, Typeface.BOLD);
                holder.label.setBackgroundColor(0xDDFB8C00);
                holder.label.setText(R.string.update);
                if (newTheme) {
                    holder.label.setBackgroundColor(0xDDE53935);
                    holder.label.setText(R.string.newTheme);
                }
                holder.label.setVisibility(View.VISIBLE);
            } else {
                holder.title.setTypeface(null, Typeface.NORMAL);
                holder.label.setVisibility(View.INVISIBLE);
            }
            try {
                // With no row data themeMap is null; the NullPointerException is caught and the
                // previous listener stays.
                holder.overflow.setOnClickListener(new OnOverflowSelectedListener(mContext, themeMap.get(TITLE), themeMap.get(DATE), themeMap.get(RATE)));
            } catch (NullPointerException npEx) {
                npEx.printStackTrace();
            }

            // E.g. filter "dark" on "Midnight Dark": the lowercased title holds it at index 9, so
            // characters 9 to 12 turn bold and teal. The span is built on the bare title, so a
            // download-sort number prefix isn't shown while a filter matches. An empty filter
            // matches at 0 and the plain title is used.
            if (getFilterValue() != null) {
                final String lowerFilter = getFilterValue();
                final String plainTitle = themeMap.get("title");
                final String lowerTitle = plainTitle.toLowerCase(Locale.US);
                int startPos = lowerTitle.indexOf(lowerFilter.toLowerCase(Locale.US));
                int endPos = startPos + lowerFilter.length();
                if (startPos != -1) {
                    if (lowerFilter.length() > 0) {
                        holder.title.setTextColor(Color.WHITE);
                    }
                    Spannable spannable = new SpannableString(plainTitle);
                    ColorStateList highlightColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{0xFF4DB6AC});
                    TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, highlightColor, null);
                    spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (lowerFilter.length() > 0) {
                        holder.title.setText(spannable);
                    } else {
                        holder.title.setText(title);
                    }
                } else {
                    // A title without the filter text (the filter changed before its rows arrived)
                    // is shown plain, so a recycled row never keeps another theme's title.
                    holder.title.setText(title);
                }
            } else {
                holder.title.setText(title);
            }
            holder.date.setText(date);
            holder.counter.setText(counter);
            holder.version.setText(version);
            // Each theme has three screenshots named from its title with _main, _chat and
            // _contacts suffixes; positions 0, 1 and 2 go to SimpleImageActivity as the image
            // position extra.
            final String url = URL + themeMap.get(TITLE) + "_main.jpg";
            if (updatedTheme) {
                // deleteCache runs for updated themes before the tag check, so it is called even
                // when the image isn't reloaded below.
                deleteCache(url);
            }
            // The URL kept as the view's tag skips a reload and a new click listener when a
            // recycled view already shows this image.
            if (holder.image.getTag() == null || !holder.image.getTag().equals(url)) {
                ImageLoader.getInstance().displayImage(url, holder.image, options, animateFirstListener);
                holder.image.setTag(url);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, SimpleImageActivity.class);
                        intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", INDEX + 2);
                        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
                        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", url);
                        mContext.startActivity(intent);
                    }
                });
            }
            final String url2 = URL + themeMap.get(TITLE) + "_chat.jpg";
            if (updatedTheme) {
                deleteCache(url2);
            }
            if (holder.image2.getTag() == null || !holder.image2.getTag().equals(url2)) {
                ImageLoader.getInstance().displayImage(url2, holder.image2, options, animateFirstListener);
                holder.image2.setTag(url2);

                holder.image2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, SimpleImageActivity.class);
                        intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", INDEX + 2);
                        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 1);
                        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", url2);
                        mContext.startActivity(intent);
                    }
                });
            }
            final String url3 = URL + themeMap.get(TITLE) + "_contacts.jpg";
            if (updatedTheme) {
                deleteCache(url3);
            }
            if (holder.image3.getTag() == null || !holder.image3.getTag().equals(url3)) {
                ImageLoader.getInstance().displayImage(url3, holder.image3, options, animateFirstListener);
                holder.image3.setTag(url3);

                holder.image3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, SimpleImageActivity.class);
                        intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", INDEX + 2);
                        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 2);
                        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", url3);
                        mContext.startActivity(intent);
                    }
                });
            }
            return convertView;
        }

        /**
         * Matches the title case-insensitively as a substring against the full data list, keeping
         * its order; empty text restores the full list.
         */
        private class ValueFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Kept lowercased both for matching here and for getView's highlighting through
                // getFilterValue.
                filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                if (constraint != null && constraint.toString().length() > 0) {

                    ArrayList<HashMap<String, String>> lst = data;
                    int count = lst.size();
                    // Sized to the full list, the most rows a match can keep.
                    ArrayList<HashMap<String, String>> filterList = new ArrayList<HashMap<String, String>>(count);
                    for (int i = 0; i < lst.size(); i++) {
                        String themeName = lst.get(i).get("title");
                        if (themeName.toLowerCase().contains(filterString)) {
                            filterList.add(lst.get(i));
                        }
                    }

                    results.count = filterList.size();
                    results.values = filterList;
                } else {
                    results.count = data.size();
                    results.values = data;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result invalidates the list instead of only signalling a change.
                filteredData = (ArrayList<HashMap<String, String>>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * Child views of one row, looked up once when the row is inflated and stored as its tag, so
     * recycled rows skip the lookups.
     */
    static class ViewHolder {
        TextView title;
        TextView date;
        TextView label;
        TextView counter;
        TextView version;
        ImageView image;
        ImageView image2;
        ImageView image3;
        ImageView overflow;
        RatingBar ratingBar;
    }
}
