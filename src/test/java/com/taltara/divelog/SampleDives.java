package com.taltara.divelog;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.taltara.divelog.model.Dive;
import com.taltara.divelog.provider.DiveLog;

/**
 * Three dives a new user enters, through the provider: two at a reef in Egypt and one trimix dive
 * in an Italian lake. Total bottom time 130 min, deepest 36.5 m.
 */
public final class SampleDives {

	public static final String REEF = "Blue Reef Wall";
	public static final String LAKE = "Lago di Garda";

	public static Uri[] insert(Context context) {
		Dive trimix = dive(context, LAKE, "Italy", 2012, 7, 15, 36.5, 35, DiveLog.Dives.DIVE_TYPE_FRESH);
		trimix.setScubaTypeOption(2);
		trimix.setOxygenPercOption(18);
		trimix.setNitrogenPercOption(37);
		trimix.setHeliumPercOption(45);
		trimix.setLowPPO2SetPointOption(0.7);
		trimix.setHighPPO2SetPointOption(1.3);
		return new Uri[] {
			add(context, dive(context, REEF, "Egypt", 2011, 4, 10, 30, 45, DiveLog.Dives.DIVE_TYPE_SALT | DiveLog.Dives.DIVE_TYPE_BOAT)),
			add(context, dive(context, REEF, "Egypt", 2011, 4, 11, 20, 50, DiveLog.Dives.DIVE_TYPE_SALT)),
			add(context, trimix)
		};
	}

	public static Dive dive(Context context, String site, String country, int year, int month, int day,
			double depth, int minutes, int type) {
		Dive d = new Dive(context);
		d.setSite(site);
		d.setCountry(country);
		d.setLat(27.2);
		d.setLon(33.8);
		d.setDateYear(year);
		d.setDateMonth(month);
		d.setDateDayOfMonth(day);
		d.setTimeHour(9);
		d.setTimeMinutes(30);
		d.setMaxDepth(depth);
		d.setBottomTime(minutes);
		d.setDiveType(type);
		return d;
	}

	public static Uri add(Context context, Dive dive) {
		return context.getContentResolver().insert(DiveLog.Dives.CONTENT_URI, dive.createContentValues());
	}

	/** The dive at uri as the provider holds it, or null when there is none. */
	public static Dive read(Context context, Uri uri) {
		Cursor c = context.getContentResolver().query(uri, Dive.PROJECTION, null, null, null);
		try {
			return c.moveToFirst() ? new Dive(c) : null;
		} finally {
			c.close();
		}
	}

	/** Installs the key app, which switches pro mode on (test code only). */
	public static void installKey(Context context) {
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(
				"com.taltara.divelogkey.activity", "com.taltara.divelogkey.activity.Main"));
	}
}
