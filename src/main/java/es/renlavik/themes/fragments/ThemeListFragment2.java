/*
 * Shows the theme catalogue held in the shared ThemeSettings.entries list as a searchable,
 * sortable ListView. onCreateView reads the category, refresh flag and query from the arguments
 * and registers a connectivity receiver. Unless a refresh was requested, it also starts
 * LoadThemesTask, which narrows the shared list on a background thread and then hands a sorted
 * result to a new ThemeAdapter. The search view drives the adapter's ThemeFilter, and the options
 * menu stores a sort code in the menuSort preference and rebuilds the adapter. getView reads that
 * same preference to colour and number each row. When a refresh was requested,
 * ConnectivityReceiver decides when to build the adapter from the existing entries through
 * refreshAdapter.
 */
package es.renlavik.themes.fragments;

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
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import es.renlavik.themes.App;
import es.renlavik.themes.DownloadedTheme;
import es.renlavik.themes.FavouriteTheme;
import es.renlavik.themes.R;
import es.renlavik.themes.ThemeSettings;
import es.renlavik.themes.ThemeUtils;
import es.renlavik.themes.activities.ImagePagerActivity;
import es.renlavik.themes.activities.SimpleImageActivity;
import es.renlavik.themes.callbacks.MessageListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements MessageListener so that a tap on a row title can be routed back into this fragment's
 * search view through showMessage. listView and progressBar are inherited fields that are assigned
 * in onCreateView.
 */
public class ThemeListFragment2 extends ThemeListFragment implements MessageListener{

    /**
     * Replaced with a new adapter after each load, sort change or refresh rather than updated in
     * place. It is null until then, which the search listener and onResume check for.
     */
    ThemeAdapter themeAdapter;

    /**
     * Category code from the "cat" argument: 0 or less keeps every theme, 1 to 49 matches a
     * category id, 52 favourites and 53 downloaded. Any other value from 50 up goes through the
     * one-day date scan, where only 50 and 51 add rows.
     */
    private int category ;
    /**
     * Both flags are static, so they are shared by every instance, and updateNetworkState rewrites
     * them from the active network.
     */
    private static boolean onWifi = false;
    private static boolean onMobile = false;
    /**
     * Written only by ConnectivityReceiver, and only when it gets past its early returns.
     */
    public static boolean hasConnection;

    MenuItem searchMenuItem;

    SearchView searchView;
    /**
     * When true, onCreateView does not start LoadThemesTask, and ConnectivityReceiver is the path
     * that builds the adapter.
     */
    private boolean refreshRequested;
    View rootView;
    SharedPreferences preferences;
    /**
     * Guards against a second registration: onCreateView registers and sets this, onPause clears
     * it, and onResume registers again only when it is false.
     */
    private boolean receiverRegistered;
    /**
     * Query from the "query_string" argument. refreshAdapter applies it to the search view once
     * and then sets it back to null.
     */
    String queryString;
    private ConnectivityReceiver connectivityReceiver;

    /**
     * The list the adapter was built from. It is null until LoadThemesTask runs, in which case
     * onOptionsItemSelected ends up sorting a clone of the entries instead.
     */
    ArrayList<HashMap<String, String>> themes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sortThemes reads menuSort from these preferences when it is called with sort -2.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only menu_main's items, whatever was added before, including by
        // the super call.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);

        searchMenuItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {

                    // The rows themselves are narrowed by the adapter's ThemeFilter below. Passing
                    // an empty query to it restores the full list.
                    if (TextUtils.isEmpty(query)) {
                        listView.clearTextFilter();
                    } else {
                        listView.setFilterText(query);
                    }
                    // Before the adapter exists, the query is neither applied nor stored.
                    // Returning false then leaves the event to SearchView's default handling.
                    if (themeAdapter !=null) {
                        themeAdapter.getFilter().filter(query);
                        return true;
                    }else{
                        return false;
                    }
                }

