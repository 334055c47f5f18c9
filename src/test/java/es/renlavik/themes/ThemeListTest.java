package es.renlavik.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import es.renlavik.themes.activities.SimpleImageActivity;
import es.renlavik.themes.activities.SplashActivity;
import es.renlavik.themes.fragments.ThemeListFragment2;

@RunWith(AppTestRunner.class)
public class ThemeListTest {

    /**
     * Each adapter item is cast to a HashMap<String, String>, an unchecked cast, and its "title"
     * value is collected in adapter position order; the list must already have an adapter, and an
     * adapter with no items gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((HashMap<String, String>) list.getAdapter().getItem(i)).get("title"));
        return titles;
    }

    /** Does action, then gives the titles of the new list the screen shows once it has loaded. */
    private static List<String> after(SimpleImageActivity main, Runnable action) {
        // The list on screen is captured before the action so the wait can tell the reloaded list
        // from it; the check is by identity, so an action that refilled this same ListView would
        // not count as loaded.
        ListView old = main.findViewById(R.id.list);
        action.run();
        return titles(AppRun.waitFor(() -> {
            ListView list = main.findViewById(R.id.list);
            // Returning null keeps waitFor waiting; a new ListView can be in the layout before its
            // adapter is set, so both checks are needed before its titles are read.
            return list != old && list.getAdapter() != null ? list : null;
        }));
    }

    private static Runnable drawer(SimpleImageActivity main, int itemId) {
        // The action is only built here; performIdentifierAction with no flags runs the drawer
        // item as if it were tapped, and it runs when after() calls it, once the old list has been
        // captured.
        return () -> main.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(itemId, 0);
    }

    /** The feed's dates are old: dates the theme an hour ago (new with the "N" mark). */
    private static void anHourAgo(String title, boolean isNew) {
        // Sets the date of each entry with exactly this title to epoch seconds one hour back, with
        // N appended when isNew; with currentTimeMillis at 5,000,000 that gives "1400N" or "1400".
        // A title not in the feed changes nothing, and the change stays in the shared entries.
        for (HashMap<String, String> theme : ThemeSettings.entries)
            if (theme.get("title").equals(title)) theme.put("date", (System.currentTimeMillis() / 1000 - 3600) + (isNew ? "N" : ""));
    }

    @Test
    public void drawerCategoriesListTheirThemesAndBackReturnsToAll() throws Exception {
        SimpleImageActivity main = AppRun.start();
        // The test expects the N mark to put Ocean.Blue under New, while Forest.Green, recent but
        // unmarked, goes under Updated.
        anHourAgo("Ocean.Blue", true);
        anHourAgo("Forest.Green", false);
        // Adds Night.Dark to the downloaded table, which the finally block empties so later tests
        // start with nothing downloaded.
        DownloadedTheme.add("Night.Dark");
        try {
            // Nature is expected to hold Ocean.Blue and Forest.Green but not Night.Dark, and to
            // set the activity title to the category name.
            assertEquals(List.of("Ocean.Blue", "Forest.Green"), after(main, drawer(main, R.id.menu_nature)));
            assertEquals("Nature", main.getTitle().toString());
            assertEquals(List.of("Ocean.Blue"), after(main, drawer(main, R.id.menu_new)));
            assertEquals(List.of("Forest.Green"), after(main, drawer(main, R.id.menu_updated)));
            assertEquals(List.of("Night.Dark"), after(main, drawer(main, R.id.menu_downloaded)));
            // Back from a filtered list reloads the list of all three themes rather than leaving
            // the activity.
            assertEquals(List.of("Ocean.Blue", "Forest.Green", "Night.Dark"), after(main, main::onBackPressed));
        } finally {
            // the database outlives the test in this JVM
            App.themeStore.getWritableDatabase().delete("tbl_downloaded", null, null);
        }
    }

    @Test
    public void twoCategoryPagesEachListTheirOwnCategory() throws Exception {
        SimpleImageActivity main = AppRun.start();
        // both pages are made before either list is filtered
        PausedExecutorService background = new PausedExecutorService();
        // Makes AsyncTask work queue in this executor until runAll, so neither page's background
        // loading can finish before the pager has made both pages.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ThemesPagerAdapter pages = new ThemesPagerAdapter(main.getSupportFragmentManager());
        // Each page gets its category through the "cat" argument; the test expects 9 to list
        // Ocean.Blue and Forest.Green and 16 to list Night.Dark.
        for (int category : new int[]{9, 16}) {
            Bundle args = new Bundle();
            args.putInt("cat", category);
            Fragment page = new ThemeListFragment2();
            page.setArguments(args);
            pages.addFragment(page, "" + category);
        }
        main.<ViewPager>findViewById(R.id.pager).setAdapter(pages);
        // Idling the main looper lets the pager create both fragments and their views, which queue
        // their loading in the paused executor; runAll then does that work and the second idle
        // delivers the results on the main thread so the lists get their adapters.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Ocean.Blue", "Forest.Green"), titles(pages.getItem(0).getView().findViewById(R.id.list)));
        assertEquals(List.of("Night.Dark"), titles(pages.getItem(1).getView().findViewById(R.id.list)));
    }

