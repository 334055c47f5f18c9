/*
 * Runs the main theme-browsing screen. A navigation drawer maps each menu item to a category
 * number, and a ViewPager shows one ThemeListFragment2 for that category, or a ThemeDetailFragment
 * replaces the content when the FRAGMENT_INDEX extra is 2. onCreate builds the toolbar, drawer,
 * pager, broadcast receivers, Play Services check, permission request and banner ad, then chooses
 * list or detail mode and may act on a deep link. The static hideNavBar and pendingNavBarChange
 * flags carry the navigation-bar choice across instances, and onResume restarts the activity when
 * they disagree with the preference. Both local receivers are registered in onCreate and onResume
 * and unregistered in onPause, with flags that stop double registration.
 */
package es.renlavik.themes.activities;

import hooks.AdHook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.rockmods.msg.MyDialog;

import es.renlavik.themes.App;
import es.renlavik.themes.PermissionHelper;
import es.renlavik.themes.R;
import es.renlavik.themes.ThemeSettings;
import es.renlavik.themes.ThemeUtils;
import es.renlavik.themes.ThemesPagerAdapter;
import es.renlavik.themes.callbacks.LoadListener;
import es.renlavik.themes.Constants;
import es.renlavik.themes.fragments.ThemeDetailFragment;
import es.renlavik.themes.fragments.ThemeListFragment2;
import es.renlavik.themes.gcm.RegistrationIntentService;
import es.renlavik.themes.loader.XmlLoadTask;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Also serves as the LoadListener for XmlLoadTask and handles drawer item selection; setLoaded and
 * the notification receiver both rebuild the screen through recreate().
 */
