/*
 * Sets up process-wide services when the app starts: the notification channel, the app
 * initializer, the theme database, the image loader, the ad SDK and the app-open ad manager. It
 * exposes them through static fields and getters that the rest of the app reads as shared state.
 * These are filled only once onCreate has run. It also tracks the installed version code in
 * default shared preferences. On a change it stores the new code, resets the lastConfig and lastIn
 * values, and sends a saved token again through ThemeUtils, unless this is the first recorded run.
 */
package es.renlavik.themes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import es.renlavik.themes.util.MyBillingImpl;

public class App extends MultiDexApplication {
    public static final String TAG = App.class.getSimpleName();


    /**
     * Assigned only after AppInitializer, the theme database and the image loader are set up, so
     * any of their code that calls getInstance sees null.
     */
    private static App instance;

    public static ThemesDatabase themeStore;
    public static long lastConfigTime=0;
    public static long lastActivityTime;
    public static int adsMode;
    public static int versionCode;
    public static boolean adFree;
    public static int maxAdAttempts;
    public static long startTime;
    public static long lastLoadTime;
    public static String userId, analyticsCategory, eventCategory, reportTag;
    private static AppOpenManager appOpenManager;

    public static boolean initialized=false;
    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26, so on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                CharSequence name = getString(R.string.app_name);
                String description = getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The channel id is fixed, so running this on every start reuses the same channel
                // rather than adding new ones.
                NotificationChannel channel = new NotificationChannel("my_channel_01", name, importance);
                channel.setDescription(description);

                NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static AppOpenManager getAppOpenManager(){
        return appOpenManager;
    }


    public static App getInstance(){
        App localInstance = null;
        // Reads instance under the class lock; the result is null until onCreate assigns it.
        synchronized (App.class) {
            localInstance = instance;
        }
        return localInstance;
    }

    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Keeps one decoded size per image in the memory cache; disk cache file names are MD5
        // hashes of the image URI.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        ImageLoaderConfiguration configuration = config.build();
        ImageLoader.getInstance().init(configuration);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so classes in secondary dex files can load on devices without
        // native multidex support.
        MultiDex.install(this);
    }

    public MyBillingImpl getBilling() {
        // Delegates to MyBillingImpl.getInstance with this application on each call.
        return MyBillingImpl.getInstance(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();
        AppInitializer.init(this);
        themeStore = ThemesDatabase.getInstance(getApplicationContext());
        initImageLoader(getApplicationContext());
        instance = this;
        MobileAds.initialize (this);
        // The constructor registers for activity and process lifecycle events, so ad fetching
        // follows the app coming to the foreground from here on.
        appOpenManager = new AppOpenManager(this);

        // Left at -1 if the package info lookup below throws, in which case the preference update
        // is skipped.
        App.versionCode = -1;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int lastVersionCode = preferences.getInt("versionCode", -1);
            // Example: stored 41, installed 42 stores 42, zeroes lastConfig and lastIn, and sends
            // the token again if one is saved; a fresh install reads -1, so it stores and resets
            // but sends nothing.
            if(App.versionCode != lastVersionCode) {
                SharedPreferences.Editor ed = preferences.edit();
                ed.putInt("versionCode", App.versionCode);
                ed.putLong("lastConfig", 0);
                ed.putLong("lastIn", 0);
                ed.apply();
                String token = PreferenceManager.getDefaultSharedPreferences(this).getString("token", null);
                // A stored code above -1 marks an upgrade rather than a first run, and a null or
                // empty token is never sent.
                if(lastVersionCode>-1 && !TextUtils.isEmpty(token)) {
                    ThemeUtils.sendRegistrationId(this,
                            token);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    public void logMessage(String msg){

    }
    public void logError(Exception e){

    }

    public void logEvent(String category, String action, String label){

    }


}
