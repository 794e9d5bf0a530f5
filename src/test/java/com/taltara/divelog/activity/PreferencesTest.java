/*
 * Drives the Preferences screen through Robolectric and checks that its controls are written to
 * the shared USER_PREFERENCE file on OK or Back but not on Cancel, that they are read back on
 * reopening, and that other screens pick them up: the background on Home and MarkersList, feet in
 * DiveEditor and DivesList, and the device-id line. Each test builds activities with setup(),
 * which runs them to the resumed state, then acts on their views and reads the stored file
 * directly. The last test calls UnitConverter alone to pin its conversion factors.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.provider.DiveLog;
import com.taltara.divelog.provider.UnitConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Robolectric resets the application between tests, so values one test stores do not reach the
	 * next.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Creates, starts and resumes a fresh Preferences, so its controls show whatever the file
	 * holds at that moment.
	 */
	private Preferences open() {
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	/**
	 * Reads the same private file that Preferences writes, so the assertions see exactly what was
	 * committed.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences(Preferences.USER_PREFERENCE, Context.MODE_PRIVATE);
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	/**
	 * The up/down widgets are composites whose value lives in an inner EditText with a shared id,
	 * so that EditText is looked up inside the outer view.
	 */
	private static EditText upDownText(Activity a, int id) {
		return (EditText) a.findViewById(id).findViewById(R.id.editUpDownValueEditText);
	}

	@Test
	public void settingsFromHomeSurviveReopeningAndThemeEveryScreen() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The intent Home starts for Menu.FIRST + 1 is passed to the Preferences build, so the
		// screen opens with the intent Home gives it.
		shadowOf(home).clickMenuItem(Menu.FIRST + 1);
		Intent intent = shadowOf(home).getNextStartedActivity();
		Preferences p = Robolectric.buildActivity(Preferences.class, intent).setup().get();

		spinner(p, R.id.preferencesUnitsSpinner).setSelection(1);
		spinner(p, R.id.preferencesDivesSortingSpinner).setSelection(4);
		spinner(p, R.id.backgroundImageSpinner).setSelection(11);
		p.findViewById(R.id.preferencesShowListHeadersCheckBox).performClick();
		p.findViewById(R.id.preferencesShowListTagsCheckBox).performClick();
		p.findViewById(R.id.preferencesDiveMapEnableSatelliteViewCheckBox).performClick();
		// One click on the zoom widget's up button; the stored zoom level is then expected to be
		// 13.
		p.findViewById(R.id.preferencesDiveMapSiteZoomLevelEdit).findViewById(R.id.editUpDownUpButton).performClick();
		// Text typed straight into the up/down fields, without the buttons, must still be saved on
		// OK.
		upDownText(p, R.id.preferencesTotalDivesOffsetEdit).setText("250");
		upDownText(p, R.id.preferencesdiveBottomTimeOffsetEdit).setText("600");
		// OK must finish with RESULT_OK and commit every control; each read below uses a default
		// that differs from the expected value, so a key that was never written fails its assert.
		p.findViewById(R.id.preferencesOkButton).performClick();

		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		SharedPreferences prefs = prefs();
		assertEquals(1, prefs.getInt(Preferences.PREF_UNIT_SYSTEM, 0));
		assertEquals(4, prefs.getInt(Preferences.PREF_DIVES_LIST_SORTING, 0));
		assertEquals(11, prefs.getInt(Preferences.PREF_BACKGROUND_IMAGE_INDEX, 0));
		assertFalse(prefs.getBoolean(Preferences.PREF_SHOW_SORT_HEADERS, true));
		assertTrue(prefs.getBoolean(Preferences.PREF_SHOW_DIVELIST_TAGS, false));
		assertTrue(prefs.getBoolean(Preferences.PREF_ENABLE_SATELLITE_VIEW, false));
		assertEquals(13, prefs.getInt(Preferences.PREF_DIVE_SITE_MAP_ZOOM_LEVEL, 0));
		assertEquals(250, prefs.getInt(Preferences.PREF_TOTAL_DIVES_OFFSET, 0));
		assertEquals(600, prefs.getInt(Preferences.PREF_TOTAL_DIVE_TIME_MIN_OFFSET, 0));

		// A second instance must read the file back into its controls, which shows the values
		// round-trip and are not only written.
		Preferences again = open();
		assertEquals(4, spinner(again, R.id.preferencesDivesSortingSpinner).getSelectedItemPosition());
		assertEquals(11, spinner(again, R.id.backgroundImageSpinner).getSelectedItemPosition());
		assertFalse(((CheckBox) again.findViewById(R.id.preferencesShowListHeadersCheckBox)).isChecked());
		assertEquals("250", upDownText(again, R.id.preferencesTotalDivesOffsetEdit).getText().toString());
		// The blue gradient (index 11) is the root background of this and the other screens.
		assertBlueGradient(again.findViewById(R.id.preferencesRootLayout));
		assertBlueGradient(Robolectric.buildActivity(MarkersList.class).setup().get().getListView());
		assertBlueGradient(Robolectric.buildActivity(Home.class).setup().get().findViewById(R.id.homeRootLayout));
	}

	/**
	 * Reads the second colour of the root's gradient; a ClassCastException here means the
	 * background is not a GradientDrawable at all.
	 */
	private static void assertBlueGradient(View root) {
		GradientDrawable background = (GradientDrawable) root.getBackground();
		assertEquals(0xff004692, background.getColors()[1]);
	}

	@Test
	public void cancelLeavesTheStoredValues() {
		// The keys are stored before opening, so the screen must start from them, with the units
		// spinner on position 1.
		prefs().edit().putInt(Preferences.PREF_UNIT_SYSTEM, 1).putInt(Preferences.PREF_BACKGROUND_IMAGE_INDEX, 3).commit();
		Preferences p = open();
		assertEquals(1, spinner(p, R.id.preferencesUnitsSpinner).getSelectedItemPosition());
		spinner(p, R.id.preferencesUnitsSpinner).setSelection(0);
		spinner(p, R.id.backgroundImageSpinner).setSelection(12);
		// Cancel must finish with RESULT_CANCELED and leave both keys as stored, even though the
		// spinners were moved to 0 and 12.
		p.findViewById(R.id.preferencesCancelButton).performClick();

		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertEquals(1, prefs().getInt(Preferences.PREF_UNIT_SYSTEM, 0));
		assertEquals(3, prefs().getInt(Preferences.PREF_BACKGROUND_IMAGE_INDEX, 0));
	}

	@Test
	public void deviceIdLineShowsWhatCheckDeviceIdFinds() {
		// The phone reports no id at first.
		assertEquals("No Device ID found!", ((TextView) open().findViewById(R.id.preferencesDeviceIdText)).getText().toString());

		// Once READ_PHONE_STATE is granted and the telephony shadow reports an id, a newly opened
		// screen shows it after "Device ID: ".
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
		assertEquals("Device ID: 490154203237518", ((TextView) open().findViewById(R.id.preferencesDeviceIdText)).getText().toString());
		// The id is not among the (empty) imeis, so it unlocks nothing.
		assertFalse(Preferences.getAlwaysEnableProMode());
		assertFalse(Preferences.isProModeEnabled(app));
	}

	@Test
	public void imperialUnitsShowFeetInEditorAndListWhileProviderKeepsMetres() {
		// One 30 m dive is stored; the provider keeps depths in metres under MAX_DEPTH_M.
		Dive blueHole = new Dive(app);
		blueHole.setSite("Blue Hole");
		blueHole.setMaxDepth(30);
		Uri dive = app.getContentResolver().insert(DiveLog.Dives.CONTENT_URI, blueHole.createContentValues());

		Preferences p = open();
		spinner(p, R.id.preferencesUnitsSpinner).setSelection(UnitConverter.IMPERIAL_UNITS);
		spinner(p, R.id.preferencesDivesSortingSpinner).setSelection(4);
		// Back is expected to save like OK, because the screens opened afterwards already show
		// feet.
		p.onBackPressed();

		Activity editor = Robolectric.buildActivity(DiveEditor.class, new Intent(Intent.ACTION_VIEW, dive)).setup().get();
		// 30 m is 30 / 0.3048 ≈ 98.43 ft, shown rounded as "98 ft".
		assertEquals("98 ft", upDownText(editor, R.id.diveMaxDepthEdit).getText().toString());

		Activity list = Robolectric.buildActivity(DivesList.class).setup().get();
		// The focus callback is called by hand before the adapter is read, as a shown window would
		// receive it.
		list.onWindowFocusChanged(true);
		// getView(0, null, null) builds the first row without a recycled view, so its text comes
		// straight from the adapter's binding.
		View row = ((android.widget.ListView) list.findViewById(android.R.id.list)).getAdapter().getView(0, null, null);
		// With sorting index 4 chosen above, the row's sort-value text is expected to end with the
		// depth in feet.
		assertTrue(((TextView) row.findViewById(R.id.diveListItemSortValueText)).getText().toString().endsWith("98 ft"));

		// The stored value stays 30.0 m: the unit system changes only what is shown, not what the
		// provider keeps.
		Cursor c = app.getContentResolver().query(dive, new String[] { DiveLog.Dives.MAX_DEPTH_M }, null, null, null);
		c.moveToFirst();
		assertEquals(30.0, c.getDouble(0), 0);
		c.close();
	}

	@Test
	public void imperialValuesConvertWithExactFactors() {
		// 100 ft × 0.3048 = 30.48 m exactly, so a delta of 0 is enough.
		assertEquals(30.48, UnitConverter.toMetrics(UnitConverter.IMPERIAL_UNITS, UnitConverter.LENGTH, 100, 5), 0);
		// −40 °F is −40 °C: (−40 − 32) × 5/9 = −40, the one value where both scales meet.
		assertEquals(-40, UnitConverter.toMetrics(UnitConverter.IMPERIAL_UNITS, UnitConverter.TEMPERATURE, -40, 5), 0);
		// 25 °C × 9/5 + 32 = 77 °F.
		assertEquals(77, UnitConverter.fromMetrics(UnitConverter.IMPERIAL_UNITS, UnitConverter.TEMPERATURE, 25, 5), 0);
		// An unknown unit-system number, 2, yields NaN instead of a value.
		assertTrue(Double.isNaN(UnitConverter.fromMetrics(2, UnitConverter.LENGTH, 30, 1)));
	}
}
