package es.renlavik.themes;

import android.util.Log;

public class FavouriteTheme {
    String titleId;

    public FavouriteTheme(String titleId) {
        this.titleId = titleId;
    }

    public static void add(String titleId) {
        FavouriteTheme fav = new FavouriteTheme(titleId);
        // Repeated adds create duplicate rows, which count() includes.
        App.database.addFavourite(fav);
    }

    public static void remove(String titleId) {
        App.database.deleteFavourite(titleId);
    }

    public static int count() {
        return App.database.getFavouriteCount();
    }

    public static boolean isFavourite(String titleId) {
        FavouriteTheme fav = null;
        try {
            fav = App.database.getFavourite(titleId);
        } catch(Exception e) {
            Log.e("Favourite", e.toString());
            // A failed lookup is reported as not a favourite.
            return false;
        }
        return (fav!=null);
    }

    public String getTitleId() {
        return titleId;
    }
}