public class SimpleImageActivity extends ToolbarActivity implements  LoadListener  , NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static so that static helpers such as logFormError can use it as their log tag.
     */
    static String TAG=SimpleImageActivity.class.getSimpleName();
    /**
     * Holds the inverse of the "showNavBar" preference; detail mode forces it to false, and
     * onResume compares it with the preference to detect a pending change.
     */
    public static boolean hideNavBar=false;
    /**
     * onResume acts on this only while it is true, and clears it only once it has found hideNavBar
     * out of step with the preference and restarted the activity.
     */
    public static boolean pendingNavBarChange=false;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Index of the last selected pager page, written by TabPageChangeListener on every page
     * change.
     */
    private int tabPosition;
    private TabLayout tabLayout;
    private ViewPager pager;
    /**
     * 0 is the all-themes view, 1 to 24 are themed categories, and 50 to 53 are the new, updated,
     * favourites and downloaded lists; onBackPressed returns any value above 0 to 0.
     */
    private int category;
    private String categoryTitle;
    /**
     * Starts true, so onCreate hides the remove-ads drawer item on every creation.
     */
    private boolean removeAdsMenuHidden = true;
    /**
     * Extends the library page listener so that it also records the selected position and
     * explicitly selects the matching tab.
     */
    public class TabPageChangeListener extends TabLayout.TabLayoutOnPageChangeListener {

        /**
         * Weak so that this listener, which the pager keeps, does not by itself keep the TabLayout
         * alive.
         */
        private final WeakReference<TabLayout> layoutRef;

        public TabPageChangeListener(TabLayout layout) {
            super(layout);
            layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void onPageSelected(int position) {
            // The base class first moves the tab indicator; the code below then selects the tab
            // itself.
            super.onPageSelected(position);

            final TabLayout layout = layoutRef.get();
            // Recorded before the null check, so the position is kept even after the TabLayout has
            // been collected.
            tabPosition=position;

            if( layout != null ) {
                final TabLayout.Tab tab = layout.getTabAt(position);
                if( tab != null ) {
                    tab.select();
                }
            }
        }

    }

    /**
     * Replaced with a new instance on every loadAd call; the lifecycle methods pause, resume and
     * destroy whichever instance is current.
     */
    private AdView adView;
    private FrameLayout adHolder;
    private String countryCode;
    /**
     * Set by setAdAttempt; the failure listener stores App.maxAdAttempts + 1 here.
     */
    private int adLoadAttempt;
    /**
     * Read from the "showThemeFullScreenKey" preference in onCreate; when it is true,
     * handleDeepLink runs.
     */
    private boolean fullScreenTheme=false;
    private BroadcastReceiver registrationReceiver;
    /**
     * Guards against registering the same receiver twice between onCreate and onResume; onPause
     * resets it.
     */
    private boolean registrationReceiverRegistered;
    private BroadcastReceiver notificationReceiver;
    private boolean notificationReceiverRegistered;
    private PermissionHelper permissionHelper;

    /**
     * Returns true only when Play Services reports SUCCESS, and stores "GPServices" as 1 in
     * UserDetails. On a user-resolvable error the dialog is shown once and 0 is stored, so later
     * launches return false at once without a dialog. For example, the first failing launch shows
     * the dialog and the next returns false silently, but a later success writes 1 again and
     * re-arms the dialog. An error that cannot be resolved finishes the activity.
     */
    private boolean checkGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        SharedPreferences prefs = getSharedPreferences("UserDetails",MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();

        int val = prefs.getInt("GPServices",-1);
        if (result != ConnectionResult.SUCCESS) {//Google Play Services là OK?

            // A stored 0 means the resolution dialog was already offered, so it is not shown
            // again.
            if(val==0) return false;

            if (googleAPI.isUserResolvableError(result)) {
                //Sẽ mở dialog để user update lên...
                editor.putInt("GPServices",0).apply();

                googleAPI.getErrorDialog(this, result,
                        9000).show();

            } else {
                Log.i(TAG, "This device is not supported.");
                // Closes the screen because the device cannot provide Play Services.
                finish();
            }
            return false;
        }
        editor.putInt("GPServices",1).apply();
        return true;
    }

    /**
     * Chooses one permission by API level: notifications on 33 and above, storage below 30, and an
     * empty array from 30 to 32. The helper created here is the same one
     * onRequestPermissionsResult forwards to, under request code 123.
     */
    private void requestPermissions(){

        permissionHelper = new PermissionHelper();

        String[] permissions={};

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
            permissions=new String[] { android.Manifest.permission.POST_NOTIFICATIONS};
        else if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)
            permissions=new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

        permissionHelper.checkPermissions(this, permissions, 123, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied() {
                // The denial message refers to downloads whichever permission was asked for.
                Toast.makeText(getBaseContext(), R.string.downloadNotAllowedMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Makes onResume hide the remove-ads item only once per activity instance.
     */
    boolean removeAdsMenuChecked=false;

    /**
     * Relies on the first child of NavigationView being its NavigationMenuView; the cast fails if
     * the layout differs.
     */
    private void disableNavScrollBar(NavigationView navigationView) {
        if (navigationView != null) {
            NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);


            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner.
     * For example, 1080 px at density 2.625 gives 411 dp after the int cast drops 411.43 to 411.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }


    /**
     * Supplies the versionName shown as "v<version>" in the drawer header; a failed lookup of the
     * app's own package is rethrown unchecked.
     */
    private String getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);

            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            Log.d("RegisterActivity", "I never expected this! Going down, going down!" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries three sources in order: the SIM country, then the network country (skipped on CDMA
     * phones), then the default locale. Only two-letter values from the telephony sources are
     * accepted, and any exception there falls through to the locale. For example, a SIM value of
     * "ES" returns "es".
     */
    private static String getCountryCode(Context context) {
        String countryCode;

        // first try to get country code from sim
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            countryCode = tm.getSimCountryIso();
            if (countryCode != null && countryCode.length() == 2) {
                return countryCode.toLowerCase(Locale.US);
            }
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = tm.getNetworkCountryIso();

                if (countryCode != null && countryCode.length() == 2) {
                    return countryCode.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
            Log.e("GUC", e.toString());
        }

        // if network country not available (tablets maybe), get country code from Locale class
        countryCode = Locale.getDefault().getLanguage();
        return countryCode.toLowerCase(Locale.US);
    }

    /**
     * The UMP library decides whether a form is needed; dismissal is handled by the shared
     * ConsentFormDismissedListener.
     */
    private void loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, ConsentFormDismissedListener.INSTANCE);

    }

    /**
     * Ad-free users keep the holder GONE, as onCreate left it. Otherwise the holder is made
     * visible and an ad load starts with the attempt counter at 0.
     */
    private void showAds() {

        if(App.adFree) return;

        if(adHolder!=null)
        adHolder.setVisibility(View.VISIBLE);

        setAdAttempt(0);
    }

    /**
     * Runs on the thread-pool executor, so the load does not wait behind other AsyncTasks on the
     * default serial executor; this activity is handed to the task.
     */
    private void refreshData() {
        XmlLoadTask task=new XmlLoadTask(SimpleImageActivity.this);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,Constants.ServerUrls.THEMES_DEBUG_URL);
    }

    /**
     * Each call creates a fresh AdView and adds it to adHolder. The size must be set on the view
     * before a request is made.
     */
    private void loadAd() {

        adView = new AdView(this);

        adView.setAdUnitId("OOqWT1O");

        adHolder.addView(adView);
        adView.setVisibility(View.VISIBLE);


        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                adView.setVisibility(View.GONE);
                // Keeps the failure code for later reads; onAdLoaded resets it to -1.
                adErrorCode = adError.getCode();

                setAdAttempt(App.maxAdAttempts+1);

            }


            @Override
            public void onAdLoaded() {
                adErrorCode=-1;
            }
        });

        AdRequest.Builder ab=new AdRequest.Builder();

        // The adaptive size is derived from the current screen width by getAdSize.
        AdSize size = getAdSize();
        adView.setAdSize(size);

        AdRequest req=ab.build();

        AdHook.run();
    }

    /**
     * -1 means no failure is recorded, either because none has happened yet or because the last
     * load succeeded.
     */
    int adErrorCode =-1;

    /**
     * Does nothing unless the "SHOW_GDPR" preference is true, and it defaults to false. Otherwise
     * it asks UMP for fresh consent information, passing this activity to the success listener and
     * a shared failure listener.
     */
    private void loadGdprConsent() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean showGdpr = pref.getBoolean("SHOW_GDPR",false);
        logDebug("loadGPDRConsent:" + showGdpr);
        if (!showGdpr) return;

        ConsentRequestParameters param = new ConsentRequestParameters.Builder().build();

        UserMessagingPlatform.getConsentInformation(this).requestConsentInfoUpdate(this,param, new ConsentUpdateSuccessListener(this),
                ConsentUpdateFailureListener.INSTANCE);

    }

    /**
     * Static so that the consent listener classes can report errors; a null error is ignored, and
     * the log line has the form "code: message".
     */
    static void logFormError(FormError formError) {
        if (formError != null) {
            Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }
    }

    /**
     * Called when the chat app that applies themes is not installed.
     */
    public static void checkPlus(Context context) {
        Toast.makeText(context, R.string.plusNotFound2, Toast.LENGTH_LONG).show();
    }

    /**
     * Storing the counter and loading go together, so every call creates and requests a new
     * AdView.
     */
    private void setAdAttempt(int counter) {
        adLoadAttempt=counter;

        loadAd();
    }

    private void logDebug(String msg) {
    }

    /**
     * Reuses a fragment already registered under the class-name tag, or else creates one whose
     * arguments are the intent's extras. Nothing is committed when the IMAGE_URL extra is missing.
     * The title is the file name before the last underscore; for example, ".../NightSky_main.jpg"
     * gives "NightSky". The URL must contain an underscore, or substring(0, -1) throws.
     */
    private void showDetailFragment() {
        String tag = ThemeDetailFragment.class.getSimpleName();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);


        String url;

        if(fragment==null) {
            fragment = new ThemeDetailFragment();
            Bundle arguments = getIntent().getExtras();
            fragment.setArguments(arguments);



        }

        url=getIntent().getStringExtra("com.nostra13.example.universalimageloader.IMAGE_URL");

        if(url!=null){
            String theme=url.substring(0,url.lastIndexOf("_"));
            theme=theme.substring(theme.lastIndexOf("/")+1,theme.length());
            setTitle(theme);

            // Replaces the whole content area, so the detail fragment covers the drawer layout.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, tag)
                    .commit();
        }

    }

    /**
     * Passes the image URL and page index under the same extra keys that showDetailFragment reads.
     */
    private void openImagePager(String currentUrl, int position) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", currentUrl);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
        startActivity(intent);
    }


    /**
     * Fills "query_string" for ThemeListFragment2. A th or theme scheme uses the host as the
     * query. An http or https link to the portal host with a /theme/<word> path uses <word>,
     * except that the action words open a screen and store null instead. For example,
     * /theme/NightSky gives "NightSky", while /theme/removeads opens RemoveAdsActivity and stores
     * null. A path with no second segment throws, and the exception is caught, so no key is added.
     */
    private Bundle parseDeepLinkQuery(Bundle bundle){

        final Uri data=getIntent().getData();

        if (data != null) {
            String scheme = data.getScheme();
            if (scheme != null) {

                String host = data.getHost();
                if (scheme.equalsIgnoreCase("th") || scheme.equalsIgnoreCase("theme")) {
                    bundle.putString("query_string",host);
                    return bundle;
                }
                else if((scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) && host.equalsIgnoreCase("themes-portal.example")){

                    List<String> parameters = data.getPathSegments();

                    if(parameters.size()<=0) return bundle;

                    String segment=parameters.get(0);

                    if(segment.equalsIgnoreCase("theme")){

                        try{
                            segment=parameters.get(1);

                            if(segment!=null && ( segment.equalsIgnoreCase("showad") ||
                                            segment.equalsIgnoreCase("settings") ||
                                            segment.equalsIgnoreCase("donate") ||
                                            segment.equalsIgnoreCase("removeads") )) {

                                if(segment.equalsIgnoreCase("removeads") || segment.equalsIgnoreCase("donate"))
                                startActivity(new Intent(this,RemoveAdsActivity.class));
                                else if(segment.equalsIgnoreCase("settings")) {
                                    Intent intent = new Intent(this, NewSettingsActivity.class);
                                    intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 3);
                                    startActivity(intent);
                                    // Closes the drawer if it is open before the settings screen
                                    // appears.
                                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
                                }
                                else if(segment.equalsIgnoreCase("showad")){
                                }

                                // action links are consumed here and do not filter the list
                                segment=null;
                            }

                            bundle.putString("query_string",segment);
                        }
                        catch (Exception ex){
                            Log.e("error",ex.toString());
                            return bundle;
                        }
                    }
                    return bundle;
                }
            }
        }

        return bundle;
    }

    private void handleDeepLink(){

        String host;
        final Uri data=getIntent().getData();



        if (data != null) {
            String scheme = data.getScheme();
            if (scheme != null) {


                host=data.getHost();


                if((scheme.equalsIgnoreCase("th") || scheme.equalsIgnoreCase("theme")) ) {



                    if (host == null || !host.contains("."))
                        return;

                    int position = 0;
                    List<String> parameters = data.getPathSegments();
                    if (parameters.size() > 0) {

                        try {

                            position = Integer.parseInt(parameters.get(0));

                            // Clamps the page to 0, 1 or 2; a segment that fails to parse leaves
                            // position at 0.
                            if(position!=1 && position!=2) position = 0;

                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                        }

                    }

                    // Page 0 maps to "main", 1 to "chat", and anything else to "contacts".
                    String url = ThemeSettings.themesUrl+host+"_"+(position==0?"main":position==1?"chat":"contacts")+".jpg";
                    openImagePager(url,position);

                    return;
                }


                else if((scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) && host.equalsIgnoreCase("themes-portal.example")){

                    List<String> parameters = data.getPathSegments();

                    if(parameters.size()<=0) return;

                    String segment=parameters.get(0);

                    if(segment.equalsIgnoreCase("theme")){

                        try{
                            segment=parameters.get(1);

                            if(!segment.contains(".")) return;

                            int pos=0;

                            if(parameters.size()>2) {

                                pos = Integer.parseInt(parameters.get(2));
                                Log.e("intent", "pos " + pos);

                            }


                            String url=ThemeSettings.themesUrl+segment+"_"+(pos==0?"main":pos==1?"chat":"contacts")+".jpg";

                            openImagePager(url,pos);

                        }
                        catch (Exception ex){
                            Log.e("error",ex.toString());
                        }
                    }

                    return;
                }
            }
        }
    }


    /**
     * notificationReceiver must already be assigned; onCreate creates it just before the first
     * call. The flag makes the later call from onResume a no-op until onPause clears it.
     */
    private void registerNotificationReceiver() {

        if (!notificationReceiverRegistered) {


            IntentFilter filter = new IntentFilter("notificationReceived");

            LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                    filter);

            notificationReceiverRegistered = true;
        }

    }

    /**
     * registrationReceiver is created in onCreate before this first runs; the flag prevents a
     * second registration from onResume.
     */
    private void registerRegistrationReceiver() {

        if (!registrationReceiverRegistered) {


            IntentFilter filter = new IntentFilter("registrationComplete");

            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                    filter);

            registrationReceiverRegistered = true;

        }

    }



    /**
     * Builds a new single-page adapter for one category with "refresh" set to false, so switching
     * categories reuses the loaded data; the title comes from ThemeUtils.
     */
    private void showCategory(int newCategory){


        categoryTitle=ThemeUtils.getCategoryName(this,newCategory);
        setTitle(categoryTitle);

        Fragment fragment=new ThemeListFragment2();
        Bundle b=new Bundle();
        b.putBoolean("refresh",false);
        b.putInt("cat",newCategory);
        fragment.setArguments(b);

        ThemesPagerAdapter adapter=new ThemesPagerAdapter(getSupportFragmentManager());
        adapter.clearFragments();
        adapter.addFragment(fragment,ThemeListFragment2.class.getSimpleName());

        pager.setAdapter(adapter);
    }

    /**
     * Starts the all-themes list with "refresh" set to true and any deep-link query merged into
     * the arguments, then hides the tab strip because there is only one page.
     */
    private void showAllCategories(){


        Fragment fragment=new ThemeListFragment2();
        Bundle b=parseDeepLinkQuery(new Bundle());
        b.putBoolean("refresh",true);
        b.putInt("cat",0);
        fragment.setArguments(b);


        ThemesPagerAdapter adapter=new ThemesPagerAdapter(getSupportFragmentManager());
        adapter.clearFragments();
        adapter.addFragment(fragment,getString(R.string.cat_all));

        pager.setAdapter(adapter);


        tabLayout.setVisibility(View.GONE);


    }


    public int getTopPadding(){
        return 0;
    }

    /**
     * Reads the platform's status bar height by resource name; it returns 0 when the resource is
     * not found, because getIdentifier then returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }



    @Override
    public void showStatus(int pos) {
    }

    /**
     * Maps drawer item ids to category numbers, which are not in menu order (for example 15, 17
     * and 16). Unknown ids and the remove-ads item leave the category at 0, so tapping remove-ads
     * while viewing category 5 also switches the list back to category 0. The pager is rebuilt
     * only when the number changed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        int prevCategory=category;

        category=0;

        if (id == R.id.menu_abstract) {
            category=1;
        } else if (id == R.id.menu_animals) {
            category=2;
        } else if (id == R.id.menu_anime) {
            category=3;
        } else if (id == R.id.menu_cartoons) {
            category=4;
        } else if (id == R.id.menu_games) {
            category=5;
        } else if (id == R.id.menu_love) {
            category=6;
        } else if (id == R.id.menu_movies) {
            category=7;
        } else if (id == R.id.menu_music) {
            category=8;
        } else if (id == R.id.menu_nature) {
            category=9;
        } else if (id == R.id.menu_people) {
            category=10;
        } else if (id == R.id.menu_sexy) {
            category=15;
        } else if (id == R.id.menu_sport) {
            category=11;
        } else if (id == R.id.menu_tech) {
            category=12;
        } else if (id == R.id.menu_others) {
            category=13;
        } else if (id == R.id.menu_halloween) {
            category=14;
        } else if (id == R.id.menu_world) {
            category=17;
        } else if (id == R.id.menu_dark) {
            category=16;
        } else if (id == R.id.menu_fashion) {
            category=18;
        }else if (id == R.id.menu_terror) {
            category=19;
        }else if (id == R.id.menu_winter) {
            category=20;
        }else if (id == R.id.menu_kids) {
            category=21;
        }else if (id == R.id.menu_motor) {
            category=22;
        }else if (id == R.id.menu_summer) {
            category=23;
        }else if (id == R.id.menu_christmas) {
            category=24;
        }
        else if (id == R.id.menu_new) {
            category=50;
        }
        else if (id == R.id.menu_updated) {
            category=51;
        }
        else if (id == R.id.menu_favs) {
            category=52;
        }
        else if (id == R.id.menu_downloaded) {
            category=53;
        }
        else if(id==R.id.menu_remove_ads){

            Intent killbillIntent = new Intent(SimpleImageActivity.this, RemoveAdsActivity.class);
            startActivity(killbillIntent);

        }
        else {
            category=0;
            categoryTitle=getResources().getString(R.string.themes);
        }

        drawerLayout.closeDrawer(GravityCompat.START);




        // showCategory(0) is used here, not showAllCategories, so going back to 0 through the
        // drawer neither refreshes nor applies a deep-link query.
        if(prevCategory!=category){
            showCategory(category);
        }

        return true;
    }


    /**
     * Public entry point for reopening the UMP consent form.
     */
    public void showPrivacyOptions(){

        loadConsentForm();
    }

    @Override
    public void showError(String msg) {
    }

    /**
     * After a load that matches the current version, with entries present, pending changes are
     * dropped and the update time is stamped. The activity is then recreated in every case, so the
     * lists rebuild from the new data.
     */
    @Override
    public void setLoaded(boolean currentVersion) {

        if(currentVersion && ThemeSettings.entries!=null){

            ThemeSettings.pending.clear();

            ThemeSettings.getInstance().setLastUpdate(System.currentTimeMillis());
        }

        recreate();


    }

    /**
     * Steps are tried in order: close the open drawer; leave a category for category 0 and check
     * menu item 0; otherwise let the activity finish. After finishing, cached theme data is
     * cleared if it came from another URL or is older than the timeout. For example, a lastUpdate
     * of 0 always exceeds the timeout, so entries and pending are cleared.
     */
    @Override
    public void onBackPressed() {

        if(drawerLayout!=null && drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        if(category>0){
            category=0;
            showCategory(category);
            if(navigationView!=null)
            navigationView.getMenu().getItem(category).setChecked(true);
            return;
        }






        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);

        super.onBackPressed();

        int fragmentIndex = getIntent().getIntExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", -1);

        if(fragmentIndex==2) {
            // In detail mode only the navigation-bar flag is resynced from the preference.
            hideNavBar=!sp.getBoolean("showNavBar", false);
        }

        if(fragmentIndex!=2) {
            long lastUpdate = ThemeSettings.getInstance().getLastUpdate();
            long now = System.currentTimeMillis();

            // The try also absorbs a null currentUrl.
            try {
                if (!ThemeSettings.currentUrl.contains(Constants.ServerUrls.HTTPS_BASE + "logs/Themes-D.xml")) {

                    // Zeroing lastUpdate makes the timeout check below clear the cache.
                    ThemeSettings.getInstance().setLastUpdate(0);
                    if (ThemeSettings.entries != null)
                        ThemeSettings.entries.clear();
                }
            } catch (Exception ex) {
            }

            // A fresh cache is kept for the next launch.
            if ((now - lastUpdate) < ThemeSettings.getInstance().getTimeout()) return;

            if (ThemeSettings.entries != null) ThemeSettings.entries.clear();
            if (ThemeSettings.pending != null) ThemeSettings.pending.clear();
        }

    }



    /**
     * Order matters: the ad holder is found before showAds, each receiver is assigned before it is
     * registered, and hideNavBar is read before the detail branch overrides it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_layout);

        adHolder=findViewById(R.id.ad_holder);
        // Stays hidden until showAds decides whether ads apply.
        adHolder.setVisibility(View.GONE);


        App.startTime = System.currentTimeMillis();//para mantener el tiempo de inicio...

        this.countryCode = getCountryCode(this).toLowerCase();

        showAds();


        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Reads the same file and key that PreferenceManager.setDefaultValues records, so defaults
        // are written only on the first run; if the current settings XML fails, the older one is
        // used.
        SharedPreferences settingsSP=getSharedPreferences("_has_set_default_values",MODE_PRIVATE);
        boolean beenThere=settingsSP.getBoolean("_has_set_default_values", false);
        if(!beenThere) {
            try{
                PreferenceManager.setDefaultValues(this, R.xml.settings, false);
            }
            catch (Exception ex) {
                PreferenceManager.setDefaultValues(this, R.xml.settings_old, false);
            }
        }


        toolbar = findViewById(R.id.toolbar);


        setSupportActionBar(toolbar);
        setTitle(getString(R.string.themes));

        toolbar.setTitle(getString(R.string.themes));
        toolbar.setSubtitle(ThemeUtils.getSortLabel(this));



        pager=findViewById(R.id.pager);
        // The pager does not restore saved state, so the adapter built below always decides its
        // content.
        pager.setSaveEnabled(false);
        tabLayout=findViewById(R.id.tab_layout);


        // Removes any earlier listeners so that only the tab listener below is attached.
        pager.clearOnPageChangeListeners();

        pager.addOnPageChangeListener(new TabPageChangeListener(tabLayout));
        drawerLayout=findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(toggle);

        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        disableNavScrollBar(navigationView);

        Menu menuView=navigationView.getMenu();

        // Any missing menu item raises here and is logged, leaving the rest of the menu unchanged.
        try {
            menuView.findItem(R.id.menu_new).setTitle(ThemeUtils.getCategoryName(this, 50));
            menuView.findItem(R.id.menu_updated).setTitle(ThemeUtils.getCategoryName(this, 51));
            menuView.findItem(R.id.menu_remove_ads).setTitle(getString(R.string.RemoveAds).toUpperCase());
            if(removeAdsMenuHidden)
                menuView.findItem(R.id.menu_remove_ads).setVisible(false);
        }
        catch (Exception ex){
            Log.e("error",ex.toString());
        }


        View headerView=navigationView.inflateHeaderView(R.layout.nav_header_main);
        // The header is made taller by the status bar height so that its content clears the status
        // bar when the drawer fits system windows.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            navigationView.setFitsSystemWindows(true);
            ViewGroup.LayoutParams lp=headerView.getLayoutParams();
            int paddingTop=getStatusBarHeight();
            lp.height += (paddingTop);
        }

        View mainView=navigationView.getChildAt(0);

        Animation topDown = AnimationUtils.loadAnimation(this, R.anim.popup_in);
        Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.popup_out);

        // Flips scrolled only when the scroll direction changes: true while scrolling down (dy >
        // 0), false after scrolling up.
        if(mainView!=null && mainView instanceof RecyclerView) {
            // Remember the last scroll direction of the drawer menu
            ((RecyclerView) mainView).setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy > 0) {
                        if (scrolled) {
                            return;
                        }
                        scrolled = true;
                    } else {
                        if (!scrolled) {
                            return;
                        }
                        scrolled = false;
                    }
                }
            });
        }
        TextView headerTitle=headerView.findViewById(R.id.header_title);
        String app_name=getString(R.string.app_name);

        if(headerTitle!=null) {
            headerTitle.setText(app_name);
        }

        TextView headerSubtitle=headerView.findViewById(R.id.header_subtitle);

        if(headerSubtitle!=null){

            String label="v"+getAppVersion();
            headerSubtitle.setText(label);

        }

        // Reads the "sentTokenToServer" flag from UserDetails when a registration-complete
        // broadcast arrives.
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        getSharedPreferences("UserDetails", MODE_PRIVATE);
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);

            }
        };

        registerRegistrationReceiver();

        // The registration service starts only when Play Services is available; any exception from
        // startService is printed and ignored.
        if(checkGooglePlayServices()) {
            Intent i = new Intent(this, RegistrationIntentService.class);


            try {

                startService(i);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            requestPermissions();
        }


        // Stores the inverse of "showNavBar"; the detail branch below forces it to false.
        hideNavBar=!sp.getBoolean("showNavBar", false);

        fullScreenTheme=sp.getBoolean("showThemeFullScreenKey", false);

        // FRAGMENT_INDEX 2 selects detail mode; any other value, including a missing extra (-1),
        // shows the list.
        if(getIntent().getIntExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", -1)!=2) {
            showAllCategories();
        }
        else {
            hideNavBar=false;
            showDetailFragment();
        }


        if(fullScreenTheme) handleDeepLink();

        // A "loadDataNotification" of 1 rebuilds the screen. Otherwise, for ad-free users only,
        // the counts of new (N) and updated (U) themes become a snackbar. For example, N=3 and U=1
        // give both lines, N=0 and U=2 give only the updated line, and N=1 and U=0 give only the
        // new line.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String newText="";

                if(intent.getIntExtra("loadDataNotification",0)==1){
                    recreate();
                    return;
                }

                if (!App.adFree) return;

                int newImages = intent.getIntExtra("N", 0);

                int updates=intent.getIntExtra("U",0);

                if(updates==0 && newImages==0) return;

                if(newImages==1)
                    newText = getString(R.string.OneNewTheme,newImages+"");
                else
                    newText = getString(R.string.NewThemes,newImages+"");


                String updatedText = "";

                if(updates==1)
                    updatedText=getString(R.string.OneUpdatedTheme,updates+"");
                else
                    updatedText=getString(R.string.UpdatedThemes,updates+"");

                String total="";

                // Both counts being 0 has already returned, so this branch covers any non-zero
                // update count; the new-themes line alone is used only when there are no updates.
                if(updates!=0 || newImages<=0){
                    if(newImages==0 && updates>0) total=updatedText;
                    else total=newText+"\n"+updatedText;
                }
                else total=newText;

                // The Refresh action reloads the theme XML through refreshData.
                Snackbar snackbar = Snackbar.make(pager, total, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.Refresh, new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        refreshData();
                    }
                });

                snackbar.show();

            }
        };

        registerNotificationReceiver();



        // Runs last, after the rest of the screen is built.
        loadGdprConsent();

    }

    /**
     * Written only by the drawer menu's scroll listener.
     */
    boolean scrolled;

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Pauses the banner and unregisters both receivers, so broadcasts sent while paused are not
     * received; the cleared flags let onResume register them again.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);

        registrationReceiverRegistered = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        notificationReceiverRegistered = false;

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to the helper created in requestPermissions.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public void onResume() {

        MyDialog.ShowMyMsg(this);

        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);

        // hideNavBar should be the inverse of the preference, so equality means the preference
        // changed. For example, with showNavBar true and hideNavBar true, the flag is corrected
        // and a fresh instance replaces this one. If the two already agree, the pending flag stays
        // set.
        if(SimpleImageActivity.pendingNavBarChange) {
            if(hideNavBar==sp.getBoolean("showNavBar", false)){
                hideNavBar=!sp.getBoolean("showNavBar", false);
                SimpleImageActivity.pendingNavBarChange=false;

                Intent intent = new Intent(this, SimpleImageActivity.class);
                startActivity(intent);
                 finish();

            }
        }

        registerRegistrationReceiver();

        registerNotificationReceiver();

        // Hides the remove-ads item for ad-free users once per instance; a missing item is logged.
        if(App.adFree && !removeAdsMenuChecked){
            removeAdsMenuChecked=true;

            try {
            navigationView.getMenu().findItem(R.id.menu_remove_ads).setVisible(false);
            }
            catch (Exception ex){
                Log.e("error",ex.toString());
            }
        }


    }

    @Override
    public void showProgress(String msg) {
    }

    /**
     * Shows nothing unless the pager is on the given page. With showOpen the snackbar stays longer
     * and offers an action that launches a fixed package; if that package is not installed, the
     * action opens its store details page instead. text_to_share is not used here.
     */
    public void showPlusSnackbar(int position,String message,String text_to_share,boolean showOpen) {

        if (!(pager.getCurrentItem()==position)) {
            return;
        }

        Snackbar snackbar = Snackbar.make(pager, message, (showOpen?Snackbar.LENGTH_LONG:Snackbar.LENGTH_SHORT));

        View snackbarView = snackbar.getView();


        // The Material snackbar's text view is restyled to be centred, white and 17 sp.
        TextView txt = snackbarView.findViewById(R.id.snackbar_text);
        txt.setGravity(Gravity.CENTER);
        txt.setTextSize(17);
        txt.setTextColor(Color.WHITE);

        if(showOpen) {

            snackbar.setAction(R.string.open_plus, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (showOpen) {
                        {
                            Intent i = v.getContext().getPackageManager()
                                    .getLaunchIntentForPackage("org.telegram.plus");

                            if (i != null) {
                                // NEW_TASK is added because the intent is started from the view's
                                // context.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                v.getContext().startActivity(i);
                            } else {//No se ha encontrao el Market

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                intent.setData(Uri.parse("market://details?id=" + "org.telegram.plus"));
                                v.getContext().startActivity(intent);
                            }


                        }
                    }

                }
            });

        }
        snackbar.show();

    }

}
