/*
 * Robolectric tests that drive the app's screens from a launch, a link, a toolbar option or a
 * drawer item, and check which activity each action starts, with which extras, and what that
 * screen then shows. Most tests get the main screen from AppRun.start or from the
 * link/open/openLink helpers. They read the next started intent from the activity's shadow and,
 * where the target matters, build that activity from the intent. Static flags the app keeps
 * between screens are cleared after each test. Billing, image and menu checks poll with
 * AppRun.waitFor until the screen reaches the expected state.
 */
package es.renlavik.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import es.renlavik.themes.activities.ImagePagerActivity;
import es.renlavik.themes.activities.NewSettingsActivity;
import es.renlavik.themes.activities.RemoveAdsActivity;
import es.renlavik.themes.activities.SimpleImageActivity;
import es.renlavik.themes.activities.SplashActivity;
import es.renlavik.themes.activities.WebViewActivity;
import es.renlavik.themes.fragments.ThemeDetailFragment;
import es.renlavik.themes.util.MyBillingImpl;

@RunWith(AppTestRunner.class)
public class ScreensTest {
    /**
     * Intent extra keys, compared by these exact strings, so they must equal the keys the
     * activities write and read: URL carries the image address, POSITION the pager page and INDEX
     * the fragment index.
     */
    private static final String URL = "com.nostra13.example.universalimageloader.IMAGE_URL";
    private static final String POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";
    private static final String INDEX = "com.nostra13.example.universalimageloader.FRAGMENT_INDEX";

    /**
     * Runs after every test because both fields are static and outlive a test in the same JVM;
     * without it a purchase test would leave the next test ad-free, or a settings test would leave
     * a restart pending.
     */
    @After
    public void reset() {
        SimpleImageActivity.pendingNavBarChange = false;
        App.adFree = false;
    }

    @Test
    public void aThumbnailOpensThePreviewPagerAtItsScreen() throws Exception {
        SimpleImageActivity main = AppRun.start();
        ListView list = main.findViewById(R.id.list);

        // image3 is the third preview of the first row, so the pager opens at zero-based item 2 of
        // its 3 pages.
        list.getChildAt(0).findViewById(R.id.image3).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the pager and its fragments exist before they
        // are checked.
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        ViewPager viewPager = pager.findViewById(R.id.pager);
        assertEquals(3, viewPager.getAdapter().getCount());
        assertEquals(2, viewPager.getCurrentItem());
        assertShowsImage(pager, ThemeSettings.themesUrl + "Ocean.Blue_contacts.jpg");
    }

    @Test
    public void previewLinksOpenThePagerWhenFullScreenThemesAreOn() throws Exception {
        // commit() writes synchronously, so the preference is set before the link is handled.
        prefs().edit().putBoolean("showThemeFullScreenKey", true).commit();

        // Both link forms carry the theme name and the preview index: index 2 gives the _contacts
        // image, 1 the _chat image, and the web form puts name and index after /theme/.
        assertPager(openLink("th://Ocean.Blue/2"), "Ocean.Blue_contacts.jpg", 2);
        assertPager(openLink("https://themes-portal.example/theme/Forest.Green/1"), "Forest.Green_chat.jpg", 1);
    }

    @Test
    public void aMissingOrUnknownPreviewIndexOpensTheMainPreview() {
        prefs().edit().putBoolean("showThemeFullScreenKey", true).commit();

        // An index past the last preview (7), a non-numeric index (x) and a web link with no index
        // all fall back to position 0 and the _main image.
        assertPager(link("th://Ocean.Blue/7"), "Ocean.Blue_main.jpg", 0);
        assertPager(link("th://Ocean.Blue/x"), "Ocean.Blue_main.jpg", 0);
        assertPager(link("https://themes-portal.example/theme/Ocean.Blue"), "Ocean.Blue_main.jpg", 0);
    }

    @Test
    public void linksWithoutAThemeNameOrWithABadWebIndexOpenNoPreview() {
        assertNull(shadowOf(link("th://Ocean.Blue/1")).getNextStartedActivity());
        prefs().edit().putBoolean("showThemeFullScreenKey", true).commit();

        assertNull(shadowOf(link("th://OceanBlue/1")).getNextStartedActivity());
        assertNull(shadowOf(link("https://themes-portal.example/theme")).getNextStartedActivity());
        assertNull(shadowOf(link("https://themes-portal.example/theme/Ocean.Blue/x")).getNextStartedActivity());
    }

