/*
 * Base for list fragments that share one options menu: onCreate turns on menu handling,
 * onPrepareOptionsMenu ticks the sort item matching the stored "menuSort" code, and
 * onOptionsItemSelected sends each menu item to an activity, a web page or finishing the host.
 * Both menu methods read the default SharedPreferences. The "FRAGMENT_INDEX" value written before
 * opening settings is the same value onPrepareOptionsMenu checks to decide whether to tick
 * anything. The nested comparators order theme entries held as string maps by rating, version,
 * daily or total count, date or title, parsing the strings to numbers on each comparison.
 */
package es.renlavik.themes.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import es.renlavik.themes.App;
import es.renlavik.themes.R;
import es.renlavik.themes.ThemeSettings;
import es.renlavik.themes.activities.NewSettingsActivity;
import es.renlavik.themes.activities.RemoveAdsActivity;
import es.renlavik.themes.activities.WebViewActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

//Provides the options menu for the sorts
//Manages clicks on the options menu
public abstract class BaseMenuFragment extends Fragment  {

    /**
     * Support action bar of the host, fetched in onCreate; it is null before then, and also null
     * if the host has no action bar.
     */
    ActionBar actionBar;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        final SharedPreferences.Editor editPrefs = prefs.edit();

        // Each handled item returns true so the click stops here; any other id falls through to
        // the superclass call at the end.
        switch (item.getItemId()) {

            //Default Options Item
            case android.R.id.home:
                // Finishing the activity also empties the shared ThemeSettings list, so the next
                // screen starts without the old entries.
                getActivity().finish();

                // The list is reached through the class name and shared across screens, and it may
                // still be null if nothing filled it, hence the check before clearing.
                ArrayList<HashMap<String, String>> entries = ThemeSettings.entries;
                if (entries!=null)
                    entries.clear();
                return true;

            //Settings
            case R.id.action_settings:

                // Writing -1 moves the stored index off 3, the value at which onPrepareOptionsMenu
                // returns early; commit writes synchronously, so the value is saved before the
                // settings screen starts.
                editPrefs.putInt("FRAGMENT_INDEX", -1);
                editPrefs.commit();

                Intent settingsIntent = new Intent(getActivity(), NewSettingsActivity.class);
                // The settings activity receives 3 under this extra key, independent of the -1
                // just written to preferences.
                settingsIntent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 3);
                startActivity(settingsIntent);
                return true;

            //Remove Ads
            case R.id.item_remove_ads:
                Intent removeAdsIntent = new Intent(getActivity(), RemoveAdsActivity.class);
                startActivity(removeAdsIntent);
                return true;

            //Top rated

            case R.id.item_top_rating:

                // The three ranking items differ only in the page address handed to
                // WebViewActivity under the "link" extra.
                Intent topRatingIntent = new Intent(getActivity(), WebViewActivity.class);
                topRatingIntent.putExtra("link", "https://themes.example/app/logs/toprating.php");
                startActivity(topRatingIntent);
                return true;

            //Top today

            case R.id.item_top_today:

                Intent topTodayIntent = new Intent(getActivity(), WebViewActivity.class);
                topTodayIntent.putExtra("link", "https://themes.example/app/logs/toptoday.php");
                startActivity(topTodayIntent);
                return true;

            //Top total
            case R.id.item_top_total:

                Intent topTotalIntent = new Intent(getActivity(), WebViewActivity.class);
                topTotalIntent.putExtra("link", "https://themes.example/app/logs/toptotal.php");
                startActivity(topTotalIntent);
                return true;

            //Uploader web
            case R.id.item_upload_theme:

