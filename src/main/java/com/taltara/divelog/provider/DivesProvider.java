/*
 * Serves a single SQLite table of dives through two URI shapes: the whole table (…/dives) and one
 * row by id (…/dives/<digits>). The UriMatcher turns a URI into a code, and query, getType,
 * insert, delete and update each switch on that code, with the row form adding an _id condition
 * taken from the second path segment. All database access goes through the one openHelper made in
 * onCreate. Insert first fills absent columns from the current time and string resources, and each
 * write notifies the ContentResolver so cursors returned by query can refresh.
 */
package com.taltara.divelog.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.taltara.divelog.R;

import java.util.Calendar;
import java.util.HashMap;

/*-
 * Content provider class for providing access to DiveLog database.
 */
public class DivesProvider extends ContentProvider {
    /**
     * Log tag used by the upgrade warning.
     */
    private static final String TAG = "DivesProvider";
    /*-
     * Setup values and identifiers for SQLite database
	 */
    // Database name
    private static final String DATABASE_NAME = "dives.db";

    // Database version
    private static final int DATABASE_VERSION = 8;

    // Table name
    private static final String DIVES_TABLE_NAME = "dives";

    /*-
     * Setup UriMatcher for masking URI path and address into integer
	 */
    // Masked code for multiple rows
    private static final int DIVES = 1;

    // Masked code for single row
    private static final int DIVE_ID = 2;

    // Object to registrate and map URI path into internal integer values
    private static final UriMatcher uriMatcher;

    // Initialize the UriMatcher object
    static {
        // Unregistered URIs return NO_MATCH, which falls to the default branches that throw
        // IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Matches the path of DiveLog.Dives.CONTENT_URI, i.e. the whole table.
        uriMatcher.addURI(DiveLog.AUTHORITY, "dives", DIVES);
        // "#" only matches digits, so dives/12 gives DIVE_ID while dives/abc gives NO_MATCH; later
        // code relies on this when it splices the segment into SQL.
        uriMatcher.addURI(DiveLog.AUTHORITY, "dives/#", DIVE_ID);
    }

    /*
     * Projection map for dives.
     */
    private static HashMap<String, String> divesProjectionMap;

