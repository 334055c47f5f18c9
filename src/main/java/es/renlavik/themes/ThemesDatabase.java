/*
 * SQLite helper for two tables: favourites holding title ids, and downloads holding title ids with
 * a time in seconds. getInstance builds one helper on the application context and hands it out
 * afterwards. Each write opens the writable database, does its insert, update or delete, then
 * closes it; lookups query by title_id and return an object for the first match or null; the
 * counts read every row and return 0 when the query fails.
 */
package es.renlavik.themes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ThemesDatabase extends SQLiteOpenHelper{

    /**
     * Handed to SQLiteOpenHelper; a database stored at an older version gets onUpgrade instead of
     * onCreate.
     */
    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "themesdb";

    // favs table name
    private static final String TABLE_FAV = "tbl_favs";
    private static final String TABLE_DOWNLOADED = "tbl_downloaded";

    /**
     * While false, nothing is logged, so errors caught in lookups vanish without a trace.
     */
    private boolean debug = false;


    // Favs Table Columns names
    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_TIME = "time";
    private static final String KEY_ID = "id";

    private static ThemesDatabase instance = null;

    /**
     * Lazily created singleton bound to the application context.
     */
    public static ThemesDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ThemesDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private ThemesDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // title_id has no UNIQUE constraint, so adding the same title twice stores two rows;
        // getFavourite returns the first and deleteFavourite removes both.
        String CREATE_FAV_TABLE = "CREATE TABLE " + TABLE_FAV + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_TITLE_ID + " VARCHAR(32))";

        db.execSQL(CREATE_FAV_TABLE);

        // time holds seconds since the epoch, written by addDownloaded and refreshed by
        // updateDownloadTime.
        String CREATE_DOWNLOADED_TABLE = "CREATE TABLE " + TABLE_DOWNLOADED + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_TITLE_ID + " VARCHAR(32),"
                + KEY_TIME + " INTEGER)";

        db.execSQL(CREATE_DOWNLOADED_TABLE);
    }

    // Nothing to migrate on upgrade
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new favs
    public void addFavourite(FavouriteTheme fav) {
        // Opened and closed within this call, so each add pays for a fresh open.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        if(debug)
        Log.e("DatabaseHandler", "addFavourite " + fav.getTitleId());

        values.put(KEY_TITLE_ID, fav.getTitleId());

        // Inserting Row
        db.insert(TABLE_FAV, null, values);

        db.close(); // Closing database connection
    }

    // Deleting single favourite
    public void deleteFavourite(String id) {
        SQLiteDatabase db = this.getWritableDatabase();

        if(debug)
        Log.e("DatabaseHandler", "deleteFavourite " + id);
        // The title id is bound as an argument rather than pasted into SQL; every matching row
        // goes, and a missing title deletes nothing.
        db.delete(TABLE_FAV, KEY_TITLE_ID + " = ?",
                new String[]{id});
        db.close();
    }

    // Getting single  favourites
    public FavouriteTheme getFavourite(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_FAV, new String[]{KEY_ID, KEY_TITLE_ID}, KEY_TITLE_ID + "=?",
                    new String[]{id}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Index 1 is title_id because the projection is {id, title_id}.
                return new FavouriteTheme(cursor.getString(1));
            }
        } catch(Exception e) {
            // Query errors end in the same null as a missing title, so callers can't tell the two
            // apart.
            if(debug)
                Log.e("DatabaseHandler", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // Adding new downloaded
    public void addDownloaded(DownloadedTheme downloaded) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        if(debug)
        Log.e("DatabaseHandler", "addDownloaded " + downloaded.getTitleId());

        values.put(KEY_TITLE_ID, downloaded.getTitleId());
        // Milliseconds divided by 1000 give seconds, e.g. 1700000000123 becomes 1700000000.
        values.put(KEY_TIME, (int)(System.currentTimeMillis()/1000));

        db.insert(TABLE_DOWNLOADED, null, values);

        db.close(); // Closing database connection
    }

    // Getting single downloaded
    public DownloadedTheme getDownloaded(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_DOWNLOADED, new String[]{KEY_ID, KEY_TITLE_ID, KEY_TIME}, KEY_TITLE_ID + "=?",
                    new String[]{id}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new DownloadedTheme(cursor.getString(1));
            }
        } catch(Exception e) {
            if(debug)
                Log.e("DatabaseHandler", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // Refreshes the stored download time of a title
    public int updateDownloadTime(String id) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // title_id is rewritten with the value it is matched on, so in effect only the time
        // changes.
        values.put(KEY_TITLE_ID, id);
        values.put(KEY_TIME, (int)(System.currentTimeMillis()/1000));

        // Returns the number of rows changed: 0 when the title was never added, since update
        // inserts nothing, and more than 1 for duplicates.
        int r = db.update(TABLE_DOWNLOADED, values, KEY_TITLE_ID + "=?",
                new String[] { id });
        db.close();
        return r;
    }

    public int getDownloadedCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            // The count comes from fetching every row and reading the cursor's row count; any
            // error leaves count at 0.
            String countQuery = "SELECT  * FROM " + TABLE_DOWNLOADED;
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
        } catch(Exception e) {
            // query errors are ignored
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }


    public int getFavouriteCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            // Same approach as getDownloadedCount over the favourites table; duplicates count
            // separately and errors give 0.
            String countQuery = "SELECT  * FROM " + TABLE_FAV;
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
        } catch(Exception e) {
            // query errors are ignored
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

}
