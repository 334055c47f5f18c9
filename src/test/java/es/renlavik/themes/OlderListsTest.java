/*
 * Checks BaseFragment's two version comparators on small theme maps. It also hosts an
 * ImageGridFragment in a plain FragmentActivity, with the static themesList filled in directly
 * instead of through the app's start. themes builds the maps from title/version pairs, and
 * tearDown clears themesList so that it does not carry into later tests.
 */
package es.renlavik.themes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.stream.Collectors;

/** The older list screens: their version sorts, and ImageGridFragment hosted on its own. */
@RunWith(AppTestRunner.class)
public class OlderListsTest {

    @After
    public void tearDown() {
        AbsListViewBaseFragment.themesList = null;
    }

    @Test
    public void versionSortsPutThemesWithoutAVersionAtTheLowEnd() {
        // Amber has no version. Descending gives Blue (2), Cyan (1), Amber, and ascending gives
        // Amber, Cyan, Blue, so a missing version ranks below every number in both orders.
        ArrayList<HashMap<String, String>> down = themes("Cyan", "1", "Amber", null, "Blue", "2");
        ArrayList<HashMap<String, String>> up = themes("Cyan", "1", "Amber", null, "Blue", "2");
        Collections.sort(down, new BaseFragment.CompareByVersion());
        Collections.sort(up, new BaseFragment.CompareByVersionUp());
        assertEquals("Blue Cyan Amber", titles(down));
        assertEquals("Amber Cyan Blue", titles(up));
    }

    @Test
    public void gridBackFromTheBackStackKeepsOneNetworkReceiverAndLeavingItWhileLoadingIsSafe() {
        AbsListViewBaseFragment.themesList = themes("Cyan", "1");
        FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        ImageGridFragment grid = new ImageGridFragment();
        fragments.beginTransaction().add(android.R.id.content, grid).commitNow();
        // A replace with a back-stack entry destroys the grid's view but keeps the fragment.
        // Popping it rebuilds the view, and the count below shows no second NetworkReceiver was
        // registered.
        fragments.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        fragments.popBackStackImmediate();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof ImageGridFragment.NetworkReceiver).count());

        // the feed load starts, and the user leaves the grid before it completes
        PausedExecutorService background = new PausedExecutorService();
        // The paused executor holds AsyncTask work until runAll, so the feed load started by the
        // broadcast cannot finish before the grid is removed.
        ShadowPausedAsyncTask.overrideExecutor(background);
        grid.getActivity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        fragments.beginTransaction().remove(grid).commitNow();
        // Exactly one background task was queued. Running it after removal, then idling the main
        // looper to deliver its result, must not throw even though the grid is detached.
        assertEquals(1, background.runAll());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String titles(ArrayList<HashMap<String, String>> themes) {
        return themes.stream().map(theme -> theme.get("title")).collect(Collectors.joining(" "));
    }

    private static ArrayList<HashMap<String, String>> themes(String... titleAndVersion) {
        ArrayList<HashMap<String, String>> themes = new ArrayList<>();
        // Reads the arguments in pairs, so an odd count throws on the last title; a null version
        // is stored as a null value.
        for (int i = 0; i < titleAndVersion.length; i += 2) {
            HashMap<String, String> theme = new HashMap<>();
            theme.put("title", titleAndVersion[i]);
            theme.put("version", titleAndVersion[i + 1]);
            themes.add(theme);
        }
        return themes;
    }
}