                String url = "https://themes.example/app/uploader.php";
                // Unlike the ranking pages, the uploader opens through an implicit VIEW intent in
                // whichever app handles the address.
                Intent uploaderIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no app can handle the intent, startActivity throws; the error is only logged,
                // and the click still counts as handled.
                try {
                    startActivity(uploaderIntent);
                } catch (Exception ex) {
                    Log.e("ERROR", ex.toString());
                }
                return true;

        }

        // The default Fragment implementation returns false, which leaves the item to the host or
        // to other fragments.
        return super.onOptionsItemSelected(item);

    }

    //Check  the right sort item
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // When the stored index is 3 the method returns before touching any item; a missing value
        // reads as 0 and goes on to the sort logic.
        int currentFragment = prefs.getInt("FRAGMENT_INDEX", 0);
        if (currentFragment==3)
            return;

        int sortMenu = prefs.getInt("menuSort", 0);

        MenuItem dateItem = menu.findItem(R.id.menuSortDate);
        // Only the date item is checked for null; once it exists, the other five are used
        // directly, so any menu holding the date item must hold every sort item.
        if (dateItem==null)
            return;
        MenuItem ratingItem = menu.findItem(R.id.menuSortRating);
        MenuItem downloadsItem = menu.findItem(R.id.menuSortDownloads);
        MenuItem downloadsTodayItem = menu.findItem(R.id.menuSortDownloadsToday);
        MenuItem nameItem = menu.findItem(R.id.menuSortName);
        MenuItem versionItem = menu.findItem(R.id.menuSortVersion);

        dateItem.setChecked(false);
        downloadsItem.setChecked(false);
        nameItem.setChecked(false);
        versionItem.setChecked(false);

        // Codes map to items in pairs: 1 and 11 tick downloads, 12 and 13 downloads today, 2 and
        // 21 name, 3 and 31 version, 4 and 41 rating, while 0 and any unknown code tick date. For
        // example, a stored 21 ticks name.
        switch (sortMenu) {
            case 0:
                dateItem.setChecked(true);
                break;

            case 1:
                downloadsItem.setChecked(true);
                break;

            case 11:
                downloadsItem.setChecked(true);
                break;

            case 12:
                downloadsTodayItem.setChecked(true);
                break;

            case 13:
                downloadsTodayItem.setChecked(true);
                break;

            case 2:
                nameItem.setChecked(true);
                break;

            case 21:
                nameItem.setChecked(true);
                break;

            case 3:
                versionItem.setChecked(true);
                break;

            case 31:
                versionItem.setChecked(true);
                break;

            case 4:
                ratingItem.setChecked(true);
                break;

            case 41:
                ratingItem.setChecked(true);
                break;

            default:
                dateItem.setChecked(true);
        }


        // When the remove-ads item exists it is retitled to the upper-cased Donate string if
        // App.adFree is set, but the next check hides it whenever it exists, whatever the flag.
        MenuItem itemRemoveAds = menu.findItem(R.id.item_remove_ads);
        if (itemRemoveAds!=null && App.adFree)
            itemRemoveAds.setTitle(getString(R.string.Donate).toUpperCase());

        if (itemRemoveAds!=null)
            itemRemoveAds.setVisible(false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Add this line in order for this fragment to handle menu events.
        setHasOptionsMenu(true);
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();


    }


    /**
     * Ascending by the rating part of "rate", which is the text before any colon, scaled by 100 to
     * an int; missing or empty rates score 0. For example, "4.5:12" gives 450 and "3" gives 300,
     * so compare returns 150 and the first map sorts after the second.
     */
    protected static class RateComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {

            int score1 = 0;
            int score2 = 0;
            String rateDatabase1 = p1.get("rate");
            String rateDatabase2 = p2.get("rate");

            String rate1 = null;
            String rate2 = null;

            if (rateDatabase1 != null) {
                if (rateDatabase1.contains(":"))
                    rate1 = rateDatabase1.substring(0, rateDatabase1.indexOf(":"));
                else
                    rate1 = rateDatabase1;
            }

            if (rateDatabase2 != null) {
                if (rateDatabase2.contains(":"))
                    rate2 = rateDatabase2.substring(0, rateDatabase2.indexOf(":"));
                else
                    rate2 = rateDatabase2;
            }
            if (rate1 != null && !rate1.equals(""))
                score1 = (int) (Float.parseFloat(rate1) * 100);

            if (rate2 != null && !rate2.equals(""))
                score2 = (int) (Float.parseFloat(rate2) * 100);

            return score1 - score2;

        }
    }

    // Descending by rate, counting only rates with at least 5 votes
    protected static class RateThresholdComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {

            int score1 = 0;
            int score2 = 0;

            // p2 and p1 are read swapped, so score1 belongs to p2 and the result p2 minus p1
            // orders the entries descending.
            String rate1 = p2.get("rate");
            String rate2 = p1.get("rate");

            String t1 = "";
            String t2 = "";

            // A rate without a colon, or with fewer than 5 votes after it, leaves its text empty
            // and scores 0. So "4.8:3" ranks with unrated entries, while "3.5:20" scores 350.
            if (rate1 != null) {

                if (rate1.contains(":")) {
                    String[] split = rate1.split(":");
                    int votes =  Integer.parseInt(split[1]);
                    if (votes >= 5)
                    t1 = split[0];

                       }



            }

            if (rate2 != null) {

                if (rate2.contains(":")) {
                    String[] split = rate2.split(":");
                    int votes =  Integer.parseInt(split[1]);
                    if (votes >= 5)
                    t2 = split[0];

                }

            }

            if (t1 != "")
                score1 = (int) (Float.parseFloat(t1) * 100);

            if (t2 != "")
                score2 = (int) (Float.parseFloat(t2) * 100);

            return score1 - score2;

        }
    }

    /**
     * Compares dotted versions part by part as integers, so "1.10" sorts after "1.9": both share
     * "1", then 10 against 9 gives 1. A missing version on either side returns -1 whichever
     * argument it is.
     */
    protected static class VersionAscComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {
            final String version1 = p1.get("version");
            final String version2 = p2.get("version");

            if (version1 == null || version2 == null)
                return -1;

            String[] versions1 = version1.split("\\.");
            String[] versions2 = version2.split("\\.");

            // Set index to first non-equal ordinal or length of shortest version string
            int i = 0;
            while (i < versions1.length && i < versions2.length && versions1[i].equals(versions2[i])) {
                i++;
            }
            // Compare first non-equal ordinal number
            if (i < versions1.length && i < versions2.length) {
                // Parts are parsed only at the first difference, so a non-numeric part there
                // throws NumberFormatException; equal parts are matched as text and never parsed.
                int diff = Integer.valueOf(versions1[i]).compareTo(Integer.valueOf(versions2[i]));
                return Integer.signum(diff);
            } else {
                // the strings are equal or one string is a substring of the other
                // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
                return Integer.signum(versions1.length - versions2.length);
            }
        }
    }

    /**
     * Same algorithm as VersionAscComparator with p1 and p2 swapped on read, which puts the
     * highest versions first.
     */
    protected static class VersionDescComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {
            final String version1 = p2.get("version");
            final String version2 = p1.get("version");

            if (version1 == null || version2 == null)
                return -1;

            String[] versions1 = version1.split("\\.");
            String[] versions2 = version2.split("\\.");

            // Set index to first non-equal ordinal or length of shortest version string
            int i = 0;
            while (i < versions1.length && i < versions2.length && versions1[i].equals(versions2[i])) {
                i++;
            }
            // Compare first non-equal ordinal number
            if (i < versions1.length && i < versions2.length) {
                int diff = Integer.valueOf(versions1[i]).compareTo(Integer.valueOf(versions2[i]));
                return Integer.signum(diff);
            } else {
                // the strings are equal or one string is a substring of the other
                // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
                return Integer.signum(versions1.length - versions2.length);
            }
        }
    }

   /**
    * Ascending by the integer "today" count, with missing or empty values counted as 0. For
    * example, counts 7 and 12 give -5, so the 7 sorts first.
    */
   protected static class TodayAscComparator implements Comparator<HashMap<String, String>> {

       @Override
       public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {

            int score1 = (p1.get("today") != null && !p1.get("today").equals("")) ? Integer.parseInt(p1.get("today")) : 0;
            int score2 = (p2.get("today") != null && !p2.get("today").equals("")) ? Integer.parseInt(p2.get("today")) : 0;

              return score1 - score2;

       }
   }

   /**
    * Mirror of TodayAscComparator returning score2 minus score1, so larger daily counts come
    * first.
    */
   protected static class TodayDescComparator implements Comparator<HashMap<String, String>> {

       @Override
       public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {

           int score1 = (p1.get("today") != null && !p1.get("today").equals("")) ? Integer.parseInt(p1.get("today")) : 0;
           int score2 = (p2.get("today") != null && !p2.get("today").equals("")) ? Integer.parseInt(p2.get("today")) : 0;

           return score2 - score1;

       }
   }

    /**
     * Same scheme as TodayAscComparator applied to the "total" field, with smaller totals first.
     */
    protected static class TotalAscComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {

            int score1 = (p1.get("total") != null && !p1.get("total").equals("")) ? Integer.parseInt(p1.get("total")) : 0;
            int score2 = (p2.get("total") != null && !p2.get("total").equals("")) ? Integer.parseInt(p2.get("total")) : 0;

            return score1 - score2;

        }
    }

    /**
     * Returns score2 minus score1 on "total", so the largest totals come first.
     */
    protected static class TotalDescComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {

            int score1 = (p1.get("total") != null && !p1.get("total").equals("")) ? Integer.parseInt(p1.get("total")) : 0;
            int score2 = (p2.get("total") != null && !p2.get("total").equals("")) ? Integer.parseInt(p2.get("total")) : 0;

            return score2 - score1;

        }
    }

   // Dates may carry a trailing "N" marker, which is stripped before comparing
   protected static class DateDescComparator implements Comparator<HashMap<String, String>> {

        /**
         * Newest first, because date1 is subtracted from date2. Whenever an "N" appears anywhere,
         * the last character is dropped, so "123N" compares as 123; every map must carry a "date",
         * or contains throws NullPointerException.
         */
        @Override
        public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {

            String date1 = p1.get("date").contains("N") ? p1.get("date").substring(0, p1.get("date").length() - 1) : p1.get("date");
            String date2 = p2.get("date").contains("N") ? p2.get("date").substring(0, p2.get("date").length() - 1) : p2.get("date");
            return Integer.parseInt(date2) - Integer.parseInt(date1);
        }
    }

    /**
     * Case-insensitive reverse alphabetical order on "title". Both titles are lower-cased first,
     * so every map must carry a title.
     */
    protected static  class TitleDescComparator implements Comparator<HashMap<String, String>> {

            @Override
            public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {
                String title1 = p1.get("title").toLowerCase();
                String title2 = p2.get("title").toLowerCase();

                if (title2 == null)
                    return -1;
                else
                    return title2.compareTo(title1);

    }
    }

    /**
     * Case-insensitive alphabetical order on "title": "apple" sorts before "Banana" because both
     * are lower-cased before compareTo.
     */
    protected static  class TitleAscComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> p1, HashMap<String, String> p2) {
            String title1 = p1.get("title").toLowerCase();
            String title2 = p2.get("title").toLowerCase();

            if (title1 == null)
                return -1;
            else
                return title1.compareTo(title2);

        }
    }

}
