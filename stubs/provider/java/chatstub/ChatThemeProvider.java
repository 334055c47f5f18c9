// Stands in for the chat app's (org.telegram.plus) theme content provider, for runs and tests of
// "apply" only; it is not part of the app. ThemeDownloader.applyThemeFile sends
// update(content://<authority>/theme:<absolute path of the theme file>, {"": null}) and reads the
// answer: 10 = applied, 20 = theme file not found, anything else = error. This stand-in reads the
// named file and records every request it receives.
package chatstub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatThemeProvider extends ContentProvider {

    public static final String PACKAGE = "org.telegram.plus";
    public static final String AUTHORITY = "org.telegram.plus.themes";
    /** The read permission ThemeDownloader.getThemeProviders looks for. */
    public static final String READ_PERMISSION = "org.telegram.plus.android.provider.ACCESS";
    public static final int APPLIED = 10;
    public static final int NOT_FOUND = 20;

    /** One update received by the provider. */
    public static final class Request {
        public final Uri uri;
        public final ContentValues values;
        /** The theme path taken from the uri, or null when the uri names no theme. */
        public final String path;
        public final int result;

        Request(Uri uri, ContentValues values, String path, int result) {
            this.uri = uri;
            this.values = values;
            this.path = path;
            this.result = result;
        }
    }

    /** Every update, in the order received. */
    public static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    /** Path and bytes of the theme applied last (null until one is applied). */
    public static volatile String appliedPath;
    public static volatile byte[] appliedTheme;

    public static void reset() {
        requests.clear();
        appliedPath = null;
        appliedTheme = null;
    }

    /**
     * The chat app's package as the package manager would list it: one provider with AUTHORITY and
     * READ_PERMISSION. versionCode is its build number (ThemeDownloader treats builds up to 18797
     * differently on Android 11+).
     */
    public static PackageInfo packageInfo(long versionCode) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        app.enabled = true;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = PACKAGE;
        provider.name = ChatThemeProvider.class.getName();
        provider.authority = AUTHORITY;
        provider.readPermission = READ_PERMISSION;
        provider.exported = true;
        provider.enabled = true;
        provider.nonLocalizedLabel = "Theme provider";
        provider.applicationInfo = app;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = app;
        info.setLongVersionCode(versionCode);
        info.providers = new ProviderInfo[]{provider};
        return info;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String path = uri.getPath();
        int result = 0;
        if (path != null && path.startsWith("/theme:")) {
            path = path.substring("/theme:".length());
            File file = new File(path);
            result = NOT_FOUND;
            if (file.isFile()) {
                try {
                    appliedTheme = Files.readAllBytes(file.toPath());
                    appliedPath = path;
                    result = APPLIED;
                } catch (Exception e) {
                    result = NOT_FOUND;
                }
            }
        } else {
            path = null;
        }
        requests.add(new Request(uri, values, path, result));
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