    @Test
    public void aThemeWithACategoryEndingInACommaOrAMalformedDateLeavesTheListsWorking() throws Exception {
        SimpleImageActivity main = AppRun.start();
        anHourAgo("Ocean.Blue", true);
        for (HashMap<String, String> theme : ThemeSettings.entries) {
            if (theme.get("title").equals("Night.Dark")) theme.put("cat", "9,");
            if (theme.get("title").equals("Forest.Green")) theme.put("date", "soon");
        }

        // Night.Dark, now in category "9,", still lands under Nature, and Forest.Green keeps its
        // place despite its "soon" date.
        assertEquals(List.of("Ocean.Blue", "Forest.Green", "Night.Dark"), after(main, drawer(main, R.id.menu_nature)));
        ListView nature = main.findViewById(R.id.list);
        // getView with a null convertView builds row 2, Night.Dark, straight from the adapter;
        // tapping its date opens the details dialog, whose last line should name only Nature, so
        // the empty piece after the comma yields no category.
        nature.getAdapter().getView(2, null, nature).findViewById(R.id.date).performClick();
        TextView details = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(details.getText().toString().endsWith("Categories: Nature"));

        // The unreadable "soon" date neither breaks the New filter nor counts as new, so only the
        // hour-old Ocean.Blue is listed.
        assertEquals(List.of("Ocean.Blue"), after(main, drawer(main, R.id.menu_new)));
    }

    @Test
    public void theReversedDateSortStaysOldestFirstWhenListsAreLoadedAgain() throws Exception {
        // The sort is saved before the activity starts so it is read at launch; -1 is expected to
        // give the date sort reversed, oldest first, the opposite of the DATE order in the sort
        // test below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("menuSort", -1).commit();
        SimpleImageActivity main = AppRun.start();

        // Read straight after start, without after(), so this is the list the activity loads
        // first.
        assertEquals(List.of("Night.Dark", "Forest.Green", "Ocean.Blue"), titles(main.findViewById(R.id.list)));
        assertEquals(List.of("Forest.Green", "Ocean.Blue"), after(main, drawer(main, R.id.menu_nature)));
        // Both the category reload and the reload on back keep the reversed order.
        assertEquals(List.of("Night.Dark", "Forest.Green", "Ocean.Blue"), after(main, main::onBackPressed));
    }

    @Test
    public void newThemesListAfterTheSortWentFromNameBackToDate() throws Exception {
        // a user who sorted by name last time picks the date sort, then new themes
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("menuSort", 2).commit();
        SimpleImageActivity main = AppRun.start();
        anHourAgo("Ocean.Blue", true);
        // The date item is picked after start, moving from the saved name sort, before the New
        // list is opened; New should still find Ocean.Blue.
        main.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.menuSortDate, 0);