    // Initialize the projection map object
    static {
        // Identity map of every column name; with a null projection SQLiteQueryBuilder returns all
        // mapped columns, so a column added to the table must also be added here to come back by
        // default.
        divesProjectionMap = new HashMap<String, String>();
        divesProjectionMap.put(DiveLog.Dives._ID, DiveLog.Dives._ID);
        divesProjectionMap.put(DiveLog.Dives.DIVE_SITE, DiveLog.Dives.DIVE_SITE);
        divesProjectionMap.put(DiveLog.Dives.LAT, DiveLog.Dives.LAT);
        divesProjectionMap.put(DiveLog.Dives.LON, DiveLog.Dives.LON);
        divesProjectionMap.put(DiveLog.Dives.COUNTRY, DiveLog.Dives.COUNTRY);
        divesProjectionMap.put(DiveLog.Dives.DATE_YEAR, DiveLog.Dives.DATE_YEAR);
        divesProjectionMap.put(DiveLog.Dives.DATE_MONTH, DiveLog.Dives.DATE_MONTH);
        divesProjectionMap.put(DiveLog.Dives.DATE_DAY, DiveLog.Dives.DATE_DAY);
        divesProjectionMap.put(DiveLog.Dives.DATE_HOUR, DiveLog.Dives.DATE_HOUR);
        divesProjectionMap.put(DiveLog.Dives.DATE_MINUTES, DiveLog.Dives.DATE_MINUTES);
        divesProjectionMap.put(DiveLog.Dives.DIVE_BUDDY, DiveLog.Dives.DIVE_BUDDY);
        divesProjectionMap.put(DiveLog.Dives.DIVE_INSTRUCTOR, DiveLog.Dives.DIVE_INSTRUCTOR);
        divesProjectionMap.put(DiveLog.Dives.DIVE_GUIDE, DiveLog.Dives.DIVE_GUIDE);
        divesProjectionMap.put(DiveLog.Dives.DIVE_TYPE, DiveLog.Dives.DIVE_TYPE);
        divesProjectionMap.put(DiveLog.Dives.DIVE_RATING, DiveLog.Dives.DIVE_RATING);
        divesProjectionMap.put(DiveLog.Dives.PRESSURE_START_BAR, DiveLog.Dives.PRESSURE_START_BAR);
        divesProjectionMap.put(DiveLog.Dives.PRESSURE_END_BAR, DiveLog.Dives.PRESSURE_END_BAR);
        divesProjectionMap.put(DiveLog.Dives.SURFACE_INTERVAL_MIN, DiveLog.Dives.SURFACE_INTERVAL_MIN);
        divesProjectionMap.put(DiveLog.Dives.PRESSURE_GROUP_START, DiveLog.Dives.PRESSURE_GROUP_START);
        divesProjectionMap.put(DiveLog.Dives.PRESSURE_GROUP_END, DiveLog.Dives.PRESSURE_GROUP_END);
        divesProjectionMap.put(DiveLog.Dives.NITRO_PERC, DiveLog.Dives.NITRO_PERC);
        divesProjectionMap.put(DiveLog.Dives.TEMP_AIR_C, DiveLog.Dives.TEMP_AIR_C);
        divesProjectionMap.put(DiveLog.Dives.TEMP_BOTTOM_C, DiveLog.Dives.TEMP_BOTTOM_C);
        divesProjectionMap.put(DiveLog.Dives.MAX_DEPTH_M, DiveLog.Dives.MAX_DEPTH_M);
        divesProjectionMap.put(DiveLog.Dives.BOTTOM_TIME_MIN, DiveLog.Dives.BOTTOM_TIME_MIN);
        divesProjectionMap.put(DiveLog.Dives.STOP1_TIME_MIN, DiveLog.Dives.STOP1_TIME_MIN);
        divesProjectionMap.put(DiveLog.Dives.STOP2_TIME_MIN, DiveLog.Dives.STOP2_TIME_MIN);
        divesProjectionMap.put(DiveLog.Dives.VISIBILITY_M, DiveLog.Dives.VISIBILITY_M);
        divesProjectionMap.put(DiveLog.Dives.WEIGHTS_KG, DiveLog.Dives.WEIGHTS_KG);
        divesProjectionMap.put(DiveLog.Dives.DETAILS, DiveLog.Dives.DETAILS);
        divesProjectionMap.put(DiveLog.Dives.MARKER, DiveLog.Dives.MARKER);
        divesProjectionMap.put(DiveLog.Dives.OPTIONS, DiveLog.Dives.OPTIONS);
    }

    /*-
     * Inner static class to handle database conversions and versions.
	 */
    private DatabaseHelper openHelper;

