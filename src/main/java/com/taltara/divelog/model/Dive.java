/*
 * Dive holds the values of one logged dive and moves them between four forms: a database row
 * (readFromCursor fills it, createContentValues writes it back, keyed by the PROJECTION column
 * names), a pipe-separated string (assignToString and assignFromString), a field-by-field copy
 * into another Dive (assignTo), and Java serialization. Settings that have no column of their own
 * (exposure, tank, gas mix, set points, dive profile, reference, uuid and last-modified time) are
 * packed into one semicolon-separated options string. getOptions rebuilds that string from the
 * fields on every call and setOptions parses it back, so the fields are the source of truth. Every
 * field setter except setUuid and setOptions stamps lastModifiedUtc with the current time.
 */
package com.taltara.divelog.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.taltara.divelog.R;
import com.taltara.divelog.provider.UnitConverter;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Because the class is Serializable, every non-transient field it holds, including the
 * DiveProfile, must itself be serializable for serialization of a Dive to succeed.
 */
public class Dive implements Serializable {
    private static final long serialVersionUID = 1L;

	private static final String TAG = "Dive";

    private static final String SEPARATOR = "|";
    private static final String OPTIONS_SEPARATOR = ";";
    /**
     * split() takes a regular expression, and a bare "|" is an empty alternation that matches
     * between every character, so the pipe has to be escaped here while SEPARATOR stays unescaped
     * for writing.
     */
    private static final String SEPARATOR_REGEX = "\\|";							// String.split() requires this
    /**
     * A semicolon has no special meaning in a regular expression, so the split pattern is the same
     * text as OPTIONS_SEPARATOR.
     */
    private static final String OPTIONS_SEPARATOR_REGEX = ";";

	public static final String KEY_SAVED_DIVE = "SavedDive";

    /**
     * The columns readFromCursor reads. Each name matches a key written by createContentValues
     * except "_id", which is only read, so a row's id always comes from the database.
     */
    public static final String[] PROJECTION = new String[] {
            "_id",
            "dive_site",
            "country",
            "latitude",
            "longitude",
            "year",
            "month",
            "day",
            "hour",
            "minutes",
            "buddy",
            "guide",
            "instructor",
			"dive_type",
            "dive_rating",
            "pressure_start",
            "pressure_end",
            "surface_interval",
            "pressure_group_start",
            "pressure_group_end",
            "nitro",
            "temp_air",
            "temp_bottom",
            "max_depth",
            "bottom_time",
            "stop1_time",
            "stop2_time",
            "visibility",
            "weights",
            "marker",
            "details",
            "options"
    };
	
	/**
	 * Filled from the cursor or from the first part of the pipe string; createContentValues leaves
	 * it out and assignTo does not copy it.
	 */
	private int id;
	
	// Dive Site and Location
	private String site = "";
	private String country = "";
	/**
	 * A position of exactly 0,0 counts as "no location" in canBeDisplayedOnMap.
	 */
	private double lat, lon;
	
	// Date and Time
	private int dateYear, dateMonth, dateDayOfMonth;
	private int timeHour, timeMinutes;
	
	private String buddyName = "";
	private String guideName = "";
	private String instructorName = "";
	
	private int diveType;
	private int diveRating;
    private double pressureStart, pressureEnd;
	private int surfaceInterval, pressureGroupStart, pressureGroupEnd;

	/**
	 * Still stored in the "nitro" column and the pipe string, while the gas mix used by the
	 * options lives in the three percentage fields below.
	 */
	@Deprecated
    private double nitrox;
	
	private double airTemp, bottomTemp;
	
	private double maxDepth;
	private int bottomTime;
	/**
	 * Still persisted, and used as input when a default dive profile is built from the basic
	 * values.
	 */
	@Deprecated
    private int stop1Time, stop2Time;
	
	private double visibility;
	private double weights;
	
	private String details = "";

	/**
	 * The value 8 keeps a dive off the map in canBeDisplayedOnMap.
	 */
	private int marker;

	// App options, stored together in one string separated by ";"
    private String options = "";
    /**
     * These option fields, together with uuid and lastModifiedUtc, are written and read in a fixed
     * order by encodeOptions and decodeOptions, and their positions must stay in step in both
     * methods.
     */
    private int exposureProtectionOptions;
    private int exposureThicknessOption;
    private int tankOption;
    private int scubaTypeOption;
    private int oxygenPercOption;            // % of Oxygen
    private int nitrogenPercOption;          // % of Nitrogen
    private int heliumPercOption;            // % of Helium
    private double lowPPO2SetPointOption;
    private double highPPO2SetPointOption;
    /**
     * decodeOptions clears this profile before parsing, and readFromCursor rebuilds it from bottom
     * time, depth and stop times when decoding leaves it empty.
     */
    private DiveProfile diveProfileOption = new DiveProfile();   // Dive profile during the dive
    private String referenceOption = "";
	/**
	 * This field and lastModifiedUtc have no column of their own and survive a database round trip
	 * only as the last two parts of the options string.
	 */
	private String uuid; // unique identifier for this dive
	private long lastModifiedUtc; // date when dive was last modified (as UTC timestamp)

