/*
 * Runs the Search activity over the sample dives, once per ACTION_SEARCH intent carrying a query
 * and once through ACTION_PICK, and checks which dives it lists, in what order, and what a tap,
 * the Home button, the context delete and a pick produce. setUp inserts the sample dives before
 * each test and keeps their URIs, so tests address dives by their index in that array. sites()
 * reads dive_site from each row of the list adapter, and count() asks the provider how many dives
 * are stored.
 */
package com.taltara.divelog.activity;

import static com.taltara.divelog.SampleDives.LAKE;
import static com.taltara.divelog.SampleDives.REEF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.taltara.divelog.R;
import com.taltara.divelog.SampleDives;
import com.taltara.divelog.provider.DiveLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private Application app;
	private Uri[] dives;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The URIs keep insert order: index 1 is a reef dive and index 2 the lake dive, as the
		// assertions below rely on.
		dives = SampleDives.insert(app);
	}

	/**
	 * Builds Search the way a system search would reach it, with the query in SearchManager.QUERY.
	 */
	private Search search(String query) {
		Intent intent = new Intent(app, Search.class).setAction(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(Search.class, intent).setup().get();
	}

	private static List<String> sites(Search search) {
		List<String> sites = new ArrayList<String>();
		// Each adapter item is a Cursor positioned on that row, so the site is read straight from
		// its column.
		for (int i = 0; i < search.getListAdapter().getCount(); i++) {
			Cursor c = (Cursor) search.getListAdapter().getItem(i);
			sites.add(c.getString(c.getColumnIndexOrThrow("dive_site")));
		}
		return sites;
	}

	@Test
	public void partOfSiteNameListsOnlyItsDivesAndTapOpensTheDive() {
		Search search = search("reef");
		assertEquals(Arrays.asList(REEF, REEF), sites(search));

		// Clicking row 0 must start ACTION_VIEW on dives[1], so that reef dive is listed first.
		shadowOf(search.getListView()).performItemClick(0);
		Intent opened = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(dives[1], opened.getData());

		search.findViewById(R.id.searchResultsHomeButton).performClick();
		assertEquals(Home.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void queryWithoutMatchShowsTheEmptyList() {
		Search search = search("Atlantis");
		assertEquals(0, search.getListAdapter().getCount());
		assertEquals(View.VISIBLE, search.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void countryMatchesAndResultsFollowTheSortPreference() {
		// "ITA" matches only the lake dive, through its country rather than a site name.
		assertEquals(Arrays.asList(LAKE), sites(search("ITA")));
		// "a" matches all three dives; with no sort preference stored they come in this order.
		assertEquals(Arrays.asList(LAKE, REEF, REEF), sites(search("a")));
		// Writing sort index 2 straight into the file changes the order of the next search to
		// REEF, REEF, LAKE.
		app.getSharedPreferences("USER_PREFERENCE", 0).edit().putInt("PREF_DIVES_LIST_SORTING", 2).commit();
		assertEquals(Arrays.asList(REEF, REEF, LAKE), sites(search("a")));
	}

	@Test
	public void contextDeleteRemovesTheDiveOnlyAfterConfirmation() {
		Search search = search("Garda");
		// The menu info carries the lake dive's row id, the id a long-press on its row would pass.
		long id = ContentUris.parseId(dives[2]);
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, id);
		// Menu.FIRST + 5 is the delete item; getMenuInfo is overridden so the activity can read
		// which row the action targets.
		RoboMenuItem delete = new RoboMenuItem(Menu.FIRST + 5) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};

		search.onContextItemSelected(delete);
		// The negative button must leave all three dives; idling the main looper runs any posted
		// work before counting.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, count());

		search.onContextItemSelected(delete);
		// Only the positive button deletes, leaving two dives.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, count());
	}

	@Test
	public void plainLaunchHasNoListButPicksADive() {
		// ACTION_PICK with no query puts the screen in choosing mode instead of showing results.
		Intent intent = new Intent(app, Search.class).setAction(Intent.ACTION_PICK);
		Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
		search.findViewById(R.id.searchResultsLastDiveButton).performClick();
		RoboMenu menu = new RoboMenu(search);
		search.onCreateOptionsMenu(menu);
		search.onPrepareOptionsMenu(menu);
		// In this mode the item Menu.FIRST + 2 is expected to be disabled.
		assertFalse(menu.findItem(Menu.FIRST + 2).isEnabled());

		// A list click in pick mode returns the dive's URI with RESULT_OK and finishes, instead of
		// opening the dive.
		search.onListItemClick(null, null, 0, ContentUris.parseId(dives[2]));
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertEquals(dives[2], shadowOf(search).getResultIntent().getData());
		assertTrue(search.isFinishing());
	}

	private int count() {
		// The finally block closes the cursor even if getCount throws.
		Cursor c = app.getContentResolver().query(DiveLog.Dives.CONTENT_URI, null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