    /**
     * SQLiteOpenHelper opens the file on the first getReadableDatabase/getWritableDatabase call,
     * running onCreate when the database does not exist and onUpgrade when its stored version is
     * lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // A null factory selects the default cursor factory; any schema change needs
            // DATABASE_VERSION raised, otherwise existing installs keep the old table.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        // Page down SQLite command for creating dive table
        @Override
        public void onCreate(SQLiteDatabase db) {
            // _ID as INTEGER PRIMARY KEY is an alias of SQLite's rowid, so the id returned by
            // db.insert is the same value stored in _ID and used in row URIs.
            db.execSQL("CREATE TABLE " + DIVES_TABLE_NAME + " (" + DiveLog.Dives._ID + " INTEGER PRIMARY KEY, "
                    + DiveLog.Dives.DIVE_SITE + " TEXT, " + DiveLog.Dives.LAT + " DOUBLE, " + DiveLog.Dives.LON
                    + " DOUBLE, " + DiveLog.Dives.COUNTRY + " TEXT, " + DiveLog.Dives.DATE_YEAR + " INTEGER, "
                    + DiveLog.Dives.DATE_MONTH + " INTEGER, " + DiveLog.Dives.DATE_DAY + " INTEGER, "
                    + DiveLog.Dives.DATE_HOUR + " INTEGER, " + DiveLog.Dives.DATE_MINUTES + " INTEGER, "
                    + DiveLog.Dives.DIVE_BUDDY + " TEXT, " + DiveLog.Dives.DIVE_INSTRUCTOR + " TEXT, "
                    + DiveLog.Dives.DIVE_GUIDE + " TEXT, " + DiveLog.Dives.DIVE_TYPE + " INTEGER, "
                    + DiveLog.Dives.DIVE_RATING + " INTEGER, " + DiveLog.Dives.PRESSURE_START_BAR + " DOUBLE, "
                    + DiveLog.Dives.PRESSURE_END_BAR + " DOUBLE, " + DiveLog.Dives.SURFACE_INTERVAL_MIN + " INTEGER, "
                    + DiveLog.Dives.PRESSURE_GROUP_START + " INTEGER, " + DiveLog.Dives.PRESSURE_GROUP_END
                    + " INTEGER, " + DiveLog.Dives.NITRO_PERC + " DOUBLE, " + DiveLog.Dives.TEMP_AIR_C + " DOUBLE, "
                    + DiveLog.Dives.TEMP_BOTTOM_C + " DOUBLE, " + DiveLog.Dives.MAX_DEPTH_M + " DOUBLE, "
                    + DiveLog.Dives.BOTTOM_TIME_MIN + " INTEGER, " + DiveLog.Dives.STOP1_TIME_MIN + " INTEGER, "
                    + DiveLog.Dives.STOP2_TIME_MIN + " INTEGER, " + DiveLog.Dives.VISIBILITY_M + " DOUBLE, "
                    + DiveLog.Dives.WEIGHTS_KG + " DOUBLE, " + DiveLog.Dives.MARKER + " INTEGER, "
                    + DiveLog.Dives.DETAILS + " TEXT, " + DiveLog.Dives.OPTIONS + " TEXT" + ");");
        }

        // Page down SQLite command for updating and destroying an old database version.
        // Need to figure out a better way to do this without making all dives absolete!
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change, from any older version, drops the table and recreates it empty,
            // so every stored dive is lost.
            Log.w(TAG,
                    "Upgrading database from versions " + oldVersion + " to " + newVersion
                            + ", which will destroy all old data");

            // Destroy table
            db.execSQL("DROP TABLE IF EXISTS " + DIVES_TABLE_NAME);

            // Create it again...
            onCreate(db);
        }
    }

    /*-
     *  Called when the provider is starting.
     */
    @Override
    public boolean onCreate() {
        // Initialize the class instance database handle
        openHelper = new DatabaseHelper(getContext());

        // All jobs done, return true
        return true;
    }

    /*-
     *  Called when a query operates.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries always target the single dives table; only the row filter differs between the
        // two URI forms.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DIVES_TABLE_NAME);
        switch (uriMatcher.match(uri)) {
        case DIVES:
            qb.setProjectionMap(divesProjectionMap);
            break;

        case DIVE_ID:
            qb.setProjectionMap(divesProjectionMap);
            qb.appendWhere(DiveLog.Dives._ID + "=" + uri.getPathSegments().get(1));
            break;

        default:
            throw new IllegalArgumentException("Unkown URI " + uri);
        }

        // By default set sorting order to DEFAULT_SORT_ORDER.
        String orderBy;
        // A null or empty sortOrder falls back to newest first, ordered by year, month, day, hour
        // and minute in turn.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = DiveLog.Dives.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // No grouping or having clause; selectionArgs bind only to placeholders in the caller's
        // selection.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Set the notification URI and return the cursor
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor watches this URI and its descendants, so a list cursor on …/dives is told
        // about inserts notified on …/dives/12.
        return c;
    }

    /*-
     * Return the MIME type of URI indicating automative detection.
	 */
    @Override
    public String getType(Uri uri) {
        // Collection URIs report the dir MIME type, single-row URIs the item type.
        switch (uriMatcher.match(uri)) {
        case DIVES:
            return DiveLog.Dives.CONTENT_TYPE;

        case DIVE_ID:
            return DiveLog.Dives.CONTENT_ITEM_TYPE;

        default:
            throw new IllegalArgumentException("Unkown URI " + uri);
        }
    }

