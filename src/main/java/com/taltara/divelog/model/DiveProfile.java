package com.taltara.divelog.model;

import android.util.Log;

import com.taltara.divelog.provider.UnitConverter;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Holds the detailed dive profile.
 * 
 */
public class DiveProfile extends ArrayList<DiveProfileItem> {
	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;
	/** DEBUG_TAG */
	private static final String TAG = "DiveProfile";
	
	/** Regular expression for splitting records. */
	private static final String RECORD_SEPARATOR_REGEX = "-";
	/** Record separator character(s) for the String representation. */
	private static final String RECORD_SEPARATOR = "-";
	/** Regular expression for splitting (time, depth) fields. */
	private static final String FIELD_SEPARATOR_REGEX = "@";
	/** Default format for (time, depth) fields. */
	private static final String DEFAULT_FIELD_FORMAT = "%.1f"+FIELD_SEPARATOR_REGEX+"%.1f";
	
 	/** 
	 * Returns the maximum depth during the dive.
	 * @return The maximum depth during the dive.
	 */
	public double getMaxDepth() {
		// The search starts at 0, so an empty profile, or one with only negative depths, reports
		// 0.
		double d = 0.0;
		for (DiveProfileItem i:this) {
			if (i.getDepth()>d) d = i.getDepth();
		}
		return d;
	}
	
	/** 
	 * Returns the average depth during the dive. The resulting value is a weighed average,
	 * where the time of each record is used as weight.
	 * @return The average depth during the dive.
	 */
	public double getAverageDepth() {
		double
			// Denominator. Total of all items
			total = 0.0,
			// Weighed average
			d = 0.0;
		for (DiveProfileItem i:this) {
			total += i.getTime();
			d += i.getTime()*i.getDepth();
		}
		// Time is used as the weight, for example (60 s at 10 m + 120 s at 4 m) / 180 s = 6 m. An
		// empty profile or a zero total time gives 0/0 = NaN.
		return d/total;
	}

	/** 
	 * Returns total time during the dive.
	 * @return The total time in seconds.
	 */
	public int getTotalDiveTime() {
		int t = 0;
		for (DiveProfileItem i:this) {
			// Times are doubles truncated into an int sum. 30.5 s plus 30.5 s adds as 30 s plus 30
			// s, which gives 60 s.
			t += i.getTime();
		}
		return t;
	}

	/** 
	 * Add a new dive profile record to the available dive profile.
	 * @param time Time of the record.
	 * @param depth Depth of the record.
	 * @return this Provides the same interface as ArrayList.add()
	 */
	public boolean add(double time, double depth) {
		return add(new DiveProfileItem(time, depth));
	}
	
	/**
	 * Calculate dive profile from some basic parameters.
	 * @param bottomTime Total time of the dive in minutes.
	 * @param maxDepth Maximum depth during the dive.
	 * @param stopTime1 Length of first stop in minutes. 0 is no stop.
	 * @param stopTime2 Length of second stop in minutes. 0 is no stop.
	 * @param stopDepth Depth where the stops where made.
	 */
	public void assignFromValues(int bottomTime, double maxDepth, int stopTime1, int stopTime2, double stopDepth) {
		clear();
		// The first record holds the max depth for the bottom time less the stops. With two stops,
		// the next record sits at half the max depth, rounded, for example 17.6 m gives 18 m. With
		// one or no stop, a single record at the stop depth follows.
		add(bottomTime - stopTime1 - stopTime2, maxDepth);
		if (stopTime1!=0&&stopTime2!=0) {
			add(stopTime1, Math.round(maxDepth/2));
			add(stopTime2, stopDepth);
		} else add((stopTime1!=0)?stopTime1:stopTime2, stopDepth);
	}
	
	/**
	 * Read dive profile from a String representation.
	 * @param sourceUnitSystem The unit system of the source.
	 * @param profile Formatted String containing all dive profile records.
	 * @return <code>true</code> if all records were translated, <code>false</code> if not.
	 */
	public boolean assignFromString(int sourceUnitSystem, String profile) {
		this.clear();
		
		if (profile==null) return false;

		// Parsing uses the default locale's NumberFormat. In a comma-decimal locale, "12.5" parses
		// as 12 unless the text was written with the same locale.
		NumberFormat fmt = NumberFormat.getInstance();
		String[] records = profile.split(RECORD_SEPARATOR_REGEX);
		String[] fields;
		double 
			depth, 
			time;
		int
			cnt = 0;
		try {
			for (String r:records) {
				fields = r.split(FIELD_SEPARATOR_REGEX);
				// Records without exactly one "@" are skipped without failing, but they are still
				// counted in cnt.
				if (fields!=null&&fields.length==2) {
					// Convert the depth to metric units
					depth = UnitConverter.toMetrics(sourceUnitSystem, UnitConverter.LENGTH, fmt.parse(fields[1]).doubleValue(), 5);
					time = fmt.parse(fields[0]).doubleValue();
					add(time, depth);
				}
				cnt++;
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("Error decoding Dive Profile from String '%s', problem at part nr: %d", profile, cnt));
			e.printStackTrace();
			// The items parsed before the failure stay in the list.
			return false;
		} 	
		
		return true;
	}
	
	/**
	 * Assign this object to a String representation. 
	 * @return The String representation of this DiveProfile.
	 * Metrical unit values, one decimal place.
	 * @see #assignToString(int, String, String)
	 */
	public String assignToString() {
		// Defaults to metric with "-" between records. A negative value formats with its own "-",
		// which splits the record wrongly when read back.
		return assignToString(UnitConverter.METRIC_UNITS, DEFAULT_FIELD_FORMAT, RECORD_SEPARATOR);
	}
	
	/**
	 * Assign this object to a String representation. 
	 * @param unitSystem Unit system to use for depth values. Note that time 
	 * is always in seconds. Pass 0 for metrical.
	 * @param fieldFormat String.format format to apply to the measurements, like "%.1f" for showing numerical values. Field separator included.
	 * @param recordSeparator Character(s) to use as separator for two consecutive records.
	 * @return The String representation of this DiveProfile.
	 */
	public String assignToString(int unitSystem, String fieldFormat, String recordSeparator) {
		StringBuilder sb = new StringBuilder();

		// Loop through items to produce String. Separate records by the record separator
		boolean first = true;
		double depth;
		for (DiveProfileItem i:this) {
			// The separator goes between records only, so there is none before the first or after
			// the last.
			if (first) first = false; else sb.append(recordSeparator);
			if (unitSystem==UnitConverter.METRIC_UNITS) depth = i.getDepth();
			else depth = UnitConverter.fromMetrics(unitSystem, UnitConverter.LENGTH, i.getDepth(), 5);
			sb.append(String.format(fieldFormat, i.getTime(), depth));
		}
		
		// Return result
		return sb.toString();
	}

}
