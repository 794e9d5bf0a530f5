/*
 * Checks the dive statistics screen against the three dives SampleDives inserts before each test,
 * opening the activity through a Robolectric controller and reading its list adapter rows. setUp
 * makes AsyncTask bodies run inline, so open() only has to idle the main looper for the result to
 * reach the list. rows() flattens each adapter item into a title-to-"column2|column3" map, so one
 * assertion can compare both value columns. position() finds a row by title for the click and
 * enabled checks. The tests cover the key-gated home button, preference offsets with the footer,
 * and country rows opening the map.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;

import com.taltara.divelog.R;
import com.taltara.divelog.SampleDives;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DivesStatisticsTest {

	private Application app;
	/**
	 * Uris returned by SampleDives.insert; the map test relies on dives[0] and dives[1] being the
	 * Egyptian dives and dives[2] the Italian one.
	 */
	private Uri[] dives;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The statistics task runs at once; its result is delivered by idling the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Inserted before every test; every expected count and percentage below assumes these
		// three dives.
		dives = SampleDives.insert(app);
	}

	private DivesStatistics open(Intent intent) {
		DivesStatistics statistics = Robolectric.buildActivity(DivesStatistics.class, intent).setup().get();
		// setup() only runs the activity lifecycle; this idle delivers the posted task result
		// before any row is read.
		ShadowLooper.idleMainLooper();
		return statistics;
	}

	/** Row title to "column2|column3". */
	@SuppressWarnings("unchecked")
	private static Map<String, String> rows(DivesStatistics statistics) {
		Map<String, String> rows = new HashMap<String, String>();
		ListAdapter adapter = statistics.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Map<String, String> row = (Map<String, String>) adapter.getItem(i);
			// A row with an empty second column and "3" in the third maps to "|3". A key missing
			// from the row would appear as "null" in the joined string.
			rows.put(row.get("column1"), row.get("column2") + "|" + row.get("column3"));
		}
		return rows;
	}

	private int position(DivesStatistics statistics, String title) {
		ListAdapter adapter = statistics.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.equals(((Map<?, ?>) adapter.getItem(i)).get("column1"))) return i;
		}
		// Throws instead of returning -1, so a missing title fails the test with that title as the
		// message.
		throw new AssertionError(title);
	}

	@Test
	public void homeOffersStatisticsWithTheKeyAndTheyShowTheLogsFigures() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Without the key app the statistics button is hidden, so the visibility check is repeated
		// on a newly built Home after installKey.
		assertEquals(View.GONE, home.findViewById(R.id.homeDivesStatisticsButton).getVisibility());

		SampleDives.installKey(app);
		home = Robolectric.buildActivity(Home.class).setup().get();
		View button = home.findViewById(R.id.homeDivesStatisticsButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(DivesStatistics.class.getName(), intent.getComponent().getClassName());

		DivesStatistics statistics = open(intent);
		Map<String, String> rows = rows(statistics);
		// Three dives with two in Egypt gives 2/3 = 67 % and one in Italy gives 1/3 = 33 %. With
		// no offsets the second column stays empty and the footer stays hidden.
		assertEquals("|3", rows.get("Number of dives"));
		assertEquals("|2:10 h", rows.get("Total dive time"));
		assertEquals("|36.5 m", rows.get("Deepest dive"));
		assertEquals("2|67 %", rows.get("Egypt"));
		assertEquals("1|33 %", rows.get("Italy"));
		assertEquals("2|67 %", rows.get(SampleDives.REEF));
		assertEquals("1|33 %", rows.get("Trimix / rebreather dives"));
		assertEquals(View.GONE, statistics.findViewById(R.id.divesStatisticsFooterLayout).getVisibility());
	}

	@Test
	public void offsetsFromPreferencesAreAddedBesideTheTotalsAndTheFooterShows() {
		// Offsets go in the second column: 100 extra dives shows "+100" beside 3, and 135 minutes
		// becomes "+2:15 h" because 135 = 2 × 60 + 15.
		app.getSharedPreferences("USER_PREFERENCE", 0).edit()
				.putInt("PREF_TOTAL_DIVES_OFFSET", 100).putInt("PREF_TOTAL_DIVE_TIME_MIN_OFFSET", 135).commit();
		DivesStatistics statistics = open(null);
		Map<String, String> rows = rows(statistics);
		assertEquals("3|+100", rows.get("Number of dives"));
		assertEquals("2:10 h|+2:15 h", rows.get("Total dive time"));
		assertEquals(View.VISIBLE, statistics.findViewById(R.id.divesStatisticsFooterLayout).getVisibility());
	}

	@Test
	public void countryRowShowsItsLatestDiveThatHasAPositionOnTheMap() {
		// Coordinates of 0/0 count as no position, so dives[1] is passed over when the Egypt row
		// picks the dive to show.
		ContentValues noPosition = new ContentValues();
		noPosition.put("latitude", 0.0);
		noPosition.put("longitude", 0.0);
		app.getContentResolver().update(dives[1], noPosition, null, null);
		DivesStatistics statistics = open(null);
		// Summary rows such as "Number of dives" are disabled; only country rows lead to the map
		// here.
		assertFalse(statistics.getListAdapter().isEnabled(position(statistics, "Number of dives")));

		shadowOf(statistics.getListView()).performItemClick(position(statistics, "Egypt"));
		Intent map = shadowOf(statistics).getNextStartedActivity();
		assertEquals(DivesMap.class.getName(), map.getComponent().getClassName());
		// Egypt opens the map on dives[0] because dives[1] lost its position. Italy has only
		// dives[2].
		assertEquals(dives[0], map.getData());

		shadowOf(statistics.getListView()).performItemClick(position(statistics, "Italy"));
		assertEquals(dives[2], shadowOf(statistics).getNextStartedActivity().getData());
	}
}