    /*-
     * Fills in the dive table the missing values when inserting a new dive.
	 */
    private void fillInMissingDefaultValues(ContentValues values) {
        // Retrieve current date and time for current locale
        Calendar c = Calendar.getInstance();

        // Get current date and time
        if (!values.containsKey(DiveLog.Dives.DATE_YEAR))
            values.put(DiveLog.Dives.DATE_YEAR, c.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based (January is 0), so a defaulted month is stored that way;
        // each date field is checked on its own, so a caller who gives only the year still gets
        // the current month, day and time.
        if (!values.containsKey(DiveLog.Dives.DATE_MONTH))
            values.put(DiveLog.Dives.DATE_MONTH, c.get(Calendar.MONTH));
        if (!values.containsKey(DiveLog.Dives.DATE_DAY))
            values.put(DiveLog.Dives.DATE_DAY, c.get(Calendar.DAY_OF_MONTH));
        // HOUR_OF_DAY gives 0 to 23, not a 12-hour value.
        if (!values.containsKey(DiveLog.Dives.DATE_HOUR))
            values.put(DiveLog.Dives.DATE_HOUR, c.get(Calendar.HOUR_OF_DAY));
        if (!values.containsKey(DiveLog.Dives.DATE_MINUTES))
            values.put(DiveLog.Dives.DATE_MINUTES, c.get(Calendar.MINUTE));

        // Add any fields not given in inserted values through resource file
        if (!values.containsKey(DiveLog.Dives.DIVE_SITE))
            values.put(DiveLog.Dives.DIVE_SITE,
                    getContext().getResources().getString(R.string.default_dive_site));
        // Text defaults come straight from string resources, so they follow the device's resource
        // configuration.
        if (!values.containsKey(DiveLog.Dives.COUNTRY))
            values.put(DiveLog.Dives.COUNTRY,
                    getContext().getResources().getString(R.string.default_dive_country));
        if (!values.containsKey(DiveLog.Dives.DIVE_BUDDY))
            values.put(DiveLog.Dives.DIVE_BUDDY,
                    getContext().getResources().getString(R.string.default_dive_buddy));
        // Numeric defaults are parsed from resource text; text that does not parse throws
        // NumberFormatException and the whole insert fails.
        if (!values.containsKey(DiveLog.Dives.PRESSURE_START_BAR))
            values.put(DiveLog.Dives.PRESSURE_START_BAR, Double.valueOf(getContext().getResources().getString(
                    R.string.default_pressure_start_bar)));
        if (!values.containsKey(DiveLog.Dives.PRESSURE_END_BAR))
            values.put(DiveLog.Dives.PRESSURE_END_BAR, Double.valueOf(getContext().getResources().getString(
                    R.string.default_pressure_end_bar)));
        if (!values.containsKey(DiveLog.Dives.NITRO_PERC))
            values.put(DiveLog.Dives.NITRO_PERC,
                    Double.valueOf(getContext().getResources().getString(R.string.default_nitrogen_perc)));
        if (!values.containsKey(DiveLog.Dives.TEMP_AIR_C))
            values.put(DiveLog.Dives.TEMP_AIR_C,
                    Double.valueOf(getContext().getResources().getString(R.string.default_air_temp_c)));
        if (!values.containsKey(DiveLog.Dives.TEMP_BOTTOM_C))
            values.put(DiveLog.Dives.TEMP_BOTTOM_C,
                    Double.valueOf(getContext().getResources().getString(R.string.default_bottom_temp_c)));
        if (!values.containsKey(DiveLog.Dives.MAX_DEPTH_M))
            values.put(DiveLog.Dives.MAX_DEPTH_M,
                    Double.valueOf(getContext().getResources().getString(R.string.default_max_depth_m)));
        if (!values.containsKey(DiveLog.Dives.BOTTOM_TIME_MIN))
            values.put(DiveLog.Dives.BOTTOM_TIME_MIN,
                    Integer.valueOf(getContext().getResources().getString(R.string.default_bottom_time_min)));
        if (!values.containsKey(DiveLog.Dives.VISIBILITY_M))
            values.put(DiveLog.Dives.VISIBILITY_M,
                    Double.valueOf(getContext().getResources().getString(R.string.default_visibility_m)));
        if (!values.containsKey(DiveLog.Dives.WEIGHTS_KG))
            values.put(DiveLog.Dives.WEIGHTS_KG,
                    Double.valueOf(getContext().getResources().getString(R.string.default_weights_kg)));
        // Marker is put as resource text although the column is INTEGER; SQLite's column affinity
        // decides how it is stored.
        if (!values.containsKey(DiveLog.Dives.MARKER))
            values.put(DiveLog.Dives.MARKER, getContext().getResources().getString(R.string.default_marker));
        // Columns not handled above, such as latitude, longitude, instructor, guide, type, rating
        // and options, stay absent and are stored as NULL unless the caller supplies them.
        if (!values.containsKey(DiveLog.Dives.DETAILS))
            values.put(DiveLog.Dives.DETAILS,
                    getContext().getResources().getString(R.string.default_dive_details));
    }

    /*-
     * Inserts a new row to the dive and returns its URI.
	 */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Check the URI
        if (uriMatcher.match(uri) != DIVES) {
            // Only the collection URI accepts inserts; inserting into …/dives/5 throws.
            throw new IllegalArgumentException("Unkown URI " + uri);
        }

        // Create a new ContentValues
        ContentValues values;
        // Working on a copy means filling defaults never changes the caller's ContentValues; a
        // null argument still yields a row made only of defaults.
        if (initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();

		/* Fill in data from user and default values */
        fillInMissingDefaultValues(values);

        // Open the database in write mode
        SQLiteDatabase db = openHelper.getWritableDatabase();

        // Insert a new row
        long rowId = db.insert(DIVES_TABLE_NAME, DiveLog.Dives.DETAILS, values);

        // If succesful insertion, return new URI, otherwise signal error
        if (rowId > 0) {
            Uri diveUri = ContentUris.withAppendedId(DiveLog.Dives.CONTENT_URI, rowId);
            // Notifying the new row's URI also reaches observers of the parent …/dives URI that
            // registered for descendants.
            getContext().getContentResolver().notifyChange(diveUri, null);
            return diveUri;
        }

        // If you reached here, insertion failed...
        throw new SQLException("Failed to insert row into " + uri);
    }

    /*-
     * Deletes rows from tables according given selection.
	 */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Open the database in write mode
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String diveId;
        int count;
        switch (uriMatcher.match(uri)) {
        case DIVES:
            // The caller's where goes through unchanged, so a null where removes every row.
            count = db.delete(DIVES_TABLE_NAME, where, whereArgs);
            break;

        case DIVE_ID:
            // Digits only, guaranteed by the "#" pattern in the matcher.
            diveId = uri.getPathSegments().get(1);
            // The caller's clause is wrapped in parentheses so an OR inside it cannot widen the id
            // restriction; for id 7 and where "marker = ?" the clause becomes "_id = 7 AND (marker
            // = ?)".
            count = db.delete(
                    DIVES_TABLE_NAME,
                    DiveLog.Dives._ID + " = " + diveId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unkown URI " + uri);
        }

        // Notify all listeners of the changes
        getContext().getContentResolver().notifyChange(uri, null);

        // Number of rows removed, as reported by SQLiteDatabase.delete.
        return count;
    }

    /**
     * Uses the same URI handling as delete; values are written as given, with none of the insert
     * defaults filled in, and a ContentValues key outside the table's columns makes the SQL fail.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Open the database in write mode
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String diveId;
        int count;
        switch (uriMatcher.match(uri)) {
        case DIVES:
            // With a null where every row in the table receives the new values.
            count = db.update(DIVES_TABLE_NAME, values, where, whereArgs);
            break;

        case DIVE_ID:
            diveId = uri.getPathSegments().get(1);
            // As in delete, the id condition is ANDed with the parenthesised caller clause, so a
            // single-row update changes at most that row.
            count = db.update(
                    DIVES_TABLE_NAME,
                    values,
                    DiveLog.Dives._ID + " = " + diveId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unkown URI " + uri);
        }

        // Notify all listeners of changes
        getContext().getContentResolver().notifyChange(uri, null);

        // Number of rows changed; 0 when the id does not exist or the extra where excludes it.
        return count;
    }

}