    @Test
    public void actionLinksOpenTheirScreenAndDoNotFilterTheList() {
        // settings, donate and showad sit where a theme name would go; a null query_string on the
        // first page shows that none of them was taken as a list filter.
        SimpleImageActivity main = link("https://themes-portal.example/theme/settings");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewSettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra(INDEX, -1));
        assertNull(query(main));

        main = link("https://themes-portal.example/theme/donate");
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(query(main));

        main = link("https://themes-portal.example/theme/showad");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(query(main));
    }

    @Test
    public void theDetailScreenShowsTheImageOfItsUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleImageActivity.class)
                .putExtra(INDEX, 2).putExtra(URL, ThemeSettings.themesUrl + "Night.Dark_main.jpg");
        SimpleImageActivity detail = Robolectric.buildActivity(SimpleImageActivity.class, intent).setup().get();

        // The title is the URL's file name without its suffix: Night.Dark_main.jpg gives
        // Night.Dark.
        assertEquals("Night.Dark", detail.getTitle().toString());
        assertFalse(SimpleImageActivity.hideNavBar);
        assertShowsImage(detail, ThemeSettings.themesUrl + "Night.Dark_main.jpg");
    }

    @Test
    public void aShowNavBarChangeInSettingsRestartsTheMainScreen() throws Exception {
        SimpleImageActivity main = AppRun.start();
        // clickOption waits for the toolbar menu, so the option exists when it is performed.
        clickOption(main, R.id.action_settings);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewSettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra(INDEX, -1));
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class, intent).setup().get();
        // One click turns showNavBar from its unset false to true.
        clickPreference(settings, "showNavBar");
        assertTrue(prefs().getBoolean("showNavBar", false));
        settings.finish();

        // Resuming the main screen after settings has finished is what makes it act on the change:
        // it starts a new main screen, finishes itself and clears the pending flag.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        assertEquals(SimpleImageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(SimpleImageActivity.hideNavBar);
        assertFalse(SimpleImageActivity.pendingNavBarChange);
    }

    @Test
    public void showNavBarSwitchedBackLeavesTheMainScreenAsItIs() {
        // Opened directly, without the splash, with the notification permission already held.
        SimpleImageActivity main = open(new Intent(RuntimeEnvironment.getApplication(), SimpleImageActivity.class));
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        clickPreference(settings, "showNavBar");
        // A second click turns the preference back to false, so at resume the setting matches the
        // one the screen was built with and no restart happens.
        clickPreference(settings, "showNavBar");
        assertFalse(prefs().getBoolean("showNavBar", true));

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void removeAdsFromTheDrawerShowsNoPurchase() throws Exception {
        SimpleImageActivity main = AppRun.start();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The drawer item is run by its menu id, which reaches the activity's handler without a
        // view click.
        drawer.getMenu().performIdentifierAction(R.id.menu_remove_ads, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RemoveAdsActivity.class.getName(), intent.getComponent().getClassName());
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class, intent).setup().get();
        // waitFor repeats the lambda until it returns non-null; null keeps it polling until the
        // status line reads No purchase.
        AppRun.waitFor(() -> status(screen).startsWith("No purchase") ? true : null);
        assertFalse(App.adFree);
    }

    @Test
    public void aPurchaseTheBillingReportsRemovesTheAds() throws Exception {
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        AppRun.waitFor(() -> status(screen).startsWith("No purchase") ? true : null);

        // Calls the listener as the billing library would, with an OK result and one purchase
        // whose JSON names product remove_ads_1; the signature is left empty.
        App.getInstance().getBilling().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(new Purchase("{\"productId\":\"remove_ads_1\",\"purchaseToken\":\"t\"}", "")));

        AppRun.waitFor(() -> status(screen).startsWith("Ads removed") ? true : null);
        assertEquals("Ads removed. Purchased: remove_ads_1", status(screen));
        assertTrue(App.adFree);
    }

    @Test
    public void aLostBillingConnectionIsMadeAgain() {
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        AppRun.waitFor(() -> status(screen).startsWith("No purchase") ? true : null);

        // the store service goes away
        MyBillingImpl.billingClient.endConnection();
        // endConnection leaves the client not ready; the disconnect callback is then called by
        // hand, and idling the main looper runs what it posted, after which the client must be
        // ready again.
        App.getInstance().getBilling().onBillingServiceDisconnected();

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyBillingImpl.billingClient.isReady());
    }

    @Test
    public void topListsOpenTheirPageAndTheUploadLinkOpensTheBrowser() throws Exception {
        SimpleImageActivity main = AppRun.start();
        clickOption(main, R.id.item_top_total);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView page = web.findViewById(R.id.webPage);
        // The shadow WebView loads nothing, so onPageFinished is called by hand; it must dismiss
        // the wait dialog shown while the page loads.
        assertEquals("https://themes.example/app/logs/toptotal.php", shadowOf(page).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Uploading leaves the app: the option starts an ACTION_VIEW intent for the uploader page
        // rather than the in-app WebView.
        clickOption(main, R.id.item_upload_theme);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://themes.example/app/uploader.php", intent.getDataString());
    }

    @Test
    public void inATopListLinksToTheOwnSiteOpenInTheBrowserAndOthersStayInThePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("link", "https://themes.example/app/logs/toprating.php");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView page = web.findViewById(R.id.webPage);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A link on the app's own site returns true and is handed to the browser with ACTION_VIEW;
        // another host returns false, so the WebView loads it itself and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://themes.example/app/uploader.php"));
        assertEquals("https://themes.example/app/uploader.php", shadowOf(web).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/"));
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void aTopListTurnedBeforeItLoadsShowsItsPageAgainAndDropsTheOldWaitDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("link", "https://themes.example/app/logs/toptotal.php");
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // Kept before recreate(), which destroys and rebuilds the activity; the old wait dialog
        // must no longer show, and the new instance loads the same link from its intent.
        Dialog waiting = ShadowDialog.getLatestDialog();

        web.recreate();

        assertFalse(waiting.isShowing());
        WebView page = web.get().findViewById(R.id.webPage);
        assertEquals("https://themes.example/app/logs/toptotal.php", shadowOf(page).getLastLoadedUrl());
    }

    private static android.content.SharedPreferences prefs() {
        // The default preferences file, the same one the settings screen writes to.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens a link as the system does: the launcher gets it and hands it to the main screen. */
    private static SimpleImageActivity openLink(String link) {
        // With the permission held, the splash only forwards the link; waitFor polls until it has
        // started the main screen, which is then built from that forwarded intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
        Intent next = AppRun.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        return Robolectric.buildActivity(SimpleImageActivity.class, next).setup().get();
    }

    /** Starts the main screen with a link, as the launcher hands it over. */
    private static SimpleImageActivity link(String link) {
        // This Intent constructor sets both the VIEW action with its data and an explicit
        // component, so the splash is skipped.
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), SimpleImageActivity.class));
    }

    /** The main screen, with the notification permission already held so that it asks for nothing. */
    private static SimpleImageActivity open(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(SimpleImageActivity.class, intent).setup().get();
    }

    private static String query(SimpleImageActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        // The first page fragment's arguments hold the list filter; null means no filter was set.
        return ((ThemesPagerAdapter) pager.getAdapter()).getItem(0).getArguments().getString("query_string");
    }

    private static void clickPreference(NewSettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Clicks every adapter row that holds a Preference with this key; a missing key clicks
        // nothing. performItemClick with a null view still lets the list's listener route the
        // click to the preference.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey()))
                list.performItemClick(null, i, i);
    }

    private static void assertPager(Activity main, String image, int position) {
        // Checks the intent only, without building the pager; the -1 default makes a missing
        // position extra fail.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ThemeSettings.themesUrl + image, intent.getStringExtra(URL));
        assertEquals(position, intent.getIntExtra(POSITION, -1));
    }

    private static void assertShowsImage(androidx.fragment.app.FragmentActivity activity, String url) {
        // Polls until a resumed ThemeDetailFragment for this URL has a BitmapDrawable in its view,
        // meaning the image has finished loading; fragments for other pages or still loading
        // return null and keep waitFor polling. The fragment's root view is cast to ImageView.
        ImageView image = AppRun.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof ThemeDetailFragment && f.isResumed() && url.equals(f.getArguments().getString(URL))
                        && ((ImageView) f.getView()).getDrawable() instanceof BitmapDrawable)
                    return (ImageView) f.getView();
            return null;
        });
        // isShown is true only if the view and all its ancestors are visible and attached.
        assertTrue(image.isShown());
    }

    private static void clickOption(SimpleImageActivity main, int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Waits until the menu holds the item before performing it, so the action does not run
        // against a menu that lacks it.
        AppRun.waitFor(() -> toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static String status(Activity screen) {
        // Depends on the remove-ads layout: the content's first child is a LinearLayout whose
        // second child is the status TextView.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) layout.getChildAt(1)).getText().toString();
    }
}
