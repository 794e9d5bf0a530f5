/*
 * Covers the Locator screen, which sets dive coordinates by address lookup, GPS or typed text, and
 * returns them to the dive editor as an activity result. The nested GeocodingService shadow
 * replaces Geocoder's name lookup for the whole class, so a search resolves only names starting
 * with "Blue Hole". addDive stores a dive at 1.5, 2.5, so a replaced or kept position is easy to
 * tell apart. openFromEditor captures the intent the editor sends, so the locator's result can
 * later be fed back with receiveResult. GPS is driven through the shadow LocationManager and the
 * main looper, and the shared LocationTracker's observer count shows when the screen stops
 * listening.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.SampleDives;
import com.taltara.divelog.location.LocationTracker;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.provider.DiveLog;
import com.taltara.divelog.view.EditCoordinatesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocatorTest.GeocodingService.class)
public class LocatorTest {

	/** The geocoding service, a host that is not here: it knows one place by name. */
	@Implements(Geocoder.class)
	public static class GeocodingService {
		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			List<Address> found = new ArrayList<Address>();
			// A prefix match, so the prefilled "Blue Hole, Egypt" resolves. Any other name yields
			// an empty list, which the locator reports as no coordinates found.
			if (name.startsWith("Blue Hole")) {
				Address a = new Address(Locale.getDefault());
				a.setFeatureName("Blue Hole");
				a.setLatitude(28.5722);
				a.setLongitude(34.5372);
				found.add(a);
			}
			return found;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();

	private static void idle() {
		// Runs posted main-looper work, such as location callbacks and provider changes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Uri addDive() {
		Dive d = SampleDives.dive(app, "Blue Hole", "Egypt", 2011, 4, 10, 30, 45, DiveLog.Dives.DIVE_TYPE_SALT);
		// These differ from the geocoded coordinates, so the tests can tell whether a search
		// replaced them.
		d.setLat(1.5);
		d.setLon(2.5);
		return SampleDives.add(app, d);
	}

	private static EditCoordinatesView coordinates(Activity a) {
		return (EditCoordinatesView) a.findViewById(R.id.locatorCoordinatesEdit);
	}

	private static Locator locator(Intent intent) {
		return Robolectric.buildActivity(Locator.class, intent).setup().get();
	}

	/** The locator the dive editor's coordinates button opens for the dive. */
	private Intent openFromEditor(DiveEditor editor) {
		editor.findViewById(R.id.editSelectCoordinatesButton).performClick();
		return shadowOf(editor).getNextStartedActivity();
	}

	@Test
	public void addressSearchFillsCoordinatesAndTheDiveStoresThemOnSave() {
		Uri uri = addDive();
		DiveEditor editor = Robolectric.buildActivity(DiveEditor.class, new Intent(Intent.ACTION_EDIT, uri)).setup().get();
		Intent open = openFromEditor(editor);
		Locator l = locator(open);
		// The search field is prefilled as "site, country" from the dive being edited.
		assertEquals("Blue Hole, Egypt", ((TextView) l.findViewById(R.id.locatorSearchAddressEdit)).getText().toString());
		assertEquals(1.5, coordinates(l).getLat(), 1E-9);
		assertEquals(2.5, coordinates(l).getLon(), 1E-9);

		l.findViewById(R.id.locatorSearchAddressButton).performClick();
		assertEquals(l.getString(R.string.lt_locator_new_coordinates_found), ShadowToast.getTextOfLatestToast());
		l.findViewById(R.id.locatorSaveButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());

		// Feeding the locator's result intent back to the editor is what updates the stored dive,
		// which is then read back from the provider.
		shadowOf(editor).receiveResult(open, Activity.RESULT_OK, shadowOf(l).getResultIntent());
		Dive stored = SampleDives.read(app, uri);
		assertEquals(28.5722, stored.getLat(), 1E-9);
		assertEquals(34.5372, stored.getLon(), 1E-9);
	}

	@Test
	public void gpsTakesTheLastKnownAndLaterFixesUntilTheProviderIsDisabled() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location known = new Location(LocationManager.GPS_PROVIDER);
		known.setLatitude(-8.2734);
		known.setLongitude(115.5937);
		known.setTime(System.currentTimeMillis());
		// A last known fix is set before the button is pressed, so the first coordinates come from
		// it without waiting for an update.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);

		ActivityController<Locator> c = Robolectric.buildActivity(Locator.class, new Intent(app, Locator.class)).setup();
		Locator l = c.get();
		Button gps = (Button) l.findViewById(R.id.locatorGPSButton);
		gps.performClick();
		idle();
		assertEquals(l.getString(R.string.lt_locator_positioning_off_btn), gps.getText().toString());
		assertEquals(-8.2734, coordinates(l).getLat(), 1E-9);
		assertEquals(115.5937, coordinates(l).getLon(), 1E-9);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-8.35);
		fix.setLongitude(115.6);
		// One second later than the known fix, so this update is the newer one.
		fix.setTime(System.currentTimeMillis() + 1000);
		// The tracker is reached through a static instance(), so the count is compared relative to
		// its value here. Pausing drops one observer, yet after resume the button still offers to
		// turn positioning off.
		int observers = LocationTracker.instance().countObservers();
		c.pause(); // the screen went off: positioning goes on after it
		assertEquals(observers - 1, LocationTracker.instance().countObservers());
		c.resume();
		assertEquals(l.getString(R.string.lt_locator_positioning_off_btn), gps.getText().toString());
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertEquals(-8.35, coordinates(l).getLat(), 1E-9);

		// Disabling the provider ends positioning: a toast is shown, the button reverts to "on",
		// and the last coordinates stay in place.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertTrue(ShadowToast.showedToast(l.getString(R.string.locator_positioning_off)));
		assertEquals(l.getString(R.string.lt_locator_positioning_on_btn), gps.getText().toString());
		assertEquals(-8.35, coordinates(l).getLat(), 1E-9);
	}

	/** Types into a coordinate field and leaves it, which converts the text. */
	private static void enter(Locator l, int field, String text) {
		TextView edit = (TextView) coordinates(l).findViewById(field);
		edit.setText(text);
		edit.getOnFocusChangeListener().onFocusChange(edit, false);
	}

	@Test
	public void minusZeroDegreesStaySouthAndWest() {
		Locator l = locator(new Intent(app, Locator.class));
		// "-0,30,30" is -(0 + 30/60 + 30/3600) = -0.508333… and "-0,30.5" is -(0 + 30.5/60) =
		// -0.508333…. The expected -0.5083 with a 1E-9 tolerance shows the view keeps four
		// decimals, and the sign survives a degree part of zero.
		enter(l, R.id.editCoordinatesLatEditText, "-0,30,30");
		enter(l, R.id.editCoordinatesLonEditText, "-0,30.5");
		assertEquals(-0.5083, coordinates(l).getLat(), 1E-9);
		assertEquals(-0.5083, coordinates(l).getLon(), 1E-9);
	}

	@Test
	public void unknownAddressKeepsCoordinatesAndCancelReturnsNothing() {
		Uri uri = addDive();
		DiveEditor editor = Robolectric.buildActivity(DiveEditor.class, new Intent(Intent.ACTION_EDIT, uri)).setup().get();
		Intent open = openFromEditor(editor);
		Locator l = locator(open);
		((TextView) l.findViewById(R.id.locatorSearchAddressEdit)).setText("Atlantis");
		l.findViewById(R.id.locatorSearchAddressButton).performClick();
		assertEquals(l.getString(R.string.lt_locator_no_coordinates_found), ShadowToast.getTextOfLatestToast());
		assertEquals(1.5, coordinates(l).getLat(), 1E-9);

		// Cancel returns RESULT_CANCELED with no intent, and the editor given that result leaves
		// the stored latitude at 1.5.
		l.findViewById(R.id.locatorCancelButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(l).getResultCode());
		assertNull(shadowOf(l).getResultIntent());
		shadowOf(editor).receiveResult(open, Activity.RESULT_CANCELED, null);
		assertEquals(1.5, SampleDives.read(app, uri).getLat(), 1E-9);
	}
}
