/*
 * Tests the marker list opened from Preferences and how marker changes reach the dive screens.
 * Markers are stored in preferences and read back through Markers.readFromPreferences. names()
 * joins the adapter's marker names with commas so the whole order is checked in one string, tap()
 * clicks a row by position, and ok() confirms a dialog and idles the main looper so the change is
 * applied. The list shows "Not on map" first and the rest sorted by name, while each marker keeps
 * its numeric id. A dive refers to its marker by that id, so a rename follows the dive. The tests
 * leave with onBackPressed before reading the stored markers.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.taltara.divelog.R;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.model.Marker;
import com.taltara.divelog.model.Markers;
import com.taltara.divelog.provider.DiveLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarkersListTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private static String names(MarkersList list) {
		ListAdapter adapter = list.getListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A comma goes after every name except the last.
			sb.append(((Marker) adapter.getItem(i)).getName()).append(i + 1 < adapter.getCount() ? "," : "");
		}
		return sb.toString();
	}

	private static void tap(MarkersList list, int position) {
		// A null view is passed; the click reaches the list's item listener with the row's adapter
		// id.
		list.getListView().performItemClick(null, position, list.getListAdapter().getItemId(position));
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void renamedAndRecolouredMarkerIsStoredAndShownByTheDiveScreens() {
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		preferences.findViewById(R.id.preferencesDiveMarkersButton).performClick();
		Intent intent = shadowOf(preferences).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		MarkersList list = Robolectric.buildActivity(MarkersList.class, intent).setup().get();
		assertEquals("Not on map,Boat dive,Cave,Lake,Open water,Reef,Snorkelling,Wall,Wreck", names(list));
		// Position 5 is "Reef" in the default order.
		View row = list.getListAdapter().getView(5, null, list.getListView());
		assertEquals(0xFF1A5D94, ((ColorDrawable) row.findViewById(R.id.colorText).getBackground()).getColor());

		tap(list, 5);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.markerNameEditText);
		assertEquals("Reef", name.getText().toString());
		name.setText("Zebra reef");
		Spinner colors = (Spinner) dialog.findViewById(R.id.markerColorSpinner);
		// This marker's colour spinner starts at 0. Choosing position 10 later shows up as the
		// ic_pin_softgreen_diver drawable on the stored marker.
		assertEquals(0, colors.getSelectedItemPosition());
		colors.setSelection(10);
		ok(dialog);
		// Renamed to "Zebra reef", the marker moves to the end of the sorted list.
		assertEquals("Not on map,Boat dive,Cave,Lake,Open water,Snorkelling,Wall,Wreck,Zebra reef", names(list));
		list.onBackPressed();

		// Stored under its old id 0, which dives keep.
		Marker marker = Markers.readFromPreferences(app).findById(0);
		assertEquals("Zebra reef", marker.getName());
		assertEquals(R.drawable.ic_pin_softgreen_diver, marker.getDrawableId());
		// A fresh list from the same intent reads the preferences again. The renamed marker is now
		// at position 8, and its row colour must equal the stored marker's.
		MarkersList reopened = Robolectric.buildActivity(MarkersList.class, intent).setup().get();
		assertEquals("Not on map,Boat dive,Cave,Lake,Open water,Snorkelling,Wall,Wreck,Zebra reef", names(reopened));
		row = reopened.getListAdapter().getView(8, null, reopened.getListView());
		assertEquals(marker.getColor(), ((ColorDrawable) row.findViewById(R.id.colorText).getBackground()).getColor());

		Dive houseReef = new Dive(app);
		houseReef.setSite("House reef");
		// Marker id 0 is the renamed reef marker, so both the editor and the dive list must show
		// its new name and colour.
		houseReef.setMarker(0);
		Uri dive = app.getContentResolver().insert(DiveLog.Dives.CONTENT_URI, houseReef.createContentValues());
		DiveEditor editor = Robolectric.buildActivity(DiveEditor.class, new Intent(Intent.ACTION_VIEW, dive)).setup().get();
		Spinner markers = (Spinner) editor.findViewById(R.id.diveMarkerColorEdit).findViewById(R.id.editSelectionSpinner);
		assertEquals("Zebra reef", ((Marker) markers.getSelectedItem()).getName());

		// Turned on so that the dive list rows carry the marker colour checked below.
		app.getSharedPreferences(Preferences.USER_PREFERENCE, Context.MODE_PRIVATE).edit()
				.putBoolean(Preferences.PREF_SHOW_DIVELIST_TAGS, true).commit();
		DivesList dives = Robolectric.buildActivity(DivesList.class).setup().get();
		dives.onWindowFocusChanged(true);
		row = dives.getListAdapter().getView(0, null, dives.getListView());
		assertEquals(marker.getColor(), ((ColorDrawable) row.findViewById(R.id.diveListItemColorText).getBackground()).getColor());
	}

	@Test
	public void readOnlyMarkerRefusesEditing() {
		MarkersList list = Robolectric.buildActivity(MarkersList.class).setup().get();
		// Row 0 is "Not on map", which only shows a toast and opens no dialog.
		tap(list, 0);
		assertEquals(app.getString(R.string.marker_is_readonly), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void restoreDefaultsBringsBackTheOriginalNamesAfterConfirmation() {
		Markers stored = Markers.readFromPreferences(app);
		// After ids 0 and 2 are renamed, "Reef" and "Wreck" disappear from the list, showing that
		// those ids held those names. The new names are sorted into place.
		stored.findById(0).setName("Home reef");
		stored.findById(2).setName("Ship");
		stored.writeToPreferences();
		MarkersList list = Robolectric.buildActivity(MarkersList.class).setup().get();
		assertEquals("Not on map,Boat dive,Cave,Home reef,Lake,Open water,Ship,Snorkelling,Wall", names(list));

		// Menu.FIRST is the restore-defaults item; nothing changes until its confirmation is
		// accepted.
		shadowOf(list).clickMenuItem(Menu.FIRST);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.confirm_restore_default_markers_msg), shadowOf(confirm).getMessage().toString());
		ok(confirm);
		assertEquals("Not on map,Boat dive,Cave,Lake,Open water,Reef,Snorkelling,Wall,Wreck", names(list));
		list.onBackPressed();
		assertEquals("Reef", Markers.readFromPreferences(app).findById(0).getName());
	}

	@Test
	public void markersAreStoredWithTheirIdsWhenOneIsTakenOut() {
		Markers stored = Markers.readFromPreferences(app);
		// Removing id 3 leaves 8 markers. The rest keep their ids when read back, so "Not on map"
		// is still found at id 8.
		stored.remove(stored.findById(3));
		stored.writeToPreferences();
		Markers read = Markers.readFromPreferences(app);
		assertEquals(8, read.size());
		assertNull(read.findById(3));
		assertEquals("Not on map", read.findById(8).getName());
	}
}