	/**
	 * One Calendar snapshot supplies the date, time and timestamp. The setters each stamp
	 * lastModifiedUtc with a fresh time, and the timestamp is then overwritten so it matches the
	 * snapshot. Month is zero-based as in Calendar.
	 */
	public Dive() {
		Calendar cal = Calendar.getInstance();
		setDateYear(cal.get(Calendar.YEAR));
		setDateMonth(cal.get(Calendar.MONTH));			// january = 0
		setDateDayOfMonth(cal.get(Calendar.DAY_OF_MONTH));
		setTimeHour(cal.get(Calendar.HOUR_OF_DAY));
		setTimeMinutes(cal.get(Calendar.MINUTE));

        // The timestamp is milliseconds since the epoch, which does not depend on the device time
        // zone.
        lastModifiedUtc = cal.getTime().getTime();
        uuid = UUID.randomUUID().toString();
	}

	/**
	 * When ctx is null, only the defaults from the no-argument constructor apply and all numeric
	 * values stay zero.
	 */
	public Dive(Context ctx) {
		this();

		if (ctx != null) {
			// Each default is a string resource parsed as a number, so a resource that is not
			// numeric throws NumberFormatException from this constructor.
			this.pressureStart = Double.valueOf(ctx.getString(R.string.default_pressure_start_bar));
			this.pressureEnd = Double.valueOf(ctx.getString(R.string.default_pressure_end_bar));
			this.nitrox = Double.valueOf(ctx.getString(R.string.default_nitrogen_perc));

            this.oxygenPercOption = Integer.valueOf(ctx.getString(R.string.default_oxygen_perc));
            this.nitrogenPercOption = Integer.valueOf(ctx.getString(R.string.default_nitrogen_perc));
            this.heliumPercOption = Integer.valueOf(ctx.getString(R.string.default_helium_perc));
            this.lowPPO2SetPointOption = Double.valueOf(ctx.getString(R.string.default_low_ppo2));
            this.highPPO2SetPointOption = Double.valueOf(ctx.getString(R.string.default_high_ppo2));

			this.airTemp = Double.valueOf(ctx.getString(R.string.default_air_temp_c));
			this.bottomTemp = Double.valueOf(ctx.getString(R.string.default_bottom_temp_c));
			this.maxDepth = Double.valueOf(ctx.getString(R.string.default_max_depth_m));
			this.bottomTime = Integer.valueOf(ctx.getString(R.string.default_bottom_time_min));
            // No resource sets the stop times, so they are still zero here and the profile is
            // built from the default bottom time and depth alone; 5 is passed as the speed.
            this.diveProfileOption.assignFromValues(this.bottomTime, this.maxDepth, this.stop1Time, this.stop2Time, 5);  // fixed speed of 5

            this.visibility = Double.valueOf(ctx.getString(R.string.default_visibility_m));
			this.weights = Double.valueOf(ctx.getString(R.string.default_weights_kg));

			this.marker = Integer.valueOf(ctx.getString(R.string.default_marker));
			this.details = ctx.getString(R.string.default_dive_details);
		}
	}

    /**
     * this() runs first so the dive already has a uuid and timestamp if the stored options string
     * lacks them. The cursor must be positioned on a row containing every PROJECTION column, or
     * getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public Dive(Cursor cursor) {
        this();

        readFromCursor(cursor);
    }

    /**
     * True unless both coordinates are exactly zero or the marker is 8; for example lat 0 with lon
     * 12.5 can still be shown.
     */
    public boolean canBeDisplayedOnMap() {
        return !((this.lat == 0 && this.lon == 0) || this.marker == 8);
    }
	