        assertEquals(List.of("Ocean.Blue"), after(main, drawer(main, R.id.menu_new)));
    }

    @Test
    public void rowStarAddsAndRemovesAFavouriteShownInTheFavouritesList() throws Exception {
        SimpleImageActivity main = AppRun.start();
        ListView all = main.findViewById(R.id.list);

        // Child 0 is the top row on screen, Ocean.Blue in the default newest-first order.
        all.getChildAt(0).findViewById(R.id.fav_icon).performClick();
        assertEquals("Ocean.Blue added to favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(FavouriteTheme.isFavourite("Ocean.Blue"));

        assertEquals(List.of("Ocean.Blue"), after(main, drawer(main, R.id.menu_favs)));
        ListView favs = main.findViewById(R.id.list);

        // getView with a null convertView builds the favourites row from the adapter without
        // waiting for the new list to lay out its children; a second tap on the star removes the
        // favourite.
        favs.getAdapter().getView(0, null, favs).findViewById(R.id.fav_icon).performClick();
        assertEquals("Ocean.Blue removed from favourites", ShadowToast.getTextOfLatestToast());
        assertFalse(FavouriteTheme.isFavourite("Ocean.Blue"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachSortFromTheOptionsMenuOrdersTheListAndASecondTapReversesIt() throws Exception {
        SimpleImageActivity main = AppRun.start();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Each row holds the menu item id, the toolbar subtitle it should set and the order its
        // first tap should give.
        Object[][] sorts = {
                {R.id.menuSortDate, "DATE", List.of("Ocean.Blue", "Forest.Green", "Night.Dark")},
                {R.id.menuSortDownloads, "DOWNLOADS", List.of("Night.Dark", "Ocean.Blue", "Forest.Green")},
                {R.id.menuSortDownloadsToday, "DOWNLOADS TODAY", List.of("Night.Dark", "Ocean.Blue", "Forest.Green")},
                // at least 5 votes count first; the second tap goes by rating alone, lowest first
                {R.id.menuSortRating, "RATING", List.of("Night.Dark", "Ocean.Blue", "Forest.Green")},
                {R.id.menuSortName, "NAME", List.of("Forest.Green", "Night.Dark", "Ocean.Blue")},
                {R.id.menuSortVersion, "VERSION", List.of("Night.Dark", "Forest.Green", "Ocean.Blue")},
        };
        for (Object[] sort : sorts) {
            // Copied because List.of gives an immutable list, and Collections.reverse on it would
            // throw UnsupportedOperationException.
            List<String> order = new ArrayList<>((List<String>) sort[2]);
            // The first tap on an item gives its own order even though the previous row left
            // another sort reversed.
            toolbar.getMenu().performIdentifierAction((int) sort[0], 0);
            assertEquals(sort[1], toolbar.getSubtitle().toString());
            assertEquals(order, titles(main.findViewById(R.id.list)));

            // A second tap on the same item reverses the order while the subtitle stays, e.g. NAME
            // goes from Forest, Night, Ocean to Ocean, Night, Forest.
            toolbar.getMenu().performIdentifierAction((int) sort[0], 0);
            Collections.reverse(order);
            assertEquals(sort[1], toolbar.getSubtitle().toString());
            assertEquals(order, titles(main.findViewById(R.id.list)));
        }
    }

    @Test
    public void searchFiltersAndHighlightsTitlesFromTheSearchViewATitleTapAndAThLink() throws Exception {
        // th://night opened from outside: the splash loads the feed and passes the link on to the list
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("th://night"));
        assertEquals(SplashActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Clearing the feed and the last update time makes the splash begin with no feed in
        // memory.
        ThemeSettings.entries = null;
        ThemeSettings.getInstance().setLastUpdate(0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        // getNextStartedActivity gives null until the splash has started its next activity, which
        // keeps waitFor waiting; that intent, carrying the link, then starts the main activity.
        Intent next = AppRun.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        SimpleImageActivity main = Robolectric.buildActivity(SimpleImageActivity.class, next).setup().get();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ListView list = AppRun.waitFor(() -> {
            ListView l = main.findViewById(R.id.list);
            // Waits for a list of exactly one item, the link's "night" search having matched only
            // Night.Dark.
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1 ? l : null;
        });
        assertEquals(List.of("Night.Dark"), titles(list));

        MenuItem search = main.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.action_search);
        SearchView searchView = (SearchView) search.getActionView();
        // Passing false sets the query without submitting it, so only the text-change path
        // filters; the upper-case BLUE still matches Ocean.Blue.
        searchView.setQuery("BLUE", false);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 1 ? true : null);
        assertEquals(List.of("Ocean.Blue"), titles(list));
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        Spanned text = (Spanned) title.getText();
        TextAppearanceSpan span = text.getSpans(0, text.length(), TextAppearanceSpan.class)[0];
        // The highlight span covers the matched text in the title's own case, "Blue", not the
        // query's "BLUE".
        assertEquals("Blue", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());

        searchView.setQuery("", false);
        // Clearing the query restores all three themes before row 1, Forest.Green in date order,
        // has its title tapped, which should search for that title alone.
        AppRun.waitFor(() -> list.getAdapter().getCount() == 3 ? true : null);
        list.getAdapter().getView(1, null, list).findViewById(R.id.title).performClick();
        AppRun.waitFor(() -> list.getAdapter().getCount() == 1 ? true : null);
        assertEquals(List.of("Forest.Green"), titles(list));
    }

    @Test
    public void aTitleTapInADownloadRankedListSearchesTheTitleNotItsRank() throws Exception {
        SimpleImageActivity main = AppRun.start();
        // a title whose only dot ends it: the rank and the name are all that the label splits into
        HashMap<String, String> aurora = new HashMap<>(ThemeSettings.entries.get(0));
        aurora.put("title", "Aurora.");
        // A total of 999 is expected to rank it first by downloads, giving the label "1. Aurora.".
        aurora.put("total", "999");
        ThemeSettings.entries.add(aurora);
        main.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.menuSortDownloads, 0);
        ListView list = main.findViewById(R.id.list);
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        assertEquals("1. Aurora.", title.getText().toString());

        title.performClick();
        // Waits until the count leaves 4, the three feed themes plus Aurora.; then only Aurora.
        // should remain, showing the search used the name and not the rank.
        AppRun.waitFor(() -> list.getAdapter().getCount() != 4 ? true : null);
        assertEquals(List.of("Aurora."), titles(list));
    }
}
