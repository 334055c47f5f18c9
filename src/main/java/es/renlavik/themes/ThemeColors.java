/*
 * Holds the primary, primary-dark and accent colors in static fields filled from color resources
 * by loadColors; getPrimaryColor returns 0 until loadColors has run.
 */
package es.renlavik.themes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class ThemeColors {

    private static int primaryColor;
    private static int primaryDarkColor;
    private static int accentColor;

    public ThemeColors() {

    }

    public static int getPrimaryColor() {
        return primaryColor;
    }



    public static void loadColors(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Resources r = context.getResources();
        // A stored value that isn't an integer makes parseInt throw NumberFormatException here,
        // before any color is set; a missing key parses the default "0".
        Integer.parseInt(preferences.getString("prefColorPrimary", "0"));
        primaryColor = r.getColor(R.color.primary);
        primaryDarkColor = r.getColor(R.color.primary_dark);
        accentColor = r.getColor(R.color.accent);

    }

}