	/**
	 * Writes fields directly rather than through the setters, so loading does not stamp
	 * lastModifiedUtc; the uuid and timestamp come from the decoded options instead. The month
	 * column is zero-based, as elsewhere in this class.
	 */
	public void readFromCursor(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        this.site = cursor.getString(cursor.getColumnIndexOrThrow("dive_site"));
        this.country = cursor.getString(cursor.getColumnIndexOrThrow("country"));
        this.details = cursor.getString(cursor.getColumnIndexOrThrow("details"));
		this.diveType = cursor.getInt(cursor.getColumnIndexOrThrow("dive_type"));
		this.diveRating = cursor.getInt(cursor.getColumnIndexOrThrow("dive_rating"));
        // Decoding the options does not depend on the other columns, so it may run first. A null
        // options column resets every option field to its default and sets the air mix.
        this.setOptions(cursor.getString(cursor.getColumnIndexOrThrow("options")));

        this.lat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
        this.lon = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
        this.dateYear = cursor.getInt(cursor.getColumnIndexOrThrow("year"));
        this.dateMonth = cursor.getInt(cursor.getColumnIndexOrThrow("month"));
        this.dateDayOfMonth = cursor.getInt(cursor.getColumnIndexOrThrow("day"));
        this.timeHour = cursor.getInt(cursor.getColumnIndexOrThrow("hour"));
        this.timeMinutes = cursor.getInt(cursor.getColumnIndexOrThrow("minutes"));

        this.buddyName = cursor.getString(cursor.getColumnIndexOrThrow("buddy"));
        this.guideName = cursor.getString(cursor.getColumnIndexOrThrow("guide"));
        this.instructorName = cursor.getString(cursor.getColumnIndexOrThrow("instructor"));

        this.pressureStart = cursor.getDouble(cursor.getColumnIndexOrThrow("pressure_start"));
        this.pressureEnd = cursor.getDouble(cursor.getColumnIndexOrThrow("pressure_end"));
        this.surfaceInterval = cursor.getInt(cursor.getColumnIndexOrThrow("surface_interval"));
        this.pressureGroupStart = cursor.getInt(cursor.getColumnIndexOrThrow("pressure_group_start"));
        this.pressureGroupEnd = cursor.getInt(cursor.getColumnIndexOrThrow("pressure_group_end"));

        this.nitrox = cursor.getDouble(cursor.getColumnIndexOrThrow("nitro"));
        this.airTemp = cursor.getDouble(cursor.getColumnIndexOrThrow("temp_air"));
        this.bottomTemp = cursor.getDouble(cursor.getColumnIndexOrThrow("temp_bottom"));
        this.maxDepth = cursor.getDouble(cursor.getColumnIndexOrThrow("max_depth"));
        this.bottomTime = cursor.getInt(cursor.getColumnIndexOrThrow("bottom_time"));
        this.stop1Time = cursor.getInt(cursor.getColumnIndexOrThrow("stop1_time"));
        this.stop2Time = cursor.getInt(cursor.getColumnIndexOrThrow("stop2_time"));
        // if the profile is not set yet, then build it from the basic values
        if (this.diveProfileOption.size() == 0) {
            // This runs after the stop times are read so that they feed the profile; when the
            // options string held a profile, that stored profile wins.
            this.diveProfileOption.assignFromValues(this.bottomTime, this.maxDepth, this.stop1Time, this.stop2Time, 5);  // fixed speed of 5
        }

        this.visibility = cursor.getDouble(cursor.getColumnIndexOrThrow("visibility"));
        this.weights = cursor.getDouble(cursor.getColumnIndexOrThrow("weights"));
        this.marker = cursor.getInt(cursor.getColumnIndexOrThrow("marker"));
	}

	/**
	 * Leaves out "_id", so the row id is never changed through these values. getOptions re-encodes
	 * here, so the current option fields, uuid and timestamp all land in the options column.
	 */
	public ContentValues createContentValues() {
		ContentValues values = new ContentValues();

		values.put("dive_site", site);
		values.put("country", country);
		values.put("details", details);
		// The options column receives a freshly encoded string, never a stale cached one.
		values.put("options", this.getOptions());

		values.put("latitude", lat);
		values.put("longitude", lon);
		values.put("year", dateYear);
		values.put("month", dateMonth);
		values.put("day", dateDayOfMonth);
		values.put("hour", timeHour);
		values.put("minutes", timeMinutes);

		values.put("buddy", buddyName);
		values.put("guide", guideName);
		values.put("instructor", instructorName);

		values.put("dive_type", diveType);
		values.put("dive_rating", diveRating);
		values.put("pressure_start", pressureStart);
		values.put("pressure_end", pressureEnd);
		values.put("surface_interval", surfaceInterval);
		values.put("pressure_group_start", pressureGroupStart);
		values.put("pressure_group_end", pressureGroupEnd);

		values.put("nitro", nitrox);
		values.put("temp_air", airTemp);
		values.put("temp_bottom", bottomTemp);
		values.put("max_depth", maxDepth);
		values.put("bottom_time", bottomTime);
		values.put("stop1_time", stop1Time);
		values.put("stop2_time", stop2Time);

		values.put("visibility", visibility);
		values.put("weights", weights);
		values.put("marker", marker);
		
		return values;
	}

