/*
 * One shared instance holds the last update time and a fixed timeout, while static fields hold
 * app-wide theme state: fetched entries, the current URL, two synchronized string lists and the
 * server URLs.
 */
package es.renlavik.themes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ThemeSettings {
    private static ThemeSettings instance;
    private long lastUpdate;
    public static long timestamp;
    /**
     * 5 * 60 * 1000 = 300000 milliseconds, five minutes.
     */
    private final int timeout = 5*60*1000;
    public static ArrayList<HashMap<String, String>> entries;
    public static String currentUrl;
    /**
     * Single calls on the wrapper are synchronized, but iterating still needs a synchronized block
     * on the list itself.
     */
    public static final List<String> pending = Collections.synchronizedList(new LinkedList<String>());
    public static final List<String> queue = Collections.synchronizedList(new LinkedList<String>());

    public static String baseUrl = Constants.ServerUrls.HTTPS_BASE;
    /**
     * Built once when the class loads, so assigning baseUrl later leaves themesUrl pointing at the
     * old base.
     */
    public static String themesUrl = baseUrl + "themes/";

    private ThemeSettings() {

    }

    public static synchronized ThemeSettings getInstance() {
        if (instance == null) {
            instance = new ThemeSettings();
        }
        return instance;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
