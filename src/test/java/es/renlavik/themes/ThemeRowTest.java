/*
 * Robolectric tests that start the main activity, take its top row and drive its controls,
 * checking the dialogs, toasts, saved preferences, clipboard and the requests the FeedServer stub
 * receives. firstRow picks the row, pick taps its overflow and then a popup item by id, and text
 * reads a TextView of a dialog. Each assertion reads the latest dialog or toast, so the steps must
 * run in the order written.
 */
package es.renlavik.themes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import es.renlavik.themes.activities.SimpleImageActivity;
import es.renlavik.themes.fragments.ThemeListFragment;
import es.renlavik.themes.stubs.FeedServer;

/** The controls of a theme row of the main list: rating, details from the date, overflow popup. */
@RunWith(AppTestRunner.class)
public class ThemeRowTest {

    /** The first row: Ocean.Blue (newest; date 1717200000N, rate 4.5:12, wp 1, cat 9,17). */
    private static View firstRow(SimpleImageActivity main) {
        // Child 0 is the top row on screen, so the list must already be laid out.
        return ((ListView) main.findViewById(R.id.list)).getChildAt(0);
    }

    /** Taps the row's overflow button, then the popup's item. */
    private static void pick(View row, int itemId) {
        // The overflow opens a popup window whose content is a ListView of MenuItems; the item
        // with this id is clicked by position, and an id not in the popup clicks nothing and
        // reports no failure.
        row.findViewById(R.id.item_overflow).performClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((android.view.MenuItem) adapter.getItem(i)).getItemId() == itemId)
                items.performItemClick(null, i, adapter.getItemId(i));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void ratingARowStoresTheVoteAndPostsItToTheServer() throws Exception {
        SimpleImageActivity main = AppRun.start();
        FeedServer server = AppRun.server();
        // The server is shared, so the count before the vote lets the wait pick only a post made
        // after it.
        int before = server.posts().size();

        // A single ACTION_UP at 0,0 is enough to open the rating dialog; the bar gets no
        // ACTION_DOWN first.
        firstRow(main).findViewById(R.id.ratingBar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ocean.Blue", text(dialog, R.id.rating_dialog_title));
        ((RatingBar) dialog.findViewById(R.id.rating_dialog_bar)).setRating(4);
        dialog.findViewById(R.id.rating_dialog_button).performClick();

        // The vote is kept under the theme title plus ".rate".
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(main).getInt("Ocean.Blue.rate", 0));
        assertEquals("Ocean.Blue: 4", ShadowToast.getTextOfLatestToast());
        // The post may arrive after the toast, so the test waits until the list grows past before
        // and takes the last post.
        FeedServer.Post post = AppRun.waitFor(() -> {
            List<FeedServer.Post> posts = server.posts();
            return posts.size() > before ? posts.get(posts.size() - 1) : null;
        });
        assertEquals("/app/logs/ratings/rating.php", post.path);
        // The request's json parameter names the preference key as T and gives the rating, as
        // text, as R.
        JSONObject json = new JSONObject(post.param("json"));
        assertEquals("Ocean.Blue.rate", json.getString("T"));
        assertEquals("4", json.getString("R"));
    }

    @Test
    public void theRowDateOpensTheThemeDetails() throws Exception {
        SimpleImageActivity main = AppRun.start();

        firstRow(main).findViewById(R.id.date).performClick();

        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Ocean.Blue", text(details, androidx.appcompat.R.id.alertTitle));
        // The feed date 1717200000 is in seconds, so it is multiplied by 1000 for Date and
        // formatted in the default time zone.
        String when = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(1717200000000L));
        // Expected: NEW from the N mark, rate 4.5:12 shown as 4.5 (12 votes), wp 1 as Yes, and cat
        // 9,17 as Nature, World.
        assertEquals("NEW\n" + when + "\n\nWallpaper: Yes\nRating: 4.5 (12 votes)\nDownloads: 152\n"
                + "Downloads today: 7\nCategories: Nature, World", text(details, android.R.id.message));
    }

    @Test
    public void theRowPopupDownloadsContactsRatesCopiesTheLinkAndReports() throws Exception {
        SimpleImageActivity main = AppRun.start();
        View row = firstRow(main);

        pick(row, R.id.item_download);
        Dialog download = ShadowDialog.getLatestDialog();
        assertEquals("Download", text(download, androidx.appcompat.R.id.alertTitle));
        assertEquals("Ocean.Blue", text(download, android.R.id.message));
        // Dismissed so it does not stay open under the dialogs the next picks show.
        download.dismiss();

        // The author lookup's address is one of AppVerifier's hidden strings (blank here), so it
        // finds no details.
        pick(row, R.id.item_contact);
        // Comparing from the string side keeps a null toast text from throwing while waiting.
        AppRun.waitFor(() -> main.getString(R.string.no_details).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // a contact file of more than three lines gives its first three
        String[] contact = new ThemeListFragment.ContactLookupTask(main).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.ServerUrls.THEMES_URL).get();
        assertEquals("<themes>", contact[1]);

        pick(row, R.id.item_rate);
        assertEquals("Ocean.Blue", text(ShadowDialog.getLatestDialog(), R.id.rating_dialog_title));
        ShadowDialog.getLatestDialog().dismiss();

        pick(row, R.id.item_copy_link);
        // The copied link is the theme page address followed by the title.
        assertEquals("https://themes.example/theme/Ocean.Blue",
                main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        // The report address is hidden too: the report is sent and the send fails.
        pick(row, R.id.item_report);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) report.findViewById(R.id.radio_group)).getChildAt(0).performClick();
        // The first reason is chosen before the positive button sends the report.
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a missing toast into "null" so startsWith cannot throw while
        // waiting.
        AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unexpected Error") ? true : null);
    }
}