	/**
	 * Does nothing for a null target. The id is not copied, but uuid, lastModifiedUtc and the
	 * profile reach the target through the options round trip. The direct field writes do not
	 * stamp the target's timestamp, so it ends up with this dive's value.
	 */
	public void assignTo(Dive dive) {
		if (dive != null) {
			dive.site = this.site;
			dive.country = this.country;
			dive.details = this.details;
			// The target keeps its own DiveProfile object and refills it from the encoded string,
			// so the two dives never share a profile.
			dive.setOptions(this.getOptions());
			
			dive.lat = this.lat;
			dive.lon = this.lon;
			dive.dateYear = this.dateYear;
			dive.dateMonth = this.dateMonth;
			dive.dateDayOfMonth = this.dateDayOfMonth;
			dive.timeHour = this.timeHour;
			dive.timeMinutes = this.timeMinutes;

			dive.buddyName = this.buddyName;
			dive.guideName = this.guideName;
			dive.instructorName = this.instructorName;
			
			dive.diveType = this.diveType;
			dive.diveRating = this.diveRating;
			dive.pressureStart = this.pressureStart;
			dive.pressureEnd = this.pressureEnd;
			dive.surfaceInterval = this.surfaceInterval;
			dive.pressureGroupStart = this.pressureGroupStart;
			dive.pressureGroupEnd = this.pressureGroupEnd;
			
			dive.nitrox = this.nitrox; 
			dive.airTemp = this.airTemp;
			dive.bottomTemp = this.bottomTemp;
			
			dive.maxDepth = this.maxDepth;
			dive.bottomTime = this.bottomTime;
			dive.stop1Time = this.stop1Time;
			dive.stop2Time = this.stop2Time;

			dive.visibility = this.visibility;
			dive.weights = this.weights;
			
			dive.marker = this.marker;
		}
	}

    /**
     * Reverses assignToString. A null string is ignored. Text fields must not contain "|", because
     * that shifts every later part by one. A failure stops parsing midway: fields already assigned
     * keep their new values, and a RuntimeException is thrown.
     */
    public void assignFromString(String str) {
        if (str != null) {
            // assignToString writes 32 parts. Each middle part is non-empty or an empty string
            // between separators, and the last part is the numeric marker, so split's dropping of
            // trailing empty strings does not lose a field.
            String[] parts = str.split(SEPARATOR_REGEX);

            int part = 0;
            try {
                // The post-increment advances part before each parse runs. A failing part
                // therefore leaves part at its 1-based position, except the marker, where it holds
                // the zero-based index 31.
                this.id = Integer.valueOf(parts[part++]);

                this.site = parts[part++];
                this.country = parts[part++];
                this.details = parts[part++];
                this.setOptions(parts[part++]);
                this.lat = Double.valueOf(parts[part++]);
                this.lon = Double.valueOf(parts[part++]);
                this.dateYear = Integer.valueOf(parts[part++]);
                this.dateMonth = Integer.valueOf(parts[part++]);
                this.dateDayOfMonth = Integer.valueOf(parts[part++]);
                this.timeHour = Integer.valueOf(parts[part++]);
                this.timeMinutes = Integer.valueOf(parts[part++]);

                this.buddyName = parts[part++];
                this.guideName = parts[part++];
                this.instructorName = parts[part++];
                this.diveType = Integer.valueOf(parts[part++]);
                this.diveRating = Integer.valueOf(parts[part++]);
                this.pressureStart = Double.valueOf(parts[part++]);
                this.pressureEnd = Double.valueOf(parts[part++]);
                this.surfaceInterval = Integer.valueOf(parts[part++]);
                this.pressureGroupStart = Integer.valueOf(parts[part++]);
                this.pressureGroupEnd = Integer.valueOf(parts[part++]);

                this.nitrox = Double.valueOf(parts[part++]);
                this.airTemp = Double.valueOf(parts[part++]);
                this.bottomTemp = Double.valueOf(parts[part++]);

                this.maxDepth = Double.valueOf(parts[part++]);
                this.bottomTime = Integer.valueOf(parts[part++]);
                this.stop1Time = Integer.valueOf(parts[part++]);
                this.stop2Time = Integer.valueOf(parts[part++]);
                this.visibility = Double.valueOf(parts[part++]);
                this.weights = Double.valueOf(parts[part++]);

                // No increment is needed on the final part.
                this.marker = Integer.valueOf(parts[part]);
            } catch (Exception e) {
                // The error is logged with the whole input string and then rethrown as an
                // unchecked exception, so callers are not forced to catch it.
                Log.e(TAG, String.format("Error decoding Dive from String '%s', problem at part nr: %d", str, part));
                e.printStackTrace();
                throw new RuntimeException(String.format("Could not parse string '%s', problem at part nr: %d", str, part));
            }
        }
    }

