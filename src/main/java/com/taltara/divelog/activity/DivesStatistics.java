/*
 * Shows aggregate figures over every dive stored in the dive log content provider as a grouped,
 * three-column list. onCreate loads format patterns and option labels, installs an empty adapter
 * and starts UpdateStatisticsTask. The task reads all dives on a background thread, accumulates
 * totals, maxima and per-category counts, and turns them into rows of string maps via
 * addStatistic. onPostExecute then dismisses the progress dialog, shows or hides the offsets
 * footer and replaces the adapter with one over the new rows. Country and site rows that carry a
 * dive id are the only enabled rows, and clicking one opens DivesMap for that dive.
 */
package com.taltara.divelog.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.model.Markers;
import com.taltara.divelog.provider.DiveLog;
import com.taltara.divelog.provider.UnitConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DivesStatistics extends ListActivity {

	private static final boolean D = false;
	private static final String TAG = "DivesStatistics";

	/**
	 * Keys of each row map built by addStatistic and read by ListAdapter. STATISTIC_DIVE_ID is
	 * added only to country and site rows that have a dive that can be shown on the map, and its
	 * presence alone makes a row enabled, clickable and bold.
	 */
	private static final String STATISTIC_GROUP  = "group";
	private static final String STATISTIC_COL1   = "column1";
	private static final String STATISTIC_COL2   = "column2";
	private static final String STATISTIC_COL3   = "column3";
	private static final String STATISTIC_DIVE_ID= "diveId";

	/**
	 * Format patterns read once in onCreate and later passed to String.format by the background
	 * task; every counter they format, integer ones included, is held as a double.
	 */
	private String formatMeters;
	private String formatFeet;
	private String formatKg;
	private String formatLb;
	private String formatMinutes;
	private String formatHoursMinutes;
	private String formatInteger;
	private String formatPerc;

	/**
	 * Option labels from resources. A dive's stored rating and scuba type are used directly as
	 * indexes into these arrays, and index i of diveTypes stands for bit i of a dive's type mask.
	 */
	private String[] diveTypes;
	private String[] diveRatings;
	private String[] scubaTypes;

	/**
	 * Written by doInBackground when either preference offset is nonzero, and read afterwards in
	 * onPostExecute to decide whether the footer is visible.
	 */
	private boolean offsetsUsed = false;

	/**
	 * Created in updateStatistics; dismissed and cleared in onPause and dismissed in
	 * onPostExecute, which must therefore tolerate null.
	 */
	private ProgressDialog progressDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initFunctionButtons looks up its buttons.
		setContentView(R.layout.lt_dives_statistics);

		formatMeters       = getText(R.string.format_meters).toString();
		formatFeet         = getText(R.string.format_feet).toString();
		formatKg           = getText(R.string.format_kilograms).toString();
		formatLb           = getText(R.string.format_pounds).toString();
		formatMinutes      = getText(R.string.format_minutes).toString();
		formatHoursMinutes = getText(R.string.format_hours_minutes).toString();
		formatInteger      = getText(R.string.format_integer_number).toString();
		formatPerc         = getText(R.string.format_percentage).toString();

		diveTypes = getResources().getStringArray(R.array.dive_type_options);
		diveRatings = getResources().getStringArray(R.array.dive_rating_options);
		scubaTypes = getResources().getStringArray(R.array.scuba_type_options);

		initFunctionButtons();
		// Installing an adapter with a null list gives an empty list while the task runs, so
		// getCount returns 0 until onPostExecute swaps in the real rows.
		setListAdapter( new ListAdapter(this, null) );

		// Called after the format fields and label arrays are filled, because the task reads them
		// when building rows.
		updateStatistics();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The preferred theme is reapplied on every resume, so a theme change made elsewhere shows
		// up when returning to this screen.
		Preferences.setPreferredTheme( findViewById(R.id.divesStatisticsRootLayout) );
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Dismissing here keeps the dialog from outliving the visible activity; setting the field
		// to null makes onPostExecute skip a second dismiss.
		if (progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows without a dive id are disabled by ListAdapter.isEnabled and do not raise clicks;
		// the key check still guards the parse below.
		Map<String, String> statItem = (Map<String, String>)getListAdapter().getItem(position);
		if (statItem.containsKey( STATISTIC_DIVE_ID )) {
			long diveId = Long.valueOf(statItem.get(STATISTIC_DIVE_ID));

			// The dive id is appended to the dives content URI, so id 42 becomes CONTENT_URI/42,
			// and DivesMap is named explicitly as the target of the view intent.
			Uri    diveUri = ContentUris.withAppendedId( DiveLog.Dives.CONTENT_URI, diveId );
			Intent intent  = new Intent(Intent.ACTION_VIEW, diveUri).setClass( getApplicationContext(), DivesMap.class );

			startActivity( intent );
		}
	}


	/**
	 * Initialize the function buttons.
	 */
	private void initFunctionButtons() {
		// First and last scroll the list to its first or last row; home starts the Home activity.
		final ImageButton firstButton = (ImageButton)findViewById(R.id.divesStatisticsFirstButton);
		final ImageButton lastButton = (ImageButton)findViewById(R.id.divesStatisticsLastButton);
		final ImageButton homeButton = (ImageButton)findViewById(R.id.divesStatisticsHomeButton);

		firstButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getListView().setSelection(0);
			}
		});

		lastButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getListView().setSelection( getListAdapter().getCount()-1 );
			}
		});

		homeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getApplicationContext(), Home.class);
				startActivity(intent);
			}
		});
	}


	/**
	 * Read all the dives in the database and calculate the statistics
	 * in the background, showing a progress dialog meanwhile.
	 */
	private void updateStatistics() {
		// The spinner is shown on the UI thread before the task starts and stays up until
		// onPostExecute or onPause dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getText(R.string.updating_statistics_message));
		progressDialog.show();

		// A fresh task is created on each call, since an AsyncTask instance can be executed only
		// once.
		UpdateStatisticsTask updateStatisticsTask = new UpdateStatisticsTask(this);
		updateStatisticsTask.execute();
	}

	
	/**
	 * Add a row to the list of statistic.
	 * @param stats A list of statistics.
	 * @param group The group header of the row.
	 * @param column1 The string that will be displayed in the column1 of the list.
	 * @param column2 The string that will be displayed in the column2 of the list.
	 * @param column3 The string that will be displayed in the column3 of the list.
	 * @return The added row.
	 */
	private Map<String, String> addStatistic(ArrayList<Map<String, String>> stats, String group, String column1, String column2, String column3) {
		// Each row is a map with all four column keys; the row is returned so a caller can attach
		// STATISTIC_DIVE_ID afterwards.
		Map<String, String> item = new HashMap<String, String>();
		item.put(STATISTIC_GROUP, group);
		item.put(STATISTIC_COL1,  column1);
		item.put(STATISTIC_COL2,  column2);
		item.put(STATISTIC_COL3,  column3);

		stats.add(item);
		
		return item;
	}


	/************************************************************************************************
	 * Private inner class to collect information on a specific location:
	 * - Number of visits
	 * - Flag that indicates whether a dive in the location can be displayed on the map.
	 * - ID of the dive used to show the location.
	 ************************************************************************************************/
	private class LocationInfo {
		/**
		 * firstDiveId starts as the first dive seen for the location, which with the newest-first
		 * query is the most recent one; it is replaced once by the first later dive that can be
		 * shown on the map if the current one cannot. count is a double so it can be formatted and
		 * divided like the other totals.
		 */
		public long    firstDiveId;
		public boolean canBeDisplayedOnMap;
		public double  count;
		
		public LocationInfo(long firstDiveId, boolean canBeDisplayedOnMap, double count) {
			this.firstDiveId        = firstDiveId;
			this.count              = count;
			this.canBeDisplayedOnMap= canBeDisplayedOnMap;
		}

		public void inc() {
			count++;
		}
	}


	/************************************************************************************************
	 * An asynctask that calculates the dive statistics and displays them in the list.
	 *
	 * AsyncTask<input_param_class, progress_param_class, results_param_class>
	 ************************************************************************************************/
	private class UpdateStatisticsTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Accumulators are reset at the start of doInBackground. Depths, visibility and weights
		 * stay in metric units and times in minutes; unit conversion happens only when rows are
		 * formatted.
		 */
		private double totalDives;

		private Markers diveMarkers;

		private double totalBottomTimeMin;
		private double maxBottomTimeMin;
		private double maxDiveDepthM;
		private double maxVisibilityM;
		private double totalDiveDepthM;
		private double totalVisibilityM;
		private double totalWeightsSaltKg;
		private double totalDivesSalt;
		private double totalWeightsFreshKg;
		private double totalDivesFresh;
		private double totalDiveRatings[];
		private double totalDiveMarkers[];
		private double totalScubaTypes[];

		private Map<String, Double> totalDiveTypes;
		private Map<String, LocationInfo> countries;
		private Map<String, LocationInfo> sites;
		private ArrayList<Map<String, String>> newStats;

		private Context context;


		public UpdateStatisticsTask(Context context) {
			this.context = context;
			// Markers are read from preferences on the UI thread when the task is built, before
			// doInBackground sizes its marker counters from them.
			diveMarkers = Markers.readFromPreferences( context );
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			totalBottomTimeMin = 0;
			maxBottomTimeMin = 0;
			maxDiveDepthM = 0;
			maxVisibilityM = 0;
			totalDiveDepthM = 0;
			totalVisibilityM = 0;
			totalDives = 0;
			totalDivesSalt = 0;
			totalDivesFresh = 0;
			totalWeightsSaltKg = 0;
			totalWeightsFreshKg = 0;

			// The rating and scuba type counters are indexed directly by the value stored in each
			// dive, and the marker counters by marker id, so those stored values are expected to
			// fall within these array sizes.
			totalDiveRatings = new double[diveRatings.length];
			totalScubaTypes = new double[scubaTypes.length];
			totalDiveMarkers = new double[diveMarkers.size()];
			// TreeMaps keep keys in natural String order, so dive type, country and site rows come
			// out sorted alphabetically by label.
			totalDiveTypes = new TreeMap<String, Double>();
			sites = new TreeMap<String, LocationInfo>();
			countries = new TreeMap<String, LocationInfo>();
			newStats = new ArrayList<Map<String, String>>();

			// One Dive object is reused and refilled from each cursor row.
			Dive diveItem = new Dive();
			ContentResolver cResolver = getContentResolver();
			// Newest first; this order decides which dive id each LocationInfo keeps.
			Cursor cursor = cResolver.query(DiveLog.Dives.CONTENT_URI, Dive.PROJECTION, null, null, "year DESC, month DESC, day DESC, hour DESC, minutes DESC");
			try {
				// With a null or empty cursor the loop is skipped and every total stays zero.
				if (cursor!=null && !cursor.isClosed() && cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {

						// Calculate the totals and the maximum values.
						diveItem.readFromCursor( cursor );

						// Maxima start at zero, so a dive only becomes the maximum with a positive
						// value.
						totalDives++;
						double bottomTime = diveItem.getBottomTime();
						totalBottomTimeMin += bottomTime;
						if (bottomTime>maxBottomTimeMin)
							maxBottomTimeMin = bottomTime;

						double diveDepthM     = diveItem.getMaxDepth();
						totalDiveDepthM += diveDepthM;
						if (maxDiveDepthM<diveDepthM)
							maxDiveDepthM = diveDepthM;

						double diveVisibility = diveItem.getVisibility();
						totalVisibilityM += diveVisibility;
						if (maxVisibilityM<diveVisibility)
							maxVisibilityM = diveVisibility;

						// Collect sites statistics.
						String site = diveItem.getSite();
						// Dives with a null or empty site are left out of the site rows but still
						// counted in totalDives.
						if (site!=null && site.length()>0) {
							LocationInfo siteInfo;
							if (sites.containsKey(site)) {
								siteInfo = sites.get(site);
								siteInfo.inc();
								// Example: if the newest dive at a site has no mappable position
								// and the next one does, count becomes 2 and firstDiveId switches
								// to that second dive.
								if (!siteInfo.canBeDisplayedOnMap && diveItem.canBeDisplayedOnMap()) {
									siteInfo.firstDiveId = diveItem.getId();
									siteInfo.canBeDisplayedOnMap = true;
								}

							} else {
								siteInfo = new LocationInfo(diveItem.getId(), diveItem.canBeDisplayedOnMap(), 1);
								sites.put(site, siteInfo);
							}
						}

						// Same for countries.
						String country = diveItem.getCountry();
						if (country!=null && country.length()>0) {
							LocationInfo countryInfo;
							if (countries.containsKey(country)) {
								countryInfo = countries.get(country);
								countryInfo.inc();
								if (!countryInfo.canBeDisplayedOnMap && diveItem.canBeDisplayedOnMap()) {
									countryInfo.firstDiveId = diveItem.getId();
									countryInfo.canBeDisplayedOnMap = true;
								}

							} else {
								countryInfo = new LocationInfo(diveItem.getId(), diveItem.canBeDisplayedOnMap(), 1);
								countries.put(country, countryInfo);
							}
						}

						// Collect dive types statistics.
						int diveType = diveItem.getDiveType();
						// Each bit of the type mask below diveTypes.length is tested. Example:
						// diveType 5 (binary 101) adds one to diveTypes[0] and diveTypes[2]. A
						// dive with several bits set is counted under several types.
						for (int i=0, mask=1; i<diveTypes.length; i++, mask <<=1) {
							if ((diveType & mask)>0) {
								if (totalDiveTypes.containsKey(diveTypes[i])) {
									totalDiveTypes.put(diveTypes[i], totalDiveTypes.get(diveTypes[i]) +1 );
								} else {
									totalDiveTypes.put(diveTypes[i], (double)1 );
								}
							}
						}

						// Calculate the average salt water weights.
						if ((diveType & DiveLog.Dives.DIVE_TYPE_SALT)>0) {
							totalWeightsSaltKg +=  diveItem.getWeights();
							totalDivesSalt ++;
						}

						// Calculate the average fresh water weights.
						if ((diveType & DiveLog.Dives.DIVE_TYPE_FRESH)>0) {
							totalWeightsFreshKg +=  diveItem.getWeights();
							totalDivesFresh ++;
						}

						// Collect dive ratings statistics.
						totalDiveRatings[diveItem.getDiveRating()]++;

						// Collect dive markers statistics.
						totalDiveMarkers[diveItem.getMarker()]++;

						// Collect scuba types statistics.
						totalScubaTypes[diveItem.getScubaTypeOption()]++;

						// The loop ends when moveToNext passes the last row and isAfterLast
						// becomes true.
						cursor.moveToNext();
					}
				}

			} finally {
				// The cursor is closed in finally so it is released even if reading a row throws.
				if (cursor!=null) {
					cursor.close();
				}
			}

			// Build the rows of the statistics list.
			SharedPreferences settings   = getSharedPreferences( "USER_PREFERENCE", MODE_PRIVATE );
			// Defaults are metric units and zero offsets. The offsets are shown next to the logged
			// totals, never added into them.
			int          unitSystem      = settings.getInt("PREF_UNIT_SYSTEM", UnitConverter.METRIC_UNITS);
			double       offsetTotalDives= settings.getInt("PREF_TOTAL_DIVES_OFFSET", 0);
			double       offsetDiveTime  = settings.getInt("PREF_TOTAL_DIVE_TIME_MIN_OFFSET", 0);
			// Minutes are split into hours and minutes: an offset of 135 gives 2 h 15 min, and a
			// total of 200.5 gives 3 h and floor(20.5) = 20 min.
			int          offsetTotalHours= (int) Math.floor(offsetDiveTime/60);
			int          offsetTotalMin  = (int) Math.floor(offsetDiveTime - (offsetTotalHours*60));
			int          totalHours      = (int) Math.floor(totalBottomTimeMin/60);
			int          totalMinutes    = (int) Math.floor(totalBottomTimeMin - (totalHours*60));

			// Double division does not throw on zero: with no dives, or with no salt or no fresh
			// dives, the matching average is NaN and is formatted as such.
			double avgDiveTimeMin    = totalBottomTimeMin/totalDives;
			double avgDiveDepthM     = totalDiveDepthM/totalDives;
			double avgVisibilityM    = totalVisibilityM/totalDives;
			double avgWeightsFreshKg = totalWeightsFreshKg/totalDivesFresh;
			double avgWeightsSaltKg  = totalWeightsSaltKg/totalDivesSalt;

			String group = getString(R.string.divesstatistics_group_common);
			String title;
			String colValue;
			String colExtra;
			String format;
			double value;

			// Reset before the checks below so a run without offsets hides the footer.
			offsetsUsed = false;

			// With an offset, column 2 holds the logged count and column 3 the offset prefixed by
			// a plus sign; without one the count moves to column 3 and column 2 is empty, so
			// values line up in the last column.
			if (offsetTotalDives!=0) {
				offsetsUsed = true;
				title   = getString(R.string.divesstatistics_number_of_dives);
				colValue= String.format(formatInteger, totalDives);
				colExtra= String.format("+"+formatInteger, offsetTotalDives);

				addStatistic(newStats, group, title, colValue, colExtra);
			} else {
				title   = getString(R.string.divesstatistics_number_of_dives);
				colValue= String.format(formatInteger, totalDives);

				addStatistic(newStats, group, title, "", colValue);
			}

			if (offsetDiveTime!=0) {
				offsetsUsed = true;
				title   = getString(R.string.divesstatistics_total_dive_time);
				colValue= String.format(formatHoursMinutes, totalHours, totalMinutes);
				colExtra= String.format("+"+formatHoursMinutes, offsetTotalHours, offsetTotalMin);

				addStatistic(newStats, group, title, colValue, colExtra);

			} else {
				title   = getString(R.string.divesstatistics_total_dive_time);
				colValue= String.format(formatHoursMinutes, totalHours, totalMinutes);

				addStatistic(newStats, group, title, "", colValue);
			}

			title   = getString(R.string.divesstatistics_longest_dive_time);
			colValue= String.format(formatMinutes, maxBottomTimeMin);

			addStatistic(newStats, group, title, "", colValue);

			title   = getString(R.string.divesstatistics_average_dive_time);
			colValue= String.format(formatMinutes, avgDiveTimeMin);

			addStatistic(newStats, group, title, "", colValue);

			// Metric totals are converted through UnitConverter only for display when the imperial
			// system is chosen; otherwise the stored metric values are formatted directly.
			if (unitSystem==UnitConverter.IMPERIAL_UNITS) {
				value = UnitConverter.fromMetrics(unitSystem, UnitConverter.LENGTH, maxDiveDepthM, 8);
				title   = getString(R.string.divesstatistics_max_dive_depth);
				colValue= String.format(formatFeet, value);

				addStatistic(newStats, group, title, "", colValue);
			} else {
				title   = getString(R.string.divesstatistics_max_dive_depth);
				colValue= String.format(formatMeters, maxDiveDepthM);

				addStatistic(newStats, group, title, "", colValue);
			}

			if (unitSystem==UnitConverter.IMPERIAL_UNITS) {
				value = UnitConverter.fromMetrics(unitSystem, UnitConverter.LENGTH, avgDiveDepthM, 8);
				title   = getString(R.string.divesstatistics_average_depth);
				colValue= String.format(formatFeet, value);

				addStatistic(newStats, group, title, "", colValue);
			} else {
				title   = getString(R.string.divesstatistics_average_depth);
				colValue= String.format(formatMeters, avgDiveDepthM);

				addStatistic(newStats, group, title, "", colValue);
			}

			if (unitSystem==UnitConverter.IMPERIAL_UNITS) {
				value = UnitConverter.fromMetrics(unitSystem, UnitConverter.LENGTH, avgVisibilityM, 8);
				title   = getString(R.string.divesstatistics_average_visibility);
				colValue= String.format(formatFeet, value);

				addStatistic(newStats, group, title, "", colValue);
			} else {
				title   = getString(R.string.divesstatistics_average_visibility);
				colValue= String.format(formatMeters, avgVisibilityM);

				addStatistic(newStats, group, title, "", colValue);
			}

			// Both weight averages go through the same unit branch, and a NaN average from a
			// missing water type is converted and formatted like any other value.
			if (unitSystem==UnitConverter.IMPERIAL_UNITS) {
				double avgWeightsFreshLb = UnitConverter.fromMetrics(unitSystem, UnitConverter.WEIGHT, avgWeightsFreshKg, 8);
				double avgWeightsSaltLb  = UnitConverter.fromMetrics(unitSystem, UnitConverter.WEIGHT, avgWeightsSaltKg, 8);
				title   = getString(R.string.divesstatistics_average_weights_fresh);
				colValue= String.format(formatLb, avgWeightsFreshLb);

				addStatistic(newStats, group, title, "", colValue);

				title   = getString(R.string.divesstatistics_average_weights_salt);
				colValue= String.format(formatLb, avgWeightsSaltLb);

				addStatistic(newStats, group, title, "", colValue);

			} else {
				title   = getString(R.string.divesstatistics_average_weights_fresh);
				colValue= String.format(formatKg, avgWeightsFreshKg);

				addStatistic(newStats, group, title, "", colValue);

				title   = getString(R.string.divesstatistics_average_weights_salt);
				colValue= String.format(formatKg, avgWeightsSaltKg);

				addStatistic(newStats, group, title, "", colValue);
			}


			format = getString(R.string.divesstatistics_format_total_STRING);
			group = getString(R.string.divesstatistics_group_scuba_types);

			// Every scuba type option gets a row, even with a zero count. Percentages are relative
			// to all dives: 12 of 48 dives gives 25.
			for(int i=0; i<scubaTypes.length; i++) {
				title   = String.format(format, scubaTypes[i]);
				colValue= String.format(formatInteger, totalScubaTypes[i]);
				colExtra= String.format(formatPerc, (totalScubaTypes[i]/totalDives)*100);

				addStatistic(newStats, group, title, colValue, colExtra);
			}

			format = getString(R.string.divesstatistics_format_total_STRING_dives);
			group = getString(R.string.divesstatistics_group_dive_types);

			// Only dive types that occurred at least once have keys, so unused types get no row.
			// Because one dive can have several type bits, these percentages can add up to more
			// than 100.
			for (String key : totalDiveTypes.keySet()) {
				value   = totalDiveTypes.get(key);
				title   = String.format(format, key);
				colValue= String.format(formatInteger, value);
				colExtra= String.format(formatPerc, (value/totalDives)*100);

				addStatistic(newStats, group, title, colValue, colExtra);
			}

			format = getString(R.string.divesstatistics_format_total_rated_STRING);
			group = getString(R.string.divesstatistics_group_dive_ratings);

			for(int i=0; i<diveRatings.length; i++) {
				value   = totalDiveRatings[i];
				title   = String.format(format, diveRatings[i]);
				colValue= String.format(formatInteger, value);
				colExtra= String.format(formatPerc, (value/totalDives)*100);

				addStatistic(newStats, group, title, colValue, colExtra);
			}

			format = getString(R.string.divesstatistics_format_total_marked_STRING);
			group = getString(R.string.divesstatistics_group_dive_markers);

			// Counters are looked up by each marker's id, not by its position i in the marker
			// list.
			for(int i=0; i<diveMarkers.size(); i++) {
				value   = totalDiveMarkers[ diveMarkers.get(i).getId()];
				title   = String.format(format, diveMarkers.get(i).getName());
				colValue= String.format(formatInteger, value);
				colExtra= String.format(formatPerc, (value/totalDives)*100);

				addStatistic(newStats, group, title, colValue, colExtra);
			}

			group = getString(R.string.divesstatistics_group_countries);
			// Country and site rows use the location name as title. The dive id is attached only
			// when some dive there can be shown on the map, which enables the row.
			for (String key : countries.keySet()) {
				value   = countries.get(key).count;
				title   = key;
				colValue= String.format(formatInteger, value);
				colExtra= String.format(formatPerc, (value/totalDives)*100);

				Map<String, String> statItem = addStatistic(newStats, group, title, colValue, colExtra);
				if (countries.get(key).canBeDisplayedOnMap) {
					statItem.put(STATISTIC_DIVE_ID, String.valueOf( countries.get(key).firstDiveId ));
				}
			}

			group = getString(R.string.divesstatistics_group_sites);
			for (String key : sites.keySet()) {
				value   = sites.get(key).count;
				title   = key;
				colValue= String.format(formatInteger, value);
				colExtra= String.format(formatPerc, (value/totalDives)*100);

				Map<String, String> statItem = addStatistic(newStats, group, title, colValue, colExtra);
				if (sites.get(key).canBeDisplayedOnMap) {
					statItem.put(STATISTIC_DIVE_ID, String.valueOf( sites.get(key).firstDiveId ));
				}
			}

			// Results are passed through the task's fields, so nothing is returned.
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The dialog may already have been dismissed and cleared by onPause.
			if (progressDialog!=null) {
				progressDialog.dismiss();
			}

			// The footer is shown only when an offset was displayed, using the flag set in
			// doInBackground.
			View footer = findViewById(R.id.divesStatisticsFooterLayout);
			if (offsetsUsed) {
				footer.setVisibility(View.VISIBLE);
			} else {
				footer.setVisibility(View.GONE);
			}

			// The adapter is replaced rather than updated; context is the activity that created
			// the task.
			setListAdapter( new ListAdapter(context, newStats) );
		}
			
	}


	/************************************************************************************************
	 * Adapter class for the statistics ListView.
	 ************************************************************************************************/
	private class ListAdapter extends BaseAdapter {
		
		/**
		 * currentGroup is scratch state overwritten on each getView call; statistics defaults to
		 * an empty list for the null case.
		 */
		private String currentGroup = "";
		private ArrayList<Map<String, String>> statistics = new ArrayList<Map<String, String>>();
		
		private Context context;
		
		public ListAdapter(Context context, ArrayList<Map<String, String>> statistics) {
			this.context = context;
			// A null list keeps the empty default, which is how onCreate installs a placeholder
			// adapter.
			if (statistics!=null) this.statistics = statistics;
		}
		
		
		@SuppressWarnings("unchecked")
		@Override
		public boolean isEnabled(int position) {
			// A row is enabled only if it carries a dive id, which lets ListView deliver clicks
			// for country and site rows alone.
			Map<String, String> statItem = (Map<String, String>)getItem(position);
			if (statItem.containsKey( STATISTIC_DIVE_ID ))
				return true;
			else
				return false;
		}


		@Override
		public int getCount() {
			return statistics.size();
		}

		@Override
		public Object getItem(int position) {
			return statistics.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable identity, so the position serves as the id.
			return position;
		}

        @SuppressWarnings("unchecked")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View v;
            
            // A recycled view is reused, so every visual property below must be set on each call
            // to clear state left by the previous row.
            if (convertView==null) {
            	LayoutInflater inflater = LayoutInflater.from(context);
            	v = inflater.inflate(R.layout.li_dives_statistics, null);
            } else {
            	v = convertView;
            }
            
            // Alternate row colors.
            if (position%2!=0) {
            	v.setBackgroundColor(1437248170);
            } else {
            	v.setBackgroundColor(1436129689);
            }
            
        	Map<String, String> statItem = statistics.get(position);
        	
    		currentGroup = statItem.get(STATISTIC_GROUP);
        	final TextView groupText = (TextView)v.findViewById(R.id.statisticsGroupText);
        	// The group header is shown only on the first row of each group, found by comparing
        	// with the previous row's group. This works because addStatistic is called for each
        	// group's rows consecutively.
        	if (currentGroup==null) {
        		groupText.setVisibility(View.GONE);

        	} else if (position==0 || !currentGroup.equals( statistics.get(position-1).get(STATISTIC_GROUP))) {
        		groupText.setText(currentGroup);
        		groupText.setVisibility(View.VISIBLE);

        	} else {
        		groupText.setVisibility(View.GONE);
        	}


        	TextView col1Text = (TextView)v.findViewById(R.id.statisticColumn1Text);
    		col1Text.setText(statItem.get(STATISTIC_COL1));
    		// Bold marks clickable rows; both branches set the typeface because views are
    		// recycled.
    		if (statItem.containsKey( STATISTIC_DIVE_ID ))
    			col1Text.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    		else
    			col1Text.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

        	
        	TextView col2Text = (TextView)v.findViewById(R.id.statisticColumn2Text);
        	col2Text.setText(statItem.get(STATISTIC_COL2));
        	
        	TextView col3Text = (TextView)v.findViewById(R.id.statisticColumn3Text);
        	col3Text.setText(statItem.get(STATISTIC_COL3));
        	
            return v;
        }
		
	}

}
