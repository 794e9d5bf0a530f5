/*
 * Checks the Home activity's first screen, its menu actions and the version dialog, all through
 * Robolectric controllers and shadow dialogs. Menu actions are driven by calling
 * onOptionsItemSelected with RoboMenuItem ids offset from Menu.FIRST. The tests therefore rely on
 * those ids: +1 opens Preferences and +2 the about dialog. Dialog tests read the latest
 * AlertDialog and idle the main looper after button clicks, so that posted work such as toasts
 * runs.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.taltara.divelog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void startShowsTheHomeButtonsAndTheVersionDialogOnlyOnce() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.homeDivesListButton).getVisibility());
		// Without the key app installed, the statistics button is hidden.
		assertEquals(View.GONE, home.findViewById(R.id.homeDivesStatisticsButton).getVisibility());
		AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(version);
		assertTrue(version.isShowing());
		assertEquals(home.getString(R.string.lt_dlg_version_text),
				((TextView) version.findViewById(android.R.id.text1)).getText().toString());

		// Clearing the dialog record lets the null check below tell whether the second launch
		// showed any dialog. The once-per-versionCode state survives between the two launches in
		// this test.
		ShadowDialog.reset();
		Robolectric.buildActivity(Home.class).setup();
		assertNull("same versionCode: no second version dialog", ShadowDialog.getLatestDialog());
	}

	@Test
	public void aboutShowsTextVersionAndBuyWhichToastsWithoutMarket() {
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		Home home = controller.get();
		// With checkActivities on, startActivity throws for an intent no activity resolves, so the
		// neutral button's market intent cannot launch and the not-available toast is shown
		// instead.
		shadowOf(home.getApplication()).checkActivities(true);
		home.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 2));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.lt_dlg_about_text),
				((TextView) about.findViewById(R.id.aboutText)).getText().toString());

		about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(home.getString(R.string.lt_dlg_about_market_not_available_msg), ShadowToast.getTextOfLatestToast());

		// The negative button leads to another dialog with a text1 view. The test checks only that
		// it is a new dialog, not the about dialog again.
		about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(forced == about);
		assertNotNull(forced.findViewById(android.R.id.text1));
	}

	@Test
	public void settingsMenuOpensPreferences() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
	}
}