    /**
     * The counterpart of assignFromString, with the fields in the same order. A double is written
     * by Double.toString, so a value such as 18.5 becomes "18.5" and parses back unchanged. A null
     * text field is written as "null".
     */
    public String assignToString() {
        StringBuilder sb = new StringBuilder();

        sb.append(this.id).append(SEPARATOR);

        sb.append(this.site).append(SEPARATOR);
        sb.append(this.country).append(SEPARATOR);
        sb.append(this.details).append(SEPARATOR);
        // getOptions re-encodes the option fields first, so the embedded options string is
        // current.
        sb.append(this.getOptions()).append(SEPARATOR);

        sb.append(lat).append(SEPARATOR);
        sb.append(lon).append(SEPARATOR);
        sb.append(dateYear).append(SEPARATOR);
        sb.append(dateMonth).append(SEPARATOR);
        sb.append(dateDayOfMonth).append(SEPARATOR);
        sb.append(timeHour).append(SEPARATOR);
        sb.append(timeMinutes).append(SEPARATOR);

        sb.append(buddyName).append(SEPARATOR);
        sb.append(guideName).append(SEPARATOR);
        sb.append(instructorName).append(SEPARATOR);
        sb.append(diveType).append(SEPARATOR);
        sb.append(diveRating).append(SEPARATOR);
        sb.append(pressureStart).append(SEPARATOR);
        sb.append(pressureEnd).append(SEPARATOR);
        sb.append(surfaceInterval).append(SEPARATOR);
		sb.append(pressureGroupStart).append(SEPARATOR);
		sb.append(pressureGroupEnd).append(SEPARATOR);

        sb.append(nitrox).append(SEPARATOR);
        sb.append(airTemp).append(SEPARATOR);
        sb.append(bottomTemp).append(SEPARATOR);

        sb.append(maxDepth).append(SEPARATOR);
        sb.append(bottomTime).append(SEPARATOR);
		sb.append(stop1Time).append(SEPARATOR);
		sb.append(stop2Time).append(SEPARATOR);
        sb.append(visibility).append(SEPARATOR);
        sb.append(weights).append(SEPARATOR);

        sb.append(marker);

        return sb.toString();
    }

	/**
	 * Store App-Specific Options as one String.
     */
    private void encodeOptions() {
        // Writes 13 parts in the order decodeOptions reads them, with the uuid and the timestamp
        // last. The profile string must not contain ";", or every part after it would shift. A
        // null reference is written as the text "null".
        StringBuilder sb = new StringBuilder();

        sb.append(this.exposureProtectionOptions).append(OPTIONS_SEPARATOR);
        sb.append(this.exposureThicknessOption).append(OPTIONS_SEPARATOR);
        sb.append(this.tankOption).append(OPTIONS_SEPARATOR);
        sb.append(this.scubaTypeOption).append(OPTIONS_SEPARATOR);
        sb.append(this.oxygenPercOption).append(OPTIONS_SEPARATOR);
        sb.append(this.nitrogenPercOption).append(OPTIONS_SEPARATOR);
        sb.append(this.heliumPercOption).append(OPTIONS_SEPARATOR);
        sb.append(this.lowPPO2SetPointOption).append(OPTIONS_SEPARATOR);
        sb.append(this.highPPO2SetPointOption).append(OPTIONS_SEPARATOR);
        // The profile gets one position in this string; how its own contents are laid out is up to
        // DiveProfile.
        sb.append(this.diveProfileOption.assignToString()).append(OPTIONS_SEPARATOR);
        sb.append(this.referenceOption).append(OPTIONS_SEPARATOR);
		sb.append(this.uuid).append(OPTIONS_SEPARATOR);
		sb.append(this.lastModifiedUtc);

        this.options = sb.toString();
    }

