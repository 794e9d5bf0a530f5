package com.taltara.divelog.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/*-
 * Contract class for interacting with DiveLog. Defines how to access the database.
 */
public final class DiveLog {
    /*-
     * Define authority and content URI
	 */
    public static final String AUTHORITY = "com.taltara.divelog.provider.DiveLog";

    /*-
     * Empty constructor to prevent someone from instantiation of this class
	 */
    private DiveLog() {

    }

    /*-
     * Inner class describing the dive table
	 */
    public static final class Dives implements BaseColumns {
        // This class cannot be instantiated
        private Dives() {
        }

        // Define content URI and MIME types
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dives");
        /**
         * The provider's getType returns this type for a single-row URI ending in a numeric id.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.taltara.dive";
        /**
         * The provider's getType returns this type for the whole-table URI.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.taltara.dive";

        /*-
         * Define table fields
		 */
        // Dive site
        public static final String DIVE_SITE = "dive_site";

        // Country where the dive site is located
        public static final String COUNTRY = "country";

        // Latitude and longitude of the dive site
        public static final String LAT = "latitude";
        /**
         * The provider's schema stores latitude and longitude as DOUBLE columns.
         */
        public static final String LON = "longitude";

        // Date and time
        public static final String DATE_YEAR = "year";
        /**
         * The provider fills a missing month from Calendar.MONTH, which is zero-based: January is
         * stored as 0. Any code that reads or writes this column must use the same convention, or
         * dates shift by one month.
         */
        public static final String DATE_MONTH = "month";
        public static final String DATE_DAY = "day";
        /**
         * Hour uses the 24-hour clock when the provider fills it, taken from HOUR_OF_DAY.
         */
        public static final String DATE_HOUR = "hour";
        public static final String DATE_MINUTES = "minutes";

        // Dive buddy
        public static final String DIVE_BUDDY = "buddy";

        // Dive instructor
        public static final String DIVE_INSTRUCTOR = "instructor";

        // Dive guide
        public static final String DIVE_GUIDE = "guide";

        // Dive type
        public static final String DIVE_TYPE = "dive_type";
        /**
         * Dive types are bit flags, so one stored integer can hold several types at once; for
         * example, a boat night dive stores DIVE_TYPE_BOAT | DIVE_TYPE_NIGHT = 16 + 32 = 48. Zero
         * means no flag is set. Each new type must take the next unused bit, or it will overlap an
         * existing type.
         */
        public static final int DIVE_TYPE_UNDEFINED = 0;
        public static final int DIVE_TYPE_COURSE = 1;
        /**
         * Bits 1 through 13 follow COURSE's bit 0. DEEP at 1 << 13 = 8192 is the highest flag, so
         * all flags together fit in 14 bits.
         */
        public static final int DIVE_TYPE_SHORE = 1 << 1;
        public static final int DIVE_TYPE_PHOTO = 1 << 2;
        public static final int DIVE_TYPE_WRECK = 1 << 3;
        public static final int DIVE_TYPE_BOAT = 1 << 4;
        public static final int DIVE_TYPE_NIGHT = 1 << 5;
        public static final int DIVE_TYPE_DRIFT = 1 << 6;
        public static final int DIVE_TYPE_MIXED_GAS = 1 << 7;
        public static final int DIVE_TYPE_FRESH = 1 << 8;
        public static final int DIVE_TYPE_SALT = 1 << 9;
        public static final int DIVE_TYPE_CAVE = 1 << 10;
        public static final int DIVE_TYPE_CAVERN = 1 << 11;
        public static final int DIVE_TYPE_ICE = 1 << 12;
        public static final int DIVE_TYPE_DEEP = 1 << 13;

        // Dive grade
        public static final String DIVE_RATING = "dive_rating";
        /**
         * Unlike the types, ratings are plain ordinal values from 0 to 5 and are never combined.
         * RATING_SORT_ORDER sorts DESC, so EXCELLENT lists first and UNDEFINED last.
         */
        public static final int DIVE_RATING_UNDEFINED = 0;
        public static final int DIVE_RATING_POOR = 1;
        public static final int DIVE_RATING_FAIR = 2;
        public static final int DIVE_RATING_GOOD = 3;
        public static final int DIVE_RATING_VERY_GOOD = 4;
        public static final int DIVE_RATING_EXCELLENT = 5;

