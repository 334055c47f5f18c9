/*
 * Provides the shared base for list fragments. It turns on the options menu, shows the sort code
 * saved under "menuSort" in the default SharedPreferences as a checked menu item, and handles
 * common menu actions: up navigation, clearing the image disk cache, opening ranking pages in a
 * web view, and launching settings. It also supplies comparators that order theme records stored
 * as string maps, keyed by "date", "title", "total", "today", "version" and "rate". Before opening
 * settings, onOptionsItemSelected stores -1 under "FRAGMENT_INDEX", the same key
 * onPrepareOptionsMenu reads.
 */
package es.renlavik.themes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.nostra13.universalimageloader.core.ImageLoader;

import es.renlavik.themes.activities.NewSettingsActivity;
import es.renlavik.themes.activities.WebViewActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseFragment extends Fragment {
	
	/**
	 * One list is shared by every instance and subclass in the process. Single calls lock on the
	 * list, but iterating it still needs a manual synchronized block on the list.
	 */
	static final List<String> updatedImages = Collections.synchronizedList(new LinkedList<String>());
	ActionBar actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 	
		super.onCreate(savedInstanceState);
		// Without this flag the fragment receives neither onPrepareOptionsMenu nor
		// onOptionsItemSelected.
		setHasOptionsMenu(true); 
	}
	
	@Override 
	public void onPrepareOptionsMenu (Menu menu) {
		SharedPreferences prefs
		= PreferenceManager.getDefaultSharedPreferences(getActivity());
		int fragmentIndex = prefs.getInt("FRAGMENT_INDEX", 0);
		// When the stored index is 3, the sort items are left exactly as they are.
		if (fragmentIndex != 3) {
			int sort = prefs.getInt("menuSort", 0);
			MenuItem menuSortDate = menu.findItem(R.id.menuSortDate);
			// The date item is used as a probe: if it exists, the other five sort items are
			// dereferenced with no null check, so the menu must contain all six together.
			if(menuSortDate != null) {
				MenuItem menuSortRating = menu.findItem(R.id.menuSortRating);	
				MenuItem menuSortDownloads = menu.findItem(R.id.menuSortDownloads);
				MenuItem menuSortDownloadsToday = menu.findItem(R.id.menuSortDownloadsToday);
				MenuItem menuSortName = menu.findItem(R.id.menuSortName);
				MenuItem menuSortVersion = menu.findItem(R.id.menuSortVersion);
				menuSortDate.setChecked(false);
				menuSortDownloads.setChecked(false);
				menuSortName.setChecked(false);
				menuSortVersion.setChecked(false);
				// Sort codes map to items in pairs, for example 21 checks Name the same way 2
				// does. Codes 12 and 13 both select Downloads Today, and any unknown code falls
				// back to Date.
				switch (sort)
				{
				case 0:
					menuSortDate.setChecked(true);
					break;
				case 1:
				case 11:
					menuSortDownloads.setChecked(true);
					break;
				case 2:
				case 21:
					menuSortName.setChecked(true);
					break;
				case 3:
				case 31:
					menuSortVersion.setChecked(true);
					break;
				case 4:
				case 41:
					menuSortRating.setChecked(true);
					break;
				case 12:
				case 13:
					menuSortDownloadsToday.setChecked(true);
					break;					
				default:
					menuSortDate.setChecked(true);
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = true;
		// Uses the application context, so the same default preferences file is reached whatever
		// activity hosts the fragment.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();			
		switch (item.getItemId()) {	
		// Up finishes the host activity and also empties the static theme list in
		// AbsListViewBaseFragment, if one has been created.
		case android.R.id.home:
			getActivity().finish();
			if (AbsListViewBaseFragment.themesList != null)
				AbsListViewBaseFragment.themesList.clear();
			break;
		case R.id.item_clear_disc_cache:
			ImageLoader.getInstance().clearDiskCache();
			break;
		case R.id.item_top_total:			
			// Both ranking items open WebViewActivity with a "link" extra, built as the HTTPS base
			// URL plus a logs path.
			Intent i = new Intent(getActivity(), WebViewActivity.class);
			i.putExtra("link", Constants.ServerUrls.HTTPS_BASE + "logs/toptotal.php");
			startActivity(i);			
			break;
		case R.id.item_top_today:			
			i = new Intent(getActivity(), WebViewActivity.class);
			i.putExtra("link", Constants.ServerUrls.HTTPS_BASE + "logs/toptoday.php");
			startActivity(i);			
			break;
		case R.id.action_settings:
			// commit writes synchronously before the settings activity starts; its boolean result
			// is not checked.
			editor.putInt("FRAGMENT_INDEX", -1); 
			editor.commit();
			Intent intent = new Intent(getActivity(), NewSettingsActivity.class);
			intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 3);
			startActivity(intent);
			break;		
		default:
			// Ids not listed above fall through to Fragment's default handling, and its result is
			// returned as-is.
			handled = super.onOptionsItemSelected(item);			
			break;
		}
		return handled;
	}
	
	/**
	 * Orders newest first by integer date (rhs minus lhs). If a value contains "N", its last
	 * character is removed before parsing, so "20N" becomes 20. With lhs 5 and rhs 9 the result is
	 * 4, so the 9 entry sorts ahead.
	 */
	protected static class CompareByDate implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			int date1 = rhs.get("date").contains("N") ?  Integer.parseInt(rhs.get("date").substring(0, rhs.get("date").length()-1)) :  Integer.parseInt(rhs.get("date"));
			int date2 = lhs.get("date").contains("N") ?  Integer.parseInt(lhs.get("date").substring(0, lhs.get("date").length()-1)) :  Integer.parseInt(lhs.get("date"));
			return  (date1 - date2);
		}
	}
	
	/**
	 * Sorts A to Z on the lowercased title, so "apple" and "Apple" compare equal.
	 */
	protected static class CompareByTitle implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			final String name1;
			final String name2;
			name1 = lhs.get("title").toLowerCase();
			name2 = rhs.get("title").toLowerCase();
			return name1 == null ? -1 : name1.compareTo(name2);
		}
	}
	
	/**
	 * Swaps the operands of the A-to-Z comparison, giving Z to A.
	 */
	protected static class CompareByTitleZA implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			final String name1;
			final String name2;
			name1 = rhs.get("title").toLowerCase();
			name2 = lhs.get("title").toLowerCase();
			return name1 == null ? -1 : name1.compareTo(name2);
		}
	}
	
	/**
	 * Largest "total" comes first. A missing total counts as 0, so lhs "3" against rhs "10" gives
	 * 7 and the 10 entry sorts ahead.
	 */
	protected static class CompareByDownloads implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			int total1 =rhs.get("total") == null ? 0 : Integer.parseInt(rhs.get("total"));
			int total2 = lhs.get("total") == null ? 0 : Integer.parseInt(lhs.get("total"));
			return  (total1 - total2);
		}
	}
	
	/**
	 * Same as the total comparator with operands swapped, giving the smallest count first.
	 */
	protected static class CompareByDownloadsUP implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			int total1 =lhs.get("total") == null ? 0 : Integer.parseInt(lhs.get("total"));
			int total2 = rhs.get("total") == null ? 0 : Integer.parseInt(rhs.get("total"));
			return  (total1 - total2);
		}
	}
	
	/**
	 * Largest "today" count comes first, with a missing value counted as 0.
	 */
	protected static class CompareByDownloadsToday implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			int today1 =rhs.get("today") == null ? 0 : Integer.parseInt(rhs.get("today"));
			int today2 = lhs.get("today") == null ? 0 : Integer.parseInt(lhs.get("today"));
			return  (today1 - today2);
		}
	}
	
	/**
	 * Smallest "today" count comes first, with a missing value counted as 0.
	 */
	protected static class CompareByDownloadsTodayUP implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			int today1 =lhs.get("today") == null ? 0 : Integer.parseInt(lhs.get("today"));
			int today2 = rhs.get("today") == null ? 0 : Integer.parseInt(rhs.get("today"));
			return  (today1 - today2);
		}
	}
	
	/**
	 * Descending by plain string comparison, so "9" sorts ahead of "10". A missing version on
	 * either side is placed after entries that have one.
	 */
	protected static class CompareByVersion implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			final String name1;
			final String name2;
			name1 = rhs.get("version");
			name2 = lhs.get("version");
			return name1 == null ? -1 : name2 == null ? 1 : name1.compareTo(name2);
		}
	}
	
	/**
	 * Ascending string order on version. Here the null checks put entries without a version ahead
	 * of those with one.
	 */
	protected static class CompareByVersionUp implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			final String name1;
			final String name2;
			name1 = lhs.get("version");
			name2 = rhs.get("version");
			return name1 == null ? -1 : name2 == null ? 1 : name1.compareTo(name2);
		}
	}

	/**
	 * Highest rating comes first. Only the text before ":" is parsed, then scaled by 100 and
	 * truncated, so "4.25:12" becomes 425. A missing or empty rate counts as 0.
	 */
	protected static class CompareByRating implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			int rate1 = 0;
			int rate2 = 0;
			String rateString1 = rhs.get("rate");
			String rateString2 = lhs.get("rate");
			if (rateString1 != null && rateString1.contains(":")) rateString1 = rateString1.substring(0, rateString1.indexOf(":"));
			if (rateString2 != null && rateString2.contains(":")) rateString2 = rateString2.substring(0, rateString2.indexOf(":"));
			if (rateString1 != null && !rateString1.equals(""))
					rate1 = (int) (Float.parseFloat(rateString1) * 100); 
			if (rateString2 != null && !rateString2.equals(""))
					rate2 = (int) (Float.parseFloat(rateString2) * 100);
			return  (rate1 - rate2);
		}
	}
	
	/**
	 * Same parsing as the rating comparator, but lowest rating comes first.
	 */
	protected static class CompareByRatingUp implements Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			int rate1 = 0;
			int rate2 = 0;
			String rateString1 = lhs.get("rate");
			String rateString2 = rhs.get("rate");
			if (rateString1 != null && rateString1.contains(":")) rateString1 = rateString1.substring(0, rateString1.indexOf(":"));
			if (rateString2 != null && rateString2.contains(":")) rateString2 = rateString2.substring(0, rateString2.indexOf(":"));			
			if (rateString1 != null && !rateString1.equals(""))
					rate1 = (int) (Float.parseFloat(rateString1) * 100); 
			if (rateString2 != null && !rateString2.equals(""))
					rate2 = (int) (Float.parseFloat(rateString2) * 100);
			return  (rate1 - rate2);
		}
	}
	
}