    /**
     * Only the nine numeric options, the profile and the reference are reset. uuid and
     * lastModifiedUtc keep their current values when the string is null or empty.
     */
    private void decodeOptions() {
        // Set defaults before loading options
        exposureProtectionOptions = 0;
        exposureThicknessOption = 0;
        tankOption = 0;
        scubaTypeOption = 0;
        oxygenPercOption = 0;
        nitrogenPercOption = 0;
        heliumPercOption = 0;
        lowPPO2SetPointOption = 0;
        highPPO2SetPointOption = 0;
        this.diveProfileOption.clear();
        referenceOption = "";

        // A null or empty string skips parsing, so every option keeps its reset default.
        if (this.options != null && this.options.length() > 0) {
            try {
                // Strings from older encodings may have fewer parts; each guarded read below fills
                // a field only when its position exists.
                String[] parts = this.options.split(OPTIONS_SEPARATOR_REGEX);
                int partNr = 0;
                // ++partNr makes partNr the 1-based position being tested, and partNr - 1 is its
                // index. For example "1;2;3" has length 3, so only the first three options are
                // read and the rest keep their defaults.
                if (parts.length >= ++partNr) {
                    exposureProtectionOptions = Integer.valueOf(parts[partNr - 1]);
                }
                if (parts.length >= ++partNr) {
                    exposureThicknessOption = Integer.valueOf(parts[partNr - 1]);
                }
                if (parts.length >= ++partNr) {
                    tankOption = Integer.valueOf(parts[partNr - 1]);
                }
                if (parts.length >= ++partNr) {
                    scubaTypeOption = Integer.valueOf(parts[partNr - 1]);
                }
                if (parts.length >= ++partNr) {
                    oxygenPercOption = Integer.valueOf(parts[partNr - 1]);
                }
                if (parts.length >= ++partNr) {
                    nitrogenPercOption = Integer.valueOf(parts[partNr - 1]);
                }
                if (parts.length >= ++partNr) {
                    heliumPercOption = Integer.valueOf(parts[partNr - 1]);
                }
                if (parts.length >= ++partNr) {
                    lowPPO2SetPointOption = Double.valueOf(parts[partNr - 1]);
                }
                if (parts.length >= ++partNr) {
                    highPPO2SetPointOption = Double.valueOf(parts[partNr - 1]);
                }
                if (parts.length >= ++partNr) {
                    // The profile text is always read as metric units.
                    diveProfileOption.assignFromString(UnitConverter.METRIC_UNITS, parts[partNr - 1]);
                }
                if (parts.length >= ++partNr) {
                    referenceOption = parts[partNr - 1];
                }
				// A string without a uuid part gets a new random one, so each decoded dive ends up
				// with an identifier.
				if (parts.length >= ++partNr) {
					uuid = parts[partNr - 1];
				} else {
					// create unique id
					uuid = UUID.randomUUID().toString();
				}
				// Without a timestamp part, the current time is used. A part that is present but
				// not a long throws and lands in the catch, and the earlier value is kept.
				if (parts.length >= ++partNr) {
					lastModifiedUtc = Long.valueOf(parts[partNr - 1]);
				} else {
					Calendar cal = Calendar.getInstance();
					lastModifiedUtc = cal.getTime().getTime();
				}
            } catch (Exception ex) {
                // could not parse the string correctly, only log an error
                Log.e(TAG, "Could not decode Options String: " + this.options, ex);
            }
        }

        // always set a valid gas mixture, if not already set (air = 21% oxygen, 79% nitrogen, 0% helium)
        if (oxygenPercOption == 0 && nitrogenPercOption == 0 && heliumPercOption == 0) {
            // This check also runs after a parse failure. For example "2;1;0;0;x" fails on the
            // fifth part, all three percentages stay zero, and the air mix is applied.
            setDefaultGasMixture();
        }
    }

    /**
     * Writes the fields directly, so applying the default mix never stamps lastModifiedUtc. The
     * scuba type is reset to 0 along with the mix.
     */
    private void setDefaultGasMixture() {
        scubaTypeOption = 0;
        oxygenPercOption = 21;
        nitrogenPercOption = 79;
        heliumPercOption = 0;
    }

    /**
     * The deprecated Date constructor takes the year minus 1900 and a zero-based month, which
     * matches how dateMonth is stored. The result is midnight local time, formatted with the
     * caller's SimpleDateFormat pattern in the default locale.
     */
    public String getDateString(String format) {
    	// An invalid pattern makes the SimpleDateFormat constructor throw
    	// IllegalArgumentException.
    	Date d = new Date(dateYear - 1900, dateMonth, dateDayOfMonth);
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	return sdf.format(d);
    }

    /**
     * Starts from today's date and replaces the hour and minutes, so only the time of day matters.
     * The result uses the locale's short time style, which may be 12-hour or 24-hour.
     */
    public String getTimeString() {
    	// Seconds are zeroed so they cannot leak into formats that include them.
    	Date d = new Date();
    	d.setHours(timeHour);
    	d.setMinutes(timeMinutes);
    	d.setSeconds(0);
    	return DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
    }

