/*
 * Tests the dives map: its pins overlay, the prev and next walk through placed dives, tap
 * selection, the info dialog, new-dive and move modes, saved state, and GPS tracking that needs
 * the installed key. setUp makes the markers load run in the calling thread, but its result still
 * arrives through the main looper, so every open idles the looper. Dives are stored with
 * coordinates through SampleDives. A dive at 0,0 or one whose marker is 8 gets no pin. Map pixels
 * are turned into GeoPoints through the map's projection before a tap, so stored coordinates can
 * be compared in E6 units.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.taltara.divelog.R;
import com.taltara.divelog.SampleDives;
import com.taltara.divelog.location.DivesOverlay;
import com.taltara.divelog.location.LocationTracker;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.provider.DiveLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DivesMapTest {
	private Context app;
	/**
	 * URIs of the three placed dives, set by insertDives and used to read them back.
	 */
	private Uri hole, garda, koh;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The markers load runs in the calling thread; its result still comes through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Three dives with coordinates (newest first: Koh Tao, Lago di Garda, Blue Hole), one without. */
	private void insertDives() {
		// Years 2010 to 2012 give the newest-first order Koh Tao, Lago di Garda, Blue Hole. Pool
		// at 0,0 gets no pin.
		hole = add("Blue Hole", "Egypt", 2010, 28.57, 34.54);
		garda = add("Lago di Garda", "Italy", 2011, 45.6, 10.7);
		koh = add("Koh Tao", "Thailand", 2012, 10.1, 99.8);
		add("Pool", "Home", 2009, 0, 0);
	}

	/**
	 * Builds a salt-water sample dive for the site, country and year, places it at lat and lon,
	 * and stores it, returning its URI.
	 */
	private Uri add(String site, String country, int year, double lat, double lon) {
		Dive d = SampleDives.dive(app, site, country, year, 5, 1, 20, 40, DiveLog.Dives.DIVE_TYPE_SALT);
		d.setLat(lat);
		d.setLon(lon);
		return SampleDives.add(app, d);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityController<DivesMap> open(Intent intent) {
		// idle() runs the posted load result, so pins exist once this returns.
		ActivityController<DivesMap> c = Robolectric.buildActivity(DivesMap.class, intent).setup();
		idle();
		return c;
	}

	private static MapView map(DivesMap m) {
		return (MapView) m.findViewById(R.id.locationMap);
	}

	private static DivesOverlay pins(DivesMap m) {
		// Finds the pins overlay by type; null if the map has none.
		for (Overlay o : map(m).getOverlays())
			if (o instanceof DivesOverlay)
				return (DivesOverlay) o;
		return null;
	}

	private static String title(DivesMap m) {
		return ((Button) m.findViewById(R.id.divesMapDiveTitleButton)).getText().toString();
	}

	private static void touch(MapView map, int action, int x, int y) {
		// obtain takes down time, event time, action, x, y and meta state; both times are 0.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A finger down and up at one pixel of the map. */
	private static void tap(MapView map, int x, int y) {
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		touch(map, MotionEvent.ACTION_UP, x, y);
		// Idling delivers whatever the tap posts, such as focus changes or started activities.
		idle();
	}

	@Test
	public void homeMapShowsOnePinPerPlacedDiveWalkedByPrevNextAndTapAndTitleOpensInfo() {
		insertDives();
		Dive hidden = SampleDives.dive(app, "Secret Reef", "Egypt", 2008, 5, 1, 20, 40, DiveLog.Dives.DIVE_TYPE_SALT);
		hidden.setMarker(8); // "Not on map"
		SampleDives.add(app, hidden);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.homeDivesMapButton).performClick();
		DivesMap m = open(shadowOf(home).getNextStartedActivity()).get();
		// Four dives were stored, but Pool at 0,0 and the dive with marker 8 are left off, so
		// three pins remain.
		assertEquals(3, pins(m).size());
		assertEquals(m.getString(R.string.divesmap_no_dive_selected), title(m));

		View next = m.findViewById(R.id.divesMapNextDiveButton), prev = m.findViewById(R.id.divesMapPrevDiveButton);
		// Next from no selection focuses the newest dive; prev is disabled on the first dive and
		// next on the last, Blue Hole.
		next.performClick();
		assertEquals("Koh Tao", title(m));
		assertFalse(prev.isEnabled());
		next.performClick();
		next.performClick();
		assertEquals("Blue Hole", title(m));
		assertFalse(next.isEnabled());
		prev.performClick();
		assertEquals("Lago di Garda", title(m));

		// a tap on the Blue Hole pin (just above its tip) focuses it
		Point p = map(m).getProjection().toPixels(pins(m).getItem(2).getPoint(), null);
		tap(map(m), p.x, p.y - 5);
		assertEquals("Blue Hole", title(m));

		// The title button opens an info dialog for the focused dive; its positive button starts
		// ACTION_VIEW on the dive's URI.
		m.findViewById(R.id.divesMapDiveTitleButton).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Blue Hole", ((TextView) info.findViewById(R.id.diveInfoSiteText)).getText().toString());
		assertEquals("Egypt", ((TextView) info.findViewById(R.id.diveInfoCountryText)).getText().toString());
		assertEquals(SampleDives.read(app, hole).getDateString(m.getString(R.string.format_date)),
				((TextView) info.findViewById(R.id.diveInfoDateText)).getText().toString());
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(hole, view.getData());
	}

	@Test
	public void emptyLogShowsNoMarkersToast() {
		add("Pool", "Home", 2009, 0, 0);
		DivesMap m = open(new Intent(app, DivesMap.class)).get();
		// Only Pool at 0,0 exists, so there are no pins and the no-markers toast is shown.
		assertEquals(0, pins(m).size());
		assertEquals(m.getString(R.string.divesmap_no_markers_to_display), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewIntentZoomsToSiteLevelAndFocusesTheDive() {
		insertDives();
		// With zoom preference 9 and ACTION_VIEW on a dive, the map uses that zoom and focuses the
		// dive.
		app.getSharedPreferences(Preferences.USER_PREFERENCE, Context.MODE_PRIVATE).edit()
				.putInt(Preferences.PREF_DIVE_SITE_MAP_ZOOM_LEVEL, 9).commit();
		Intent view = new Intent(Intent.ACTION_VIEW, garda).setClass(app, DivesMap.class);
		DivesMap m = open(view).get();
		assertEquals(9, map(m).getZoomLevel());
		assertEquals("Lago di Garda", title(m));

		// paused and resumed before the first load is done: one set of pins and position
		List<Runnable> loads = new ArrayList<Runnable>();
		// Loads are queued rather than run, so pause and resume happen while the first load is
		// still pending.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<DivesMap> c = Robolectric.buildActivity(DivesMap.class, view).setup();
		c.pause().resume();
		for (Runnable load : loads)
			load.run();
		idle();
		// All queued loads run; two overlays in all is the check that the resume did not leave a
		// second set of pins.
		assertEquals(2, map(c.get()).getOverlays().size());
	}

	@Test
	public void newDiveAtTappedPointOpensEditorOnANewDiveThere() {
		insertDives();
		DivesMap m = open(new Intent(app, DivesMap.class)).get();
		// New dive enters pick mode with a toast; the next tap is taken as the new dive's place.
		m.findViewById(R.id.divesMapNewDiveButton).performClick();
		assertEquals(m.getString(R.string.divesoverlay_drag_to_pick_msg), ShadowToast.getTextOfLatestToast());
		GeoPoint at = map(m).getProjection().fromPixels(40, 60);
		tap(map(m), 40, 60);

		Intent insert = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		// Building the editor from the insert intent stores the new dive, which the query then
		// finds as the highest _id.
		Robolectric.buildActivity(DiveEditor.class, insert.setClass(app, DiveEditor.class)).setup();
		Cursor c = app.getContentResolver().query(DiveLog.Dives.CONTENT_URI, Dive.PROJECTION, null, null, "_id DESC");
		c.moveToFirst();
		Dive made = new Dive(c);
		c.close();
		// Coordinates are compared after the E6 round trip, i.e. at the map's microdegree
		// precision.
		assertEquals(at.getLatitudeE6() / 1E6, made.getLat(), 1E-9);
		assertEquals(at.getLongitudeE6() / 1E6, made.getLon(), 1E-9);

		// the pick is over: a move after it moves the focused dive
		m.findViewById(R.id.divesMapNextDiveButton).performClick();
		// Menu item 3 is move; its toast shows that pick mode has ended and a tap would now move
		// the focused dive.
		m.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(m.getString(R.string.divesoverlay_drag_to_move_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moveMenuStoresTheTappedPointForTheFocusedDive() {
		insertDives();
		DivesMap m = open(new Intent(app, DivesMap.class)).get();
		m.findViewById(R.id.divesMapNextDiveButton).performClick();
		assertEquals("Koh Tao", title(m));
		// Move applies to the focused dive, Koh Tao, so the tap's point is stored on it alone;
		// Blue Hole keeps 28.57.
		m.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(m.getString(R.string.divesoverlay_drag_to_move_msg), ShadowToast.getTextOfLatestToast());
		GeoPoint at = map(m).getProjection().fromPixels(70, 90);
		tap(map(m), 70, 90);

		Dive moved = SampleDives.read(app, koh);
		assertEquals(at.getLatitudeE6() / 1E6, moved.getLat(), 1E-9);
		assertEquals(at.getLongitudeE6() / 1E6, moved.getLon(), 1E-9);
		assertEquals("Koh Tao", moved.getSite());
		assertEquals(28.57, SampleDives.read(app, hole).getLat(), 1E-9);
		assertEquals(m.getString(R.string.divesoverlay_location_stored_msg), ShadowToast.getTextOfLatestToast());
	}

	private static ActivityController<DivesMap> recreate(Bundle state) {
		// setup(state) passes the saved bundle to create, as a recreated activity gets it.
		ActivityController<DivesMap> c = Robolectric.buildActivity(DivesMap.class, new Intent(RuntimeEnvironment.getApplication(), DivesMap.class)).setup(state);
		idle();
		return c;
	}

	@Test
	public void recreateKeepsSatelliteModeFocusAndTrackingAndWithoutFocusLeavesDiveMenusOff() {
		insertDives();
		// The installed key enables the tracker. Satellite view is on from preferences and shows
		// up in the saved state.
		SampleDives.installKey(app);
		app.getSharedPreferences(Preferences.USER_PREFERENCE, Context.MODE_PRIVATE).edit()
				.putBoolean(Preferences.PREF_ENABLE_SATELLITE_VIEW, true).commit();
		ActivityController<DivesMap> c = open(new Intent(app, DivesMap.class));
		Bundle state = new Bundle();
		c.saveInstanceState(state);
		assertTrue(state.getBoolean("savedContentSatelliteView"));
		DivesMap unfocused = recreate(state).get();
		RoboMenu menu = new RoboMenu(unfocused);
		unfocused.onCreateOptionsMenu(menu);
		unfocused.onPrepareOptionsMenu(menu);
		// With no dive focused, menu items 4 and 3 (move) are disabled.
		assertFalse(menu.findItem(4).isEnabled());
		assertFalse(menu.findItem(3).isEnabled());

		// Item 1 turns satellite view off. Then a dive is focused and tracking started, and all of
		// this must survive recreation.
		c.get().onOptionsItemSelected(new RoboMenuItem(1));
		c.get().findViewById(R.id.divesMapNextDiveButton).performClick();
		c.get().findViewById(R.id.divesMapTrackerButton).performClick();
		state = new Bundle();
		c.pause().saveInstanceState(state); // the platform pauses before it saves
		assertFalse(state.getBoolean("savedContentSatelliteView"));

		ActivityController<DivesMap> again = recreate(state);
		Bundle after = new Bundle();
		again.saveInstanceState(after);
		assertFalse(after.getBoolean("savedContentSatelliteView"));
		assertEquals("Koh Tao", title(again.get()));
		// The visible footer shows tracking resumed after recreation.
		assertEquals(View.VISIBLE, again.get().findViewById(R.id.divesmapFooterLayout).getVisibility());
	}

	@Test
	public void trackingIsProOnlyFollowsFixesAndStopsWhenTheProviderIsDisabled() {
		DivesMap free = open(new Intent(app, DivesMap.class)).get();
		// Without the key the tracker button is gone.
		assertEquals(View.GONE, free.findViewById(R.id.divesMapTrackerButton).getVisibility());

		SampleDives.installKey(app);
		ActivityController<DivesMap> c = open(new Intent(app, DivesMap.class));
		DivesMap m = c.get();
		View tracker = m.findViewById(R.id.divesMapTrackerButton);
		assertEquals(View.VISIBLE, tracker.getVisibility());
		// Tracking on shows the footer with the position texts.
		tracker.performClick();
		idle();
		View footer = m.findViewById(R.id.divesmapFooterLayout);
		assertEquals(View.VISIBLE, footer.getVisibility());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.7);
		fix.setLongitude(7.42);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The simulated GPS fix fills the latitude and longitude texts and centres the map on it,
		// within 1e-5 degrees.
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertEquals(String.format(m.getString(R.string.format_latitude), 43.7),
				((TextView) m.findViewById(R.id.divesMapLatText)).getText().toString());
		assertEquals(String.format(m.getString(R.string.format_longitude), 7.42),
				((TextView) m.findViewById(R.id.divesMapLonText)).getText().toString());
		GeoPoint centre = map(m).getProjection().fromPixels(map(m).getWidth() / 2, map(m).getHeight() / 2);
		assertEquals(43.7, centre.getLatitudeE6() / 1E6, 1E-5);

		// a paused map no longer hears the shared tracker, and hears it again on resume
		int observers = LocationTracker.instance().countObservers();
		c.pause();
		assertEquals(observers - 1, LocationTracker.instance().countObservers());
		c.resume();
		assertEquals(observers, LocationTracker.instance().countObservers());

		// Disabling the GPS provider stops tracking: the footer hides and a deactivated toast is
		// shown.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals(View.GONE, footer.getVisibility());
		assertTrue(ShadowToast.showedToast(m.getString(R.string.divesmap_location_service_deactivated)));
	}
}