                @Override
                public boolean onQueryTextSubmit(String query) {

                    if (themeAdapter !=null) {
                        themeAdapter.getFilter().filter(query);
                        return true;
                    }else{
                        return false;
                    }
                }
            }
        );
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every step below needs the host activity, so with no activity no view is built.
        if (getActivity() == null) {
            return null;
        }

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        // getArguments must not be null here. A missing "cat" reads as 0, which keeps every theme.
        category = getArguments().getInt("cat");
        refreshRequested = getArguments().getBoolean("refresh",false);
        queryString = getArguments().getString("query_string");

        connectivityReceiver = new ConnectivityReceiver();
        // The receiver is registered here and unregistered in onPause.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        receiverRegistered = true;

        rootView = inflater.inflate(R.layout.image_list, container, false);
        progressBar = rootView.findViewById(R.id.loadingBar);
        listView = rootView.findViewById(R.id.list);

        // Image loading through the shared ImageLoader is paused while the list scrolls and while
        // it flings, which the two true flags select.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
        listView.setOnScrollListener(listener);
        // The list's built-in text filter is switched off; searching goes through ThemeAdapter's
        // Filter instead.
        listView.setTextFilterEnabled(false);

        // From Lollipop the list can take part in nested scrolling with its parent. Older versions
        // instead get a 60dp bottom padding, for example 120px at a density of 2.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setNestedScrollingEnabled(true);
        } else {
            listView.setPadding(listView.getListPaddingLeft(),listView.getListPaddingTop(),listView.getListPaddingRight(),(int)(60 * getResources().getDisplayMetrics().density));
        }

        // Sets the static network flags from the current network before any loading starts.
        updateNetworkState();

        // With refreshRequested or null entries no task runs here, and the list stays without an
        // adapter until refreshAdapter sets one. The thread-pool executor keeps the task from
        // queueing behind other AsyncTasks on the default serial executor.
        if (!refreshRequested && ThemeSettings.entries != null) {
            new LoadThemesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Only when ads are shown: each layout pass hides the ad holder while the visible window
        // is clearly shorter than the root view, and shows it again otherwise.
        if (!App.adFree) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener stays attached across layout passes, including ones after the
                    // fragment has lost its activity.
                    if (getActivity()==null) return;

                    final FrameLayout lay = getActivity().findViewById(R.id.ad_holder);
                    if (lay == null) return;

                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);

                    // Example: a root height of 2000px has a 15% threshold of 300. A visible
                    // bottom of 1200 gives a difference of 800, so the holder is set GONE; a
                    // bottom of 1950 gives 50, so it is set VISIBLE.
                    int heightDiff = rootView.getRootView().getHeight() - r.bottom;

                    // IF Height difference is more than 15% of the screen height, keyboard is probably visible
                    if (heightDiff <= rootView.getRootView().getHeight() * 0.15d) {
                        lay.setVisibility(View.VISIBLE);
                    } else {
                        lay.setVisibility(View.GONE);
                    }
                }
            });
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // isReportEnabled is a static one-shot flag: when it is set, the rows are redrawn once and
        // the flag is cleared so later resumes skip this.
        if (ThemeListFragment.isReportEnabled) {
            if (themeAdapter !=null) {
                themeAdapter.notifyDataSetChanged();
            }
            ThemeListFragment.isReportEnabled = false;
        }

        // The first onResume after onCreateView finds the flag already true, so the receiver is
        // only registered again after an onPause.
        if (!receiverRegistered) {
            getActivity().registerReceiver(connectivityReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // FadeInImageListener fades an image only when its URI is not in this queue, so clearing
        // it makes thumbnails fade in again when the view is rebuilt.
        ThemeSettings.queue.clear();
    }

    /**
     * Sorts themes in place and returns the same list. With null it sorts a clone of entries, so
     * the shared list is not reordered. A sort of -2 means "use the saved menuSort preference". -1
     * is the reversed date order. Any unknown code leaves the order unchanged. A
     * NullPointerException, such as from null entries, or a NumberFormatException from a malformed
     * value is logged, and the list is returned as it stands, which may be null.
     */
    private ArrayList<HashMap<String, String>> sortThemes(ArrayList<HashMap<String, String>> themes, int sort) {

        try {
            if (themes == null) {
                // ArrayList.clone is shallow: the maps are shared with entries, and only the order
                // of the clone is private.
                themes = (ArrayList<HashMap<String, String>>) ThemeSettings.entries.clone();
            }

            if (sort == -2) {
                // With no saved preference the code is 0, which is newest date first.
                sort = preferences.getInt("menuSort", 0);
            }

            // Codes come in pairs that onOptionsItemSelected toggles between: 0/-1, 1/11, 12/13,
            // 2/21, 3/31 and 4/41. Each case sorts the given list in place.
            switch (sort) {
                case 0: {
                    Collections.sort(themes,new BaseMenuFragment.DateDescComparator());
                    break;
                }
                case 1: {
                    Collections.sort(themes,new BaseMenuFragment.TotalDescComparator());
                    break;
                }
                case 2: {
                    Collections.sort(themes,new BaseMenuFragment.TitleAscComparator());
                    break;
                }
                case 21: {
                    Collections.sort(themes,new BaseMenuFragment.TitleDescComparator());
                    break;
                }
                case 3: {
                    Collections.sort(themes,new BaseMenuFragment.VersionDescComparator());
                    break;
                }
                case 31: {
                    Collections.sort(themes,new BaseMenuFragment.VersionAscComparator());
                    break;
                }
                case 4: {
                    Collections.sort(themes,new BaseMenuFragment.RateThresholdComparator());
                    break;
                }
                case 41: {
                    Collections.sort(themes,new BaseMenuFragment.RateComparator());
                    break;
                }
                case 11: {
                    Collections.sort(themes,new BaseMenuFragment.TotalAscComparator());
                    break;
                }
                case 12: {
                    Collections.sort(themes,new BaseMenuFragment.TodayDescComparator());
                    break;
                }
                case 13: {
                    Collections.sort(themes,new BaseMenuFragment.TodayAscComparator());
                    break;
                }

                // -1 is stored when date sort is tapped while already active: oldest first.
                case -1:
                    Collections.sort(themes,new BaseMenuFragment.DateDescComparator());
                    // Collections.sort is stable, so reversing the descending result also reverses
                    // the order of themes that share a date.
                    Collections.reverse(themes);
                    break;
            }

        } catch (NullPointerException | NumberFormatException ex) {
            Log.e("", ex.toString());
        }
        return themes;
    }

    /**
     * doInBackground reads the shared entries and the fragment fields category and themes off the
     * UI thread. onPostExecute then builds and attaches the adapter on the UI thread.
     */
    private class LoadThemesTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {

            // This is the shared list itself, not a copy. When category is 0 or less, the sort in
            // onPostExecute therefore reorders ThemeSettings.entries in place.
            themes = ThemeSettings.entries ;

            // Only a positive category narrows the list into tmp; otherwise themes is returned
            // unchanged.
            if (category > 0) {

                // Sized to the full list because any number of themes may match.
                ArrayList<HashMap<String, String>> tmp = new ArrayList<>(themes.size());

                if (category < 50) {

                    for (int i = 0; i < themes.size(); i++) {
                        // A theme with no "cat" value never matches a real category.
                        String item = themes.get(i).get("cat");
                        if (item!=null) {
                            if(item.contains(",")){
                                String[] items = item.split(",");
                                // A "cat" value holds one id or up to three comma-separated ids.
                                // For example "4,12" matches category 4 or 12. A trailing comma
                                // such as "4," splits to a single element.
                                if (items[0].equals(""+ category) || (items.length > 1 && items[1].equals(""+ category)) || (items.length > 2 && items[2].equals(""+ category))){
                                    tmp.add(themes.get(i));
                                }
                            }else if (item.equals("" + category)){
                                tmp.add(themes.get(i));
                            }
                        }
                    }
                } else {

                    // The virtual lists rely on date order. The loop for 50 and 51 stops at the
                    // first theme older than a day, and that only works when the newest themes
                    // come first. The shared list keeps the order of its last sort, whatever the
                    // menuSort preference says now, so a copy of it is put in date order.
                    themes = sortThemes(null, 0);

                    if (category == 52) { //favorites

                        // Knowing the favourite count lets the scan stop at the last match. For
                        // example, with 3 favourites it breaks after the third hit. If a stored
                        // favourite title is no longer in the list, the scan runs to the end.
                        int count = FavouriteTheme.count();

                        if (count > 0) {

                            // This runs on the background thread, so the progress bar is changed
                            // through runOnUiThread.
                            showProgressOnUiThread();

                            int c = 0;
                            // Traverse the theme list
                            for (int i = 0; i < themes.size(); i++) {

                                if (FavouriteTheme.isFavourite(themes.get(i).get("title"))) {
                                    c++;
                                    tmp.add(themes.get(i));
                                    if (c == count) {
                                        break;
                                    }
                                }

                            }

                            hideProgressOnUiThread();

                        } else {

                            // With no favourites, tmp stays empty, so the list shows no rows and
                            // only the toast explains why.
                            if (getActivity() != null) {

                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast t = Toast.makeText(getActivity(), getString(R.string.Empty).toUpperCase(), Toast.LENGTH_SHORT);
                                        t.setGravity(Gravity.CENTER, 0, 0);
                                        t.show();
                                    }
                                });
                            }
                        }

                    } else if (category == 53) { //downloaded themes

                        // Same scan as for favourites, counting matches against DownloadedTheme so
                        // the loop can stop early.
                        int count = DownloadedTheme.count();

                        if (count > 0) {
                            int c = 0;

                            showProgressOnUiThread();

                            // Traverse the theme list
                            for (int i = 0; i < themes.size(); i++) {

                                if (DownloadedTheme.isDownloaded(themes.get(i).get("title"))) {
                                    c++;
                                    tmp.add(themes.get(i));

                                    if (c == count) {
                                        break;
                                    }
                                }

                            }

                            hideProgressOnUiThread();

                        } else {

                            if (getActivity() != null) {

                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast t = Toast.makeText(getActivity(), getString(R.string.Empty).toUpperCase(), Toast.LENGTH_SHORT);
                                        t.setGravity(Gravity.CENTER, 0, 0);
                                        t.show();
                                    }
                                });
                            }

                        }


                    } else {

                        long date;
                        // now is read once, so every theme is measured against the same instant.
                        long now = System.currentTimeMillis();

                        // Traverse the theme list, new and updated themes should be near the list beginning
                        for (int i = 0; i < themes.size(); i++) {
                            String item = themes.get(i).get("date");
                            // A malformed value is skipped.
                            if (item !=null && item.matches("\\d+N?")) {
                                // Dates are in seconds, and an optional trailing "N" is stripped
                                // before parsing. "1000N" and "1000" both become 1,000,000 ms;
                                // only the first can be added for category 50.
                                if (item.contains("N")) {
                                    // This strips the trailing "N" before parsing.
                                    date = Long.parseLong(item.substring(0,item.length()-1)) * 1000;
                                    // 24 * 3600000 is 86,400,000 ms, one day. Both branches break
                                    // on the first older theme of either kind, so category 50 also
                                    // stops at an old theme without "N".
                                    if ((now - date) > 24 * 3600000) {
                                        break;
                                    } else if (category==50) {
                                        tmp.add(themes.get(i));
                                    }
                                } else {
                                    date = Long.parseLong(item) * 1000;
                                    if ((now - date) > 24 * 3600000) {
                                        break;
                                    } else if (category==51) {
                                        tmp.add(themes.get(i));
                                    }
                                }

                            }

                        }


                    }
                }

                // From here themes is the private filtered list, so the sort in onPostExecute
                // leaves the shared entries alone.
                themes = tmp;

            }


            // onPostExecute only checks this value for null; the adapter is built from the field
            // themes, which holds the same list.
            return themes;

        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> files) {
            hideProgress();

            // For a null list no adapter is created, and the task is marked cancelled.
            if (files == null) {
                this.cancel(true);
            } else {

                // The saved menuSort order is applied here, after filtering, so the user's sort
                // also governs category 50 to 53 lists that were scanned in date order.
                themeAdapter = new ThemeAdapter(getActivity(), sortThemes(themes,-2));
                ((ListView) listView).setAdapter(themeAdapter);

                // Only a non-empty list produces a message, such as a category name followed by
                // the theme count. The string used depends on whether the count is exactly 1.
                int count = themes.size();

                if (count > 0) {
                    // Any failure while building or showing the message is only printed, so the
                    // adapter still gets its selection listener below.
                    if (getActivity()!=null) try {
                        StringBuilder sb = new StringBuilder();

                        String cat = ThemeUtils.getCategoryName(getActivity(), category);

                        sb.append(cat);
                        sb.append(": ");
                        sb.append(getActivity().getResources().getString((count==1?R.string.xTheme:R.string.xThemes),count));
                        showSnackbarOrToast(sb.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // With this listener in place, a tap on a row title ends up in showMessage on this
                // fragment.
                themeAdapter.setSelectionListener(ThemeListFragment2.this);

            }

        }

        @Override
        protected void onCancelled() {

            // Runs on the UI thread when the task is cancelled, including the cancel(true) call in
            // onPostExecute for a null list.
            try {
                hideProgress();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * A SimpleImageActivity host shows the message in its own snackbar, placed using its top
     * padding; any other host gets a short toast.
     */
    private void showSnackbarOrToast(String message) {
        if (getActivity() instanceof SimpleImageActivity) {
            ((SimpleImageActivity) getActivity()).showPlusSnackbar(((SimpleImageActivity) getActivity()).getTopPadding(),message,null,false);
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showMessage(String query) {
        if (query != null && searchMenuItem != null && searchView != null) {
            MenuItemCompat.expandActionView(searchMenuItem);
            searchView.setQuery(query, true);
            searchView.clearFocus();
        }
    }

    /**
     * Static, so it holds no reference to the fragment. allThemes keeps the list given at
     * construction, while shownThemes is what the rows show and what ThemeFilter swaps out.
     */
    private static class ThemeAdapter extends BaseAdapter implements Filterable{

        private Context context;
        private MessageListener selectionListener;
        private DisplayImageOptions displayOptions;
        /**
         * One listener instance is shared by every image request this adapter makes.
         */
        private ImageLoadingListener imageListener = new ThemeAdapter.FadeInImageListener();
        /**
         * Tints for the favourite icon: favoriteColor when the title is a favourite, regularColor
         * otherwise.
         */
        private final int favoriteColor = 0xFFFFCC80;
        private final int regularColor = 0xFF404040;
        private LayoutInflater inflater;
        /**
         * Both start as the same list reference. A search points shownThemes at a new matching
         * list, and an empty search points it back at allThemes.
         */
        private ArrayList<HashMap<String, String>> shownThemes;
        private ArrayList<HashMap<String, String>> allThemes;

        /**
         * Lower-cased text of the latest search. It is null before any search, and getView
         * highlights matches only once it is set.
         */
        private String lastQuery;
        ThemeFilter filter = new ThemeFilter();
        private boolean showImages = true;
        /**
         * Short row date. The date tap builds its own longer format with seconds.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");

        ThemeAdapter(Context context, ArrayList<HashMap<String, String>> themes) {

            // With a null context every other field stays null, so getCount reports 0 and the list
            // shows no rows.
            if (context==null) return;

            try {
                this.context = context;
                this.allThemes = themes;
                this.shownThemes = themes;

                inflater = LayoutInflater.from(context);

                // Shows a stub while loading and caches on disk but not in memory. RGB_565 stores
                // 2 bytes per pixel instead of the 4 of ARGB_8888.
                displayOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ic_stub)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

            }catch (NullPointerException ex) {
            }
        }

        /**
         * filter is created with the adapter, so in practice this returns lastQuery, which is null
         * until the first search.
         */
        public String currentFilter() {

            if (filter == null) {
                return "";
            }

            return lastQuery;
        }

        /**
         * The pager gets the full-size preview URL and the page index: 0 for main, 1 for chat and
         * 2 for contacts.
         */
        private void openImagePager(String url, int position) {
            Intent intent = new Intent(context, ImagePagerActivity.class);
            intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", url);
            intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
            context.startActivity(intent);
        }

        public int getCount() {
            if (shownThemes != null) {
                return shownThemes.size();
            }
            return 0;
        }

        public Object getItem(int pos) {
            if (shownThemes.size() == 0 || shownThemes == null) {
                return null;
            }
            return shownThemes.get(pos);
        }

        public Filter getFilter() {
            if (filter == null) {
                filter = new ThemeFilter();
            }

            return filter;
        }

        /**
         * HashMap equality compares contents, so indexOf returns the first position whose map
         * equals this one.
         */
        public long getItemId(int pos) {
            if (shownThemes.size() == 0 || shownThemes == null) {
                return 0;
            }
            return shownThemes.indexOf(getItem(pos));
        }

        /**
         * Binds one row. The menuSort preference is read on every call because the highlight
         * colours, rank prefixes and counter text all depend on it.
         */
        public View getView(int position, View convertView, final ViewGroup parent) {

            ViewHolder holder;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            int sort = prefs.getInt("menuSort", 0);

            // A new row is inflated and given its sort-dependent colours here. A recycled row
            // keeps the colours it got when it was inflated.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_list_image_new, parent, false);
                holder = new ViewHolder();

                holder.title = convertView.findViewById(R.id.title);
                holder.applyButton = convertView.findViewById(R.id.apply_btn);
                holder.downloadButton = convertView.findViewById(R.id.download_btn);

                // MULTIPLY with grey darkens the buttons' own background drawables.
                holder.applyButton.getBackground().setColorFilter(0xFF555555, PorterDuff.Mode.MULTIPLY);
                holder.downloadButton.getBackground().setColorFilter(0xFF555555, PorterDuff.Mode.MULTIPLY);

                holder.image = convertView.findViewById(R.id.image);
                holder.secondImage = convertView.findViewById(R.id.image2);
                holder.thirdImage = convertView.findViewById(R.id.image3);
                holder.label = convertView.findViewById(R.id.label);
                holder.date = convertView.findViewById(R.id.date);
                holder.version = convertView.findViewById(R.id.version);
                holder.counter = convertView.findViewById(R.id.counter);

                ImageView icon = convertView.findViewById(R.id.counter_icon);
                // Date sorts (0 and -1) highlight the date, version sorts the version, and
                // download sorts swap in a tinted download icon and highlight the counter. Rating
                // sorts hide the icon because the counter then holds "x/y" rating text.
                if (sort < 1) {
                    holder.date.setTextColor(0xFF80CBC4);
                } else if (sort ==3 || sort ==31) {
                    holder.version.setTextColor(0xFF80CBC4);
                } else if (sort == 1 || sort == 11 || sort == 12 || sort == 13) {
                    Resources res = context.getResources();
                    Drawable dr = res.getDrawable(R.drawable.ic_file_download);
                    dr.setColorFilter(0xFF80CBC4, PorterDuff.Mode.MULTIPLY);
                    icon.setImageDrawable(dr);
                    holder.counter.setTextColor(0xFF80CBC4);
                } else if (sort == 4 || sort == 41) {
                    icon.setVisibility(View.GONE);
                }

                // The holder saves repeated findViewById calls when this row is recycled.
                convertView.setTag(holder);

                holder.overflowButton = convertView.findViewById(R.id.item_overflow);
                holder.favoriteIcon = convertView.findViewById(R.id.fav_icon);
                holder.ratingBar= convertView.findViewById(R.id.ratingBar);

                // The three layers of the rating bar's LayerDrawable are tinted: the first two
                // dark grey, the third teal. A progress drawable that is not a LayerDrawable
                // throws ClassCastException, and the stars keep their default colours.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        LayerDrawable stars = (LayerDrawable) holder.ratingBar.getProgressDrawable();
                        stars.getDrawable(0).setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
                        stars.getDrawable(1).setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
                        stars.getDrawable(2).setColorFilter(0xFF4DB6AC, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        LayerDrawable stars = (LayerDrawable) holder.ratingBar.getProgressDrawable();
                        DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(0)), Color.DKGRAY);
                        DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(1)), Color.DKGRAY);
                        DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(2)), 0xFF4DB6AC);
                    }
                } catch (ClassCastException ex) {
                    ex.printStackTrace();
                }

            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Name sorts highlight the title text.
            if (sort==2 || sort==21) holder.title.setTextColor(0xFF80CBC4);

            // newTheme and updatedTheme are reset for each row. newTheme ends up marking "new"
            // ('N' date), and updatedTheme marks a theme newer than the last seen timestamp.
            ThemeListFragment.newTheme = false;
            // Both are static fields on ThemeListFragment, so each bind must reset them before
            // deciding this row's label.
            ThemeListFragment.updatedTheme = false;

            // Defaults for the texts bound below; the fields of the current entry overwrite them.
            String label = "";
            String version = "2.0.0.0";
            String downloads = "0";
            String idate = "";
            long timestamp = 0;

            // timestamp is still 0 here, so this sets newTheme only when ThemeSettings.timestamp
            // is 0. The date parse below can also set it.
            if (ThemeSettings.timestamp == timestamp) {
                ThemeListFragment.newTheme = true;
            }

            try {
                HashMap<String, String> ob = null;
                if (shownThemes != null && shownThemes.size()>0) {
                    ob = shownThemes.get(position);

                    String title = ob.get("title");

                    label = title;
                    // Rank prefixes: sorts 1 and 12 count up from the top. Sorts 11 and 13 count
                    // down, so with 10 rows position 0 reads "10." and the last row "1.".
                    if (sort == 1 || sort ==12) {
                        label = (position+1) + ". " + label;
                    } else if (sort == 11 || sort ==13) {
                        label = (this.getCount()-position) + ". " + label;
                    }

                    version = ob.get("version");
                    if (ob.get("total") != null) downloads = ob.get("total");
                    // The today sorts show today's count in place of the total.
                    if (sort == 12 || sort ==13) downloads = ob.get("today");

                    String date = ob.get("date");

                    try {
                        // A date ending in "N" marks the theme as new; its seconds become
                        // milliseconds either way. A malformed number falls back to 0, which
                        // formats as the epoch.
                        if (date.contains("N")) {
                            ThemeListFragment.newTheme = true;
                            timestamp = Long.parseLong(date.substring(0, date.length()-1)) * 1000;
                        } else {
                            timestamp = Long.parseLong(date) * 1000;
                        }
                    } catch (NumberFormatException ignored) {
                        timestamp = 0;
                    }

                    idate = dateFormat.format(new Date(timestamp));
                    String rate = ob.get("rate");

                    // Rating

                    if (rate != null && (sort == 4 || sort == 41)) {
                        // Rating sorts put the rate text in the counter, for example "4.5:12"
                        // shown as "4.5/12".
                        downloads = rate.replace(":","/");
                    }

                    // The rating is the part before ":", for example 4.5 from "4.5:12". An empty
                    // value falls back to an int saved locally under "<title>.rate", defaulting to
                    // 0.
                    String rateCount = rate;

                    if (rate != null && rate.contains(":")) {
                        rateCount = rate.substring(0, rate.indexOf(":"));
                    }

                    float rating;
                    if (rateCount==null || rateCount.equals("")) {
                        rating = prefs.getInt(title + ".rate", 0);
                    } else {
                        rating = Float.parseFloat(rateCount);
                    }

                    holder.ratingBar.setRating(rating);

                    // Returning true consumes every touch, so the bar cannot be dragged. Lifting
                    // the finger opens the rating dialog instead.
                    holder.ratingBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {

                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                                ThemeUtils.showRatingDialog(context,title,rate);
                            }

                            return true;
                        }
                    });


                    // Details

                    long finalTimestamp = timestamp;
                    // Copied into locals so the anonymous listeners below can capture them;
                    // finalTimestamp exists because timestamp is reassigned above.
                    String total = ob.get("total");
                    String today = ob.get("today");
                    String finalWp = ob.get("wp");
                    String category = ob.get("cat");

                    // A date tap shows a details text: new or update plus the full date, wallpaper
                    // yes or no, rating with votes, total and today downloads, and up to three
                    // category names.
                    holder.date.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Context con = v.getContext();

                            if (con == null) return;
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                            try {

                                StringBuilder sb = new StringBuilder();

                                String wallpaper = "1".equals(finalWp)?
                                        con.getString(R.string.yes):
                                        con.getString(R.string.no);

                                String votes = "";

                                // Example: "4.5:12" gives "4.5" followed by the votes string
                                // formatted with 12. Without ":" only the rate itself is shown.
                                if (rate!=null) {
                                    String[] r = rate.split(":");
                                    if (r.length > 0) {
                                        votes = r[0];
                                        if (r.length>1) {
                                            votes = r[0] + " (" + con.getString(R.string.votes, r[1]) + ")";
                                        }

                                    }
                                }

                                sb.append(date.contains("N")?con.getString(R.string.newTheme):con.getString(R.string.update));
                                sb.append("\n");
                                sb.append(sdf.format(new Date(finalTimestamp)));
                                sb.append("\n\n");
                                sb.append(con.getString(R.string.wallpaper));
                                sb.append(": ");
                                sb.append(wallpaper);
                                sb.append("\n");
                                sb.append(con.getString(R.string.action_sort_by_rating));
                                sb.append(": ");
                                sb.append(votes);
                                sb.append("\n");
                                sb.append(con.getString(R.string.action_sort_by_downloads));
                                sb.append(": ");
                                sb.append(total);
                                sb.append("\n");
                                sb.append(con.getString(R.string.action_sort_by_downloads_today));
                                sb.append(": ");
                                sb.append(today);

                                if (category!=null) {
                                    String cats;

                                    // Up to three comma-separated ids are turned into names. A
                                    // non-numeric id makes Integer.parseInt throw, which the catch
                                    // below reports as a toast.
                                    if (category.contains(",")) {

                                        String[] c = category.split(",");
                                        cats = ThemeUtils.getCategoryName(context,Integer.parseInt(c[0])) + (c.length>1 ? ", " + ThemeUtils.getCategoryName(context,Integer.parseInt(c[1])) : "");

                                        if (c.length>2){
                                            cats += ", " + ThemeUtils.getCategoryName(context,Integer.parseInt(c[2]));
                                        }

                                    } else {
                                        cats = ThemeUtils.getCategoryName(context,Integer.parseInt(category));
                                    }

                                    sb.append("\n");
                                    sb.append(con.getString(R.string.categories));
                                    sb.append(": ");
                                    sb.append(cats);

                                }

                                ThemeUtils.showThemeDetails(con,title,sb.toString(),rate);

                            }catch (Exception ex) {
                                // Any failure is shown to the user as the exception text instead
                                // of the details dialog.
                                Toast.makeText(con, ex.toString(), Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                            }

                        }
                    });

                    // The tap and the long tap on each button pass opposite booleans, so a long
                    // tap on Apply makes the same call as a tap on Download, and the other way
                    // round. Each action is also logged with the title.
                    holder.applyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThemeUtils.showApplyOrDownloadDialog(context, title,date,true);
                            App.getInstance().logEvent("" + App.analyticsCategory,"Button Click Apply", title);
                        }
                    });

                    holder.applyButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ThemeUtils.showApplyOrDownloadDialog(context, title,date,false);
                            App.getInstance().logEvent("" + App.analyticsCategory,"Button LongClick Apply", title);
                            return true;
                        }
                    });

                    holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThemeUtils.showApplyOrDownloadDialog(context, title,date,false);
                            App.getInstance().logEvent("" + App.analyticsCategory,"Button Click Download", title);
                        }
                    });

                    holder.downloadButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ThemeUtils.showApplyOrDownloadDialog(context, title,date,true);
                            App.getInstance().logEvent("" + App.analyticsCategory,"Button LongClick Download", title);
                            return true;
                        }
                    });

                }

                // The title is used for the search highlight, the image URLs, the overflow menu
                // and the favourite state.
                String theme = ob.get("title");

                // NEW or update?

                if (ThemeSettings.timestamp < timestamp) {

                    ThemeListFragment.updatedTheme = true;

                    holder.title.setTypeface(null, Typeface.BOLD);

                    holder.label.setBackgroundColor(0xDDFB8C00);
                    holder.label.setText(R.string.update);

                    if (ThemeListFragment.newTheme) {
                        holder.label.setBackgroundColor(0xDDE53935);
                        holder.label.setText(R.string.newTheme);
                    }

                    holder.label.setVisibility(View.VISIBLE);

                } else {

                    holder.title.setTypeface(null, Typeface.NORMAL);
                    holder.label.setVisibility(View.INVISIBLE);
                }

                // Overflow

                try {
                    // The overflow listener is rebuilt on each bind so a recycled row acts on its
                    // current theme.
                    holder.overflowButton.setOnClickListener(new PopupClickListener(context, theme, ob.get("date"), ob.get("rate")));
                }catch (NullPointerException ex){
                    ex.printStackTrace();
                }

                boolean favorite = false;

                // Display title and label
                if (currentFilter() != null) {

                    String filter = currentFilter();
                    // Matching ignores case. For example, the title "Dark Blue" with the filter
                    // "blue" gives from 5 and to 9, so characters 5 to 8 are bold teal.
                    int from = theme.toLowerCase(Locale.US).indexOf(filter.toLowerCase(Locale.US));
                    int to = from + filter.length();

                    if (from != -1) {

                        if (filter.length()>0) {
                            holder.title.setTextColor(Color.WHITE);
                        }

                        // The highlighted text is the bare title, without any rank prefix that
                        // label carries.
                        Spannable spanString = new SpannableString(theme);
                        ColorStateList myColorStateList = new ColorStateList(
                                new int[][]{new int[]{}},
                                new int[]{0xFF4DB6AC}
                        );

                        TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD,
                                -1, myColorStateList, null);
                        spanString.setSpan(highlightSpan, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (filter.length()>0) {
                            holder.title.setText(spanString);
                        } else {
                            holder.title.setText(label);
                        }

                    }
                } else {
                    holder.title.setText(label);
                }

                holder.date.setText(idate);
                holder.counter.setText(downloads);
                holder.version.setText(version);

                "1".equals(ob.get("wp"));

                // Each theme has three screenshots, main, chat and contacts, each with a thumbnail
                // under themes/thumbs/ and a full preview under themes/.
                String previewUrl = ThemeSettings.baseUrl + "themes/" + theme + "_main.jpg";
                String thumbUrl = ThemeSettings.baseUrl + "themes/thumbs/" + theme + "_main_thumb.jpg";

                // For an updated theme, both URLs go to removeFromCaches before the thumbnail is
                // requested.
                if (ThemeListFragment.updatedTheme) {
                    ThemeListFragment.removeFromCaches(thumbUrl);
                    ThemeListFragment.removeFromCaches(previewUrl);
                }

                // The tag holds the URL last requested for this view. A recycled view showing the
                // same thumbnail is not reloaded, and its click listener is kept.
                if ((holder.image.getTag() == null) || (!holder.image.getTag().equals(thumbUrl))) {
                    if (showImages)
                        ImageLoader.getInstance().displayImage(thumbUrl, holder.image, displayOptions, imageListener);
                    holder.image.setTag(thumbUrl);
                    final String finalPreviewUrl = previewUrl;
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImagePager(finalPreviewUrl, 0);
                        }
                    });
                }

                previewUrl = ThemeSettings.baseUrl + "themes/" + theme + "_chat.jpg";
                thumbUrl = ThemeSettings.baseUrl + "themes/thumbs/" + theme + "_chat_thumb.jpg";

                if (ThemeListFragment.updatedTheme) {
                    ThemeListFragment.removeFromCaches(thumbUrl);
                    ThemeListFragment.removeFromCaches(previewUrl);
                }

                if ((holder.secondImage.getTag() == null) || (!holder.secondImage.getTag().equals(thumbUrl))) {
                    if (showImages)
                        ImageLoader.getInstance().displayImage(thumbUrl, holder.secondImage, displayOptions, imageListener);
                    holder.secondImage.setTag(thumbUrl);
                    final String finalPreviewUrl1 = previewUrl;
                    holder.secondImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImagePager(finalPreviewUrl1, 1);
                        }
                    });
                }

                previewUrl = ThemeSettings.baseUrl + "themes/" + theme + "_contacts.jpg";
                thumbUrl = ThemeSettings.baseUrl + "themes/thumbs/" + theme + "_contacts_thumb.jpg";

                if (ThemeListFragment.updatedTheme) {
                    ThemeListFragment.removeFromCaches(thumbUrl);
                    ThemeListFragment.removeFromCaches(previewUrl);
                }

                if ((holder.thirdImage.getTag() == null) || (!holder.thirdImage.getTag().equals(thumbUrl))) {
                    if (showImages)
                        ImageLoader.getInstance().displayImage(thumbUrl, holder.thirdImage, displayOptions, imageListener);
                    holder.thirdImage.setTag(thumbUrl);
                    final String finalPreviewUrl2 = previewUrl;
                    holder.thirdImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openImagePager(finalPreviewUrl2, 2);
                        }
                    });
                }

                // A null title counts as not a favourite.
                if (theme !=null && FavouriteTheme.isFavourite(theme)) {
                    favorite = true;
                }

                if (favorite) {
                    holder.favoriteIcon.setColorFilter(favoriteColor, PorterDuff.Mode.SRC_IN);
                } else {
                    holder.favoriteIcon.setColorFilter(regularColor, PorterDuff.Mode.SRC_IN);
                }

                // The state and title are kept on the view itself, so the click handler acts on
                // the theme bound last, even after recycling.
                holder.favoriteIcon.setTag(R.string.tag_0,favorite);
                holder.favoriteIcon.setTag(R.string.tag_1,theme);

                holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The tap flips the stored state, tints the icon to match, updates
                        // FavouriteTheme and rebinds the rows. The toast uses the old state, so a
                        // former favourite shows the removed message.
                        boolean isFav = Boolean.valueOf(view.getTag(R.string.tag_0).toString());
                        String favoriteTheme = view.getTag(R.string.tag_1).toString();

                        if (isFav) {
                            ((ImageView) view).setColorFilter(regularColor, PorterDuff.Mode.SRC_IN);
                            FavouriteTheme.remove(favoriteTheme);
                        } else {
                            ((ImageView) view).setColorFilter(favoriteColor, PorterDuff.Mode.SRC_IN);
                            FavouriteTheme.add(favoriteTheme);
                        }

                        notifyDataSetChanged();

                        view.setTag(R.string.tag_0,! isFav);

                        if (view.getContext()!=null) Toast.makeText(view.getContext(), view.getContext().getString(isFav?R.string.RemovedFromFavorites:R.string.AddedToFavorites,favoriteTheme), Toast.LENGTH_SHORT).show();
                    }
                    
                });

                holder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectionListener !=null) {
                            TextView label = (TextView) view;

                            // This recovers the title from the label text by stripping a rank
                            // prefix such as "3. Name". A title that itself contains dots gives
                            // only the part before the first dot.
                            String[] s = label.getText().toString().replaceFirst("^\\d+\\. ", "").split("\\.");

                            // Example: "3. Dark" becomes "Dark", which showMessage then submits as
                            // the search query.
                            String title = s[0].trim();

                            selectionListener.showMessage(title);
                        }
                    }
                });

            } catch (Exception ex) {
                // Any failure while binding is logged, and the row is returned as far as it was
                // bound.
                Log.e("ImageListFragment",ex.toString());
            }

            return convertView;
        }

        public void setSelectionListener(MessageListener listener) {
            selectionListener = listener;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }

        /**
         * Android runs performFiltering on a worker thread and publishResults on the UI thread. A
         * theme matches when its lower-cased title contains the query, so "dark" matches "Midnight
         * Dark".
         */
        private class ThemeFilter extends Filter {
            protected FilterResults performFiltering(CharSequence constraint) {

                // Saved before filtering so getView can highlight the same text once the results
                // are published.
                lastQuery = constraint.toString().toLowerCase();

                FilterResults filterResults = new FilterResults();

                // An empty query publishes allThemes itself, not a copy.
                if (constraint.toString().length() > 0) {

                    int count = allThemes.size();
                    ArrayList<HashMap<String, String>> nlist = new ArrayList<>(count);

                    String filterableString = "";

                    for (int i = 0; i < allThemes.size(); i++) {

                        filterableString = allThemes.get(i).get("title");

                        if (filterableString.toLowerCase().contains(lastQuery)) {
                            nlist.add(allThemes.get(i));
                        }
                    }

                    filterResults.count = nlist.size();
                    filterResults.values = nlist;
                } else {
                    filterResults.count = allThemes.size();
                    filterResults.values = allThemes;
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result invalidates the data set instead of reporting a change.
                shownThemes = (ArrayList<HashMap<String, String>>) results.values;
                if (results.count > 0) {
                    ThemeAdapter.this.notifyDataSetChanged();
                } else {
                    ThemeAdapter.this.notifyDataSetInvalidated();
                }
            }
        }

        /**
         * Fades in each URI only the first time it loads, and then records it in the shared queue.
         * Scrolling back to a row shows its image without the fade until onDestroyView clears the
         * queue.
         */
        private static class FadeInImageListener extends SimpleImageLoadingListener {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    ImageView imageView = (ImageView) view;
                    List<String> queue = ThemeSettings.queue;
                    if (!queue.contains(imageUri)) {
                        FadeInBitmapDisplayer.animate(imageView, 500);
                        queue.add(imageUri);
                    }
                }
            }

        }

    }

    /**
     * Caches the child views of one row, stored as the row's tag by getView.
     */
    static class ViewHolder {
        TextView title;
        Button applyButton;
        Button downloadButton;
        ImageView image;
        ImageView secondImage;
        ImageView thirdImage;
        TextView label;
        TextView date;
        TextView version;
        TextView counter;
        ImageView overflowButton;
        ImageView favoriteIcon;
        RatingBar ratingBar;
    }

    /**
     * Called from doInBackground, so the change is posted to the UI thread.
     */
    private void showProgressOnUiThread() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                }
            });
    }

    private void hideProgressOnUiThread() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                }
            });
    }

    /**
     * Changes the bar directly, so it is used only from UI-thread callbacks: onPostExecute,
     * onCancelled, refreshAdapter and the receiver.
     */
    private void hideProgress() {
        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * With no adapter yet, one is built from the shared entries in the saved order, sorted in
     * place. If the sort throws an exception that sortThemes does not catch, the unsorted list is
     * used. With an adapter, the rows are only redrawn. Any pending queryString is then applied
     * once and cleared.
     */
    private void refreshAdapter() {
        if (listView != null) {
            if (listView.getAdapter() == null) {
                try {
                    themeAdapter = new ThemeAdapter(getActivity(),sortThemes(ThemeSettings.entries,-2));
                } catch (Exception ex) {
                    themeAdapter = new ThemeAdapter(getActivity(), ThemeSettings.entries);
                    ex.printStackTrace();
                }

                ((ListView) listView).setAdapter(themeAdapter);
            } else {
                if (themeAdapter != null) themeAdapter.notifyDataSetChanged();
            }
            themeAdapter.setSelectionListener(this);
            hideProgress();
            if (queryString != null) {
                try {
                    MenuItemCompat.expandActionView(searchMenuItem);
                    searchView.setQuery(queryString, true);
                    searchView.clearFocus();
                }catch (Exception e) {
                    e.printStackTrace();
                }

                queryString = null;
            }
        }
    }

    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null) return;

            // Without a refresh request the load was started by onCreateView, so only the progress
            // bar is hidden.
            if (!refreshRequested) {
                hideProgress();
                return;
            }

            long refreshTime = ThemeSettings.getInstance().getLastUpdate();
            long now = System.currentTimeMillis();

            // If the entries were updated within the timeout they are shown; otherwise any list of
            // more than one theme is shown too. Only a stale list that is null or holds at most
            // one theme reaches the network check.
            if (now - refreshTime < ThemeSettings.getInstance().getTimeout()) {
                ThemeListFragment2.this.refreshAdapter();
                return;
            } else {
                ArrayList<HashMap<String, String>> themes = ThemeSettings.entries;
                if (themes != null && themes.size() > 1) {
                    ThemeListFragment2.this.refreshAdapter();
                    return;
                }
            }

            NetworkInfo activeInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            // Any active network, Wi-Fi or not, counts as a connection. Only no active network
            // shows the connection-lost toast.
            if (activeInfo != null && (activeInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                hasConnection = true;
            } else if (activeInfo != null) {
                hasConnection = true;
            } else {
                hasConnection = false;
                Toast.makeText(context, R.string.connectionLost, Toast.LENGTH_SHORT).show();
            }

            updateNetworkState();

            if (hasConnection) {
                // While connected, the progress bar is shown.
                progressBar.setVisibility(View.VISIBLE);
            } else {
                ThemeListFragment2.this.hideProgress();
            }
        }
    }

    /**
     * Needs an attached activity. A network that is not connected clears both flags.
     */
    private void updateNetworkState() {
        NetworkInfo networkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            onWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            onMobile = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            onWifi = false;
            onMobile = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // onOptionsItemSelected turns a menu tap into a sort code and rebuilds the adapter with
        // it. Tapping the active sort switches to its reverse: with current 1, downloads gives 11,
        // and with 11 it gives 1 again. A missing preference reads as -1 here, so the first date
        // tap stores 0.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor e = prefs.edit();

        // The item is marked checked before the switch, so this also happens for items passed to
        // super.
        item.setChecked(true);
        int sort = -1;
        int current = prefs.getInt("menuSort",-1);

        switch (item.getItemId()) {
            case R.id.menuSortDate: if (current == 0) sort = -1; else sort = 0; break;
            case R.id.menuSortDownloads: if (current == 1) sort = 11; else sort = 1; break;
            case R.id.menuSortDownloadsToday: if (current == 12) sort = 13; else sort = 12; break;
            case R.id.menuSortRating: if (current == 4) sort = 41; else sort = 4; break;
            case R.id.menuSortName: if (current == 2) sort = 21; else sort = 2; break;
            case R.id.menuSortVersion: if (current == 3) sort = 31; else sort = 3; break;

            default: return super.onOptionsItemSelected(item);
        }

        // apply writes to disk later, but the in-memory value changes at once, so getView in the
        // new adapter already reads the new code.
        e.putInt("menuSort", sort);
        e.apply();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getSortLabel(getActivity()));

        // When themes is null, sortThemes sorts a clone of the entries. If the entries are null
        // too, the clone throws NullPointerException, which sortThemes catches and returns null,
        // so false is returned and the old adapter stays.
        ArrayList<HashMap<String, String>> listTs = sortThemes(themes, sort);
        if (listTs != null) {
            // A fresh adapter inflates fresh rows, which lets the sort-dependent highlight colours
            // set at inflation follow the new code.
            themeAdapter = new ThemeAdapter(getActivity(), listTs);
            ((ListView) listView).setAdapter(themeAdapter);
            themeAdapter.setSelectionListener(ThemeListFragment2.this);
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {

            if (connectivityReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, and the catch logs it.
                getActivity().unregisterReceiver(connectivityReceiver);
                receiverRegistered = false;
            }

        } catch (Exception ex) {
            Log.e("onPause", ex.toString());
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

}