	/**
	 * Update the Last Modified timestamp (UTC).
	 */
	private void updateLastModifiedUtc() {
		// The value is milliseconds since the epoch, so it is the same UTC instant whatever the
		// device time zone.
		Calendar cal = Calendar.getInstance();
		this.lastModifiedUtc = cal.getTime().getTime();
	}


	/**
	 * Re-encodes on every call, so the result always reflects the current fields; as a side effect
	 * it overwrites the cached options string.
	 */
	public String getOptions() {
		encodeOptions();
		return options;
	}

	/**
	 * Decoding replaces every option field and can also replace uuid and lastModifiedUtc from the
	 * string. The timestamp is not stamped here.
	 */
	public void setOptions(String options) {
		this.options = options;
		decodeOptions();
	}

    public int getExposureProtectionOptions() {
        return this.exposureProtectionOptions;
    }

    public void setExposureProtectionOptions(int val) {
		this.exposureProtectionOptions = val;
		updateLastModifiedUtc();
	}

    public int getExposureThicknessOption() {
        return this.exposureThicknessOption;
    }

    public void setExposureThicknessOption(int val) {
		this.exposureThicknessOption = val;
		updateLastModifiedUtc();
	}

    public int getTankOption() {
        return this.tankOption;
    }

    public void setTankOption(int val) {
		this.tankOption = val;
		updateLastModifiedUtc();
	}

    public int getScubaTypeOption() {
        return this.scubaTypeOption;
    }

    public void setScubaTypeOption(int val) {
		this.scubaTypeOption = val;
		updateLastModifiedUtc();
	}

    public int getOxygenPercOption() {
        return this.oxygenPercOption;
    }

    public void setOxygenPercOption(int val) {
		this.oxygenPercOption = val;
		updateLastModifiedUtc();
	}

    public int getNitrogenPercOption() {
        return this.nitrogenPercOption;
    }

    public void setNitrogenPercOption(int val) {
		this.nitrogenPercOption = val;
		updateLastModifiedUtc();
	}

    public int getHeliumPercOption() {
        return this.heliumPercOption;
    }

    public void setHeliumPercOption(int val) {
		this.heliumPercOption = val;
		updateLastModifiedUtc();
	}

    public double getLowPPO2SetPointOption() {
        return this.lowPPO2SetPointOption;
    }

    public void setLowPPO2SetPointOption(double val) {
		this.lowPPO2SetPointOption = val;
		updateLastModifiedUtc();
	}

    public double getHighPPO2SetPointOption() {
        return this.highPPO2SetPointOption;
    }

    public void setHighPPO2SetPointOption(double val) {
		this.highPPO2SetPointOption = val;
		updateLastModifiedUtc();
	}

    /**
     * Returns the live object, so changes made through it are not stamped in lastModifiedUtc.
     */
    public DiveProfile getDiveProfileOption() {
        return this.diveProfileOption;
    }

    /**
     * val must not be null, because encodeOptions and decodeOptions call methods on the profile.
     */
    public void setDiveProfileOption(DiveProfile val) {
		this.diveProfileOption = val;
		updateLastModifiedUtc();
	}

    /**
     * encodeOptions writes a null reference as the text "null", and decoding reads that text back.
     * This getter turns both null and "null" into "" and stores the result.
     */
    public String getReferenceOption() {
        if (referenceOption == null || "null".equalsIgnoreCase(referenceOption)) referenceOption = "";
        return this.referenceOption;
    }

    public void setReferenceOption(String val) {
		this.referenceOption = val;
		updateLastModifiedUtc();
	}

    public int getId() {
        return id;
    }

    /**
     * Unlike the loaders, this setter stamps the timestamp even though the id is not part of the
     * options string.
     */
    public void setId(int id) {
        this.id = id;
		updateLastModifiedUtc();
	}

