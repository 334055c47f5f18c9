/*
 * Adds, removes, counts and checks favourite themes through App.themeStore by title id; an
 * instance just carries the id handed to the store.
 */
package es.renlavik.themes;

import android.util.Log;

public class FavouriteTheme {
    String titleId;

    public FavouriteTheme(String titleId) {
        this.titleId = titleId;
    }

    public static void add(String titleId) {
        FavouriteTheme fav = new FavouriteTheme(titleId);
        App.themeStore.addFavourite(fav);
    }

    public static void remove(String titleId) {
        App.themeStore.deleteFavourite(titleId);
    }

    public static int count() {
        return App.themeStore.getFavouriteCount();
    }

    /**
     * An exception from the store is logged and read as not a favourite, the same answer as a
     * missing record.
     */
    public static boolean isFavourite(String titleId) {
        FavouriteTheme fav = null;
        try {
            fav = App.themeStore.getFavourite(titleId);
        } catch(Exception e) {
            Log.e("Favourite", e.toString());
            return false;
        }
        return (fav!=null);
    }

    public String getTitleId() {
        return titleId;
    }
}