        // Pressure at start and end of dive
        public static final String PRESSURE_START_BAR = "pressure_start";
        /**
         * Pressures are in bar and stored as DOUBLE. The provider gives both a resource default
         * when an insert leaves them out.
         */
        public static final String PRESSURE_END_BAR = "pressure_end";

        // Surface interval
        public static final String SURFACE_INTERVAL_MIN = "surface_interval";

        // Pressure group at start and end of dive
        public static final String PRESSURE_GROUP_START = "pressure_group_start";
        /**
         * Pressure groups are stored as INTEGER columns.
         */
        public static final String PRESSURE_GROUP_END = "pressure_group_end";

        // Nitrox mix
        public static final String NITRO_PERC = "nitro";

        // Temperature of air, and bottom water
        public static final String TEMP_AIR_C = "temp_air";
        /**
         * Temperatures are in degrees Celsius.
         */
        public static final String TEMP_BOTTOM_C = "temp_bottom";

        // Maximum depth of dive in meters
        public static final String MAX_DEPTH_M = "max_depth";

        // Bottom time in minutes
        public static final String BOTTOM_TIME_MIN = "bottom_time";

        // Decompression stops in minutes
        public static final String STOP1_TIME_MIN = "stop1_time";
        /**
         * Stop times are in minutes and stored as INTEGER columns.
         */
        public static final String STOP2_TIME_MIN = "stop2_time";

        // Visibility during dive in meters
        public static final String VISIBILITY_M = "visibility";

        // Weights used in kg
        public static final String WEIGHTS_KG = "weights";

        // Details of dive
        public static final String DETAILS = "details";

        // Toggle marker
        public static final String MARKER = "marker";

        // Extra options field used for miscellaneous dive information
        public static final String OPTIONS = "options";

        /*-
         * Define query orderings
		 */
        // Dive site
        public static final String SITE_SORT_ORDER = DIVE_SITE + " ASC";

        // Country
        public static final String COUNTRY_SORT_ORDER = COUNTRY + " ASC";

        // Max depth
        public static final String MAX_DEPTH_SORT_ORDER = MAX_DEPTH_M + " DESC";

        // Bottom time
        public static final String BOTTOM_TIME_SORT_ORDER = BOTTOM_TIME_MIN + " DESC";

        // Rating
        public static final String RATING_SORT_ORDER = DIVE_RATING + " DESC";

        // Markers
        public static final String MARKER_SORT_ORDER = MARKER + " ASC";

        // Type
        public static final String TYPE_SORT_ORDER = DIVE_TYPE + " ASC";

        // Buddies, instructors and guides
        public static final String BUDDY_NAME_SORT_ORDER = DIVE_BUDDY + " ASC";
        /**
         * These three sorts compare names as plain text in ascending order. Only
         * BUDDY_NAME_SORT_ORDER appears in DIVES_SORTING, whose indices select sort orders: index
         * 0 is newest first, which matches DEFAULT_SORT_ORDER, and index 1 is oldest first.
         * Reordering that array changes what each index means.
         */
        public static final String INSTRUCTOR_NAME_SORT_ORDER = DIVE_INSTRUCTOR + " ASC";
        public static final String GUIDE_NAME_SORT_ORDER = DIVE_GUIDE + " ASC";

        /*-
         * Sorting references for query activity
		 */
        public static final String[] DIVES_SORTING = {
                DATE_YEAR + " DESC" + ", " + DATE_MONTH + " DESC" + ", " + DATE_DAY + " DESC" + ", " + DATE_HOUR
                        + " DESC" + ", " + DATE_MINUTES + " DESC",
                DATE_YEAR + " ASC" + ", " + DATE_MONTH + " ASC" + ", " + DATE_DAY + " ASC" + ", " + DATE_HOUR + " ASC"
                        + ", " + DATE_MINUTES + " ASC", SITE_SORT_ORDER, COUNTRY_SORT_ORDER, MAX_DEPTH_SORT_ORDER,
                BOTTOM_TIME_SORT_ORDER, RATING_SORT_ORDER, MARKER_SORT_ORDER, TYPE_SORT_ORDER, BUDDY_NAME_SORT_ORDER};

        // Default sorting
        public static final String DEFAULT_SORT_ORDER = DATE_YEAR + " DESC" + ", " + DATE_MONTH + " DESC" + ", "
                + DATE_DAY + " DESC" + ", " + DATE_HOUR + " DESC" + ", " + DATE_MINUTES + " DESC";
    }
}