    public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
		updateLastModifiedUtc();
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
		updateLastModifiedUtc();
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
		updateLastModifiedUtc();
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
		updateLastModifiedUtc();
	}

	public int getDateYear() {
		return dateYear;
	}

	public void setDateYear(int dateYear) {
		this.dateYear = dateYear;
		updateLastModifiedUtc();
	}

	public int getDateMonth() {
		return dateMonth;
	}

	public void setDateMonth(int dateMonth) {
		this.dateMonth = dateMonth;
		updateLastModifiedUtc();
	}

	public int getDateDayOfMonth() {
		return dateDayOfMonth;
	}

	public void setDateDayOfMonth(int dateDayOfMonth) {
		this.dateDayOfMonth = dateDayOfMonth;
		updateLastModifiedUtc();
	}

	public int getTimeHour() {
		return timeHour;
	}

	public void setTimeHour(int timeHour) {
		this.timeHour = timeHour;
		updateLastModifiedUtc();
	}

	public int getTimeMinutes() {
		return timeMinutes;
	}

	public void setTimeMinutes(int timeMinutes) {
		this.timeMinutes = timeMinutes;
		updateLastModifiedUtc();
	}

	public String getBuddyName() {
		return buddyName;
	}

	public void setBuddyName(String buddyName) {
		this.buddyName = buddyName;
		updateLastModifiedUtc();
	}

	public String getGuideName() {
		return guideName;
	}

	public void setGuideName(String guideName) {
		this.guideName = guideName;
		updateLastModifiedUtc();
	}

	public String getInstructorName() {
		return instructorName;
	}

	public void setInstructorName(String instructorName) {
		this.instructorName = instructorName;
		updateLastModifiedUtc();
	}

	public int getDiveType() {
		return diveType;
	}

	public void setDiveType(int diveType) {
		this.diveType = diveType;
		updateLastModifiedUtc();
	}

	public int getDiveRating() {
		return diveRating;
	}

	public void setDiveRating(int diveRating) {
		this.diveRating = diveRating;
		updateLastModifiedUtc();
	}

	public double getPressureStart() {
		return pressureStart;
	}

	public void setPressureStart(double pressureStart) {
		this.pressureStart = pressureStart;
		updateLastModifiedUtc();
	}

	public double getPressureEnd() {
		return pressureEnd;
	}

	public void setPressureEnd(double pressureEnd) {
		this.pressureEnd = pressureEnd;
		updateLastModifiedUtc();
	}

	public int getSurfaceInterval() {
		return surfaceInterval;
	}

	public void setSurfaceInterval(int surfaceInterval) {
		this.surfaceInterval = surfaceInterval;
		updateLastModifiedUtc();
	}

	public int getPressureGroupStart() {
		return pressureGroupStart;
	}

	public void setPressureGroupStart(int pressureGroupStart) {
		this.pressureGroupStart = pressureGroupStart;
		updateLastModifiedUtc();
	}

	public int getPressureGroupEnd() {
		return pressureGroupEnd;
	}

	public void setPressureGroupEnd(int pressureGroupEnd) {
		this.pressureGroupEnd = pressureGroupEnd;
		updateLastModifiedUtc();
	}

    @Deprecated
    public double getNitrox() {
		return nitrox;
	}

    @Deprecated
    public void setNitrox(double nitrox) {
		this.nitrox = nitrox;
		updateLastModifiedUtc();
	}

	public double getAirTemp() {
		return airTemp;
	}

	public void setAirTemp(double airTemp) {
		this.airTemp = airTemp;
		updateLastModifiedUtc();
	}

	public double getBottomTemp() {
		return bottomTemp;
	}

	public void setBottomTemp(double bottomTemp) {
		this.bottomTemp = bottomTemp;
		updateLastModifiedUtc();
	}

	public double getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(double maxDepth) {
		this.maxDepth = maxDepth;
		updateLastModifiedUtc();
	}

	public int getBottomTime() {
		return bottomTime;
	}

	public void setBottomTime(int bottomTime) {
		this.bottomTime = bottomTime;
		updateLastModifiedUtc();
	}

    @Deprecated
	public int getStop1Time() {
		return stop1Time;
	}

    @Deprecated
	public void setStop1Time(int stop1Time) {
		this.stop1Time = stop1Time;
		updateLastModifiedUtc();
	}

    @Deprecated
	public int getStop2Time() {
		return stop2Time;
	}

    @Deprecated
	public void setStop2Time(int stop2Time) {
		this.stop2Time = stop2Time;
		updateLastModifiedUtc();
	}

	public double getVisibility() {
		return visibility;
	}

	public void setVisibility(double visibility) {
		this.visibility = visibility;
		updateLastModifiedUtc();
	}

	public double getWeights() {
		return weights;
	}

	public void setWeights(double weights) {
		this.weights = weights;
		updateLastModifiedUtc();
	}

    public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
		updateLastModifiedUtc();
	}

    public int getMarker() {
		return marker;
	}

	public void setMarker(int marker) {
		this.marker = marker;
		updateLastModifiedUtc();
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * The only field setter that leaves lastModifiedUtc untouched.
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * There is no setter; the value changes only through the constructor, the field setters and
	 * decoding of the options string.
	 */
	public long getLastModifiedUtc() {
		return lastModifiedUtc;
	}
}
