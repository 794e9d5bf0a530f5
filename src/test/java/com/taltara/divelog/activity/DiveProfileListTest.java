/*
 * Tests the dive-profile list screen, its step editor and the DiveProfile string rules under
 * Robolectric. A profile travels as a string of "time@depth" steps joined by "-" in the
 * "PROFILE_DATA" extra. The list is started with ACTION_EDIT and that extra. Each step edit is a
 * round trip: the editor is built from the intent the list just started, save or cancel is
 * clicked, and the editor's result is handed back to the list. The list's save button then returns
 * the rebuilt string, which the tests compare with the expected profile.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.model.DiveProfile;
import com.taltara.divelog.view.EditUpDownView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DiveProfileListTest {
    /**
     * Context menu ids as the list activity handles them in onContextItemSelected; a test reaches
     * the wrong action if these drift from the activity's values.
     */
    private static final int MENU_ITEM_EDIT = 3;
    private static final int MENU_ITEM_INSERT_BEFORE = 2;
    private static final int MENU_ITEM_DELETE = 4;

    /**
     * setup() drives the list through create, start and resume, so its rows are already filled
     * from the profile string.
     */
    private DiveProfileList start(String profile) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DiveProfileList.class);
        i.setAction(Intent.ACTION_EDIT).putExtra("PROFILE_DATA", profile);
        return Robolectric.buildActivity(DiveProfileList.class, i).setup().get();
    }

    private String rowText(DiveProfileList a, int position) {
        View v = a.getListAdapter().getView(position, null, a.getListView());
        return ((TextView) v.findViewById(R.id.diveProfileListItemText1)).getText().toString();
    }

    /**
     * Position and row id are both the row index, so the handler finds the step whichever of the
     * two it reads.
     */
    private MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** Runs the step editor the list started, with the given values, and hands back its result. */
    private void editStep(DiveProfileList a, double time, double depth) {
        // getNextStartedActivity consumes the intent, so each call must follow exactly one editor
        // start by the list, or it picks up the wrong request or none.
        Intent request = shadowOf(a).getNextStartedActivity();
        DiveProfileEditor e = Robolectric.buildActivity(DiveProfileEditor.class, request).setup().get();
        ((EditUpDownView) e.findViewById(R.id.diveProfileEditorTimeEdit)).setValue(time);
        ((EditUpDownView) e.findViewById(R.id.diveProfileEditorDepthEdit)).setValue(depth);
        e.findViewById(R.id.diveProfileEditorSaveButton).performClick();
        // receiveResult passes the original request with the editor's code and data to the list's
        // onActivityResult, as the platform would after the editor finishes.
        shadowOf(a).receiveResult(request, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    }

    private void cancelStep(DiveProfileList a) {
        Intent request = shadowOf(a).getNextStartedActivity();
        DiveProfileEditor e = Robolectric.buildActivity(DiveProfileEditor.class, request).setup().get();
        e.findViewById(R.id.diveProfileEditorCancelButton).performClick();
        shadowOf(a).receiveResult(request, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    }

    /**
     * The list's save is expected to answer RESULT_OK; only then is the profile string read back.
     */
    private String result(DiveProfileList a) {
        a.findViewById(R.id.diveProfileListSaveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("PROFILE_DATA");
    }

    @Test
    public void stepsAreListedAddedInsertedEditedAndRemoved() {
        // Trace: start [20@18, 10@12]; new appends 3@5; insert before row 0 adds 2@30 at the
        // front; editing row 1 turns 20@18 into 25@20; deleting row 2 drops 10@12, leaving 2@30,
        // 25@20, 3@5.
        DiveProfileList a = start("20.0@18.0-10.0@12.0");
        assertEquals(2, a.getListAdapter().getCount());
        // Minutes are shown without decimals while depth keeps one decimal.
        assertEquals("20 min at 18.0 m", rowText(a, 0));

        a.findViewById(R.id.diveProfileListNewItemButton).performClick();
        editStep(a, 3, 5);
        a.onContextItemSelected(contextItem(MENU_ITEM_INSERT_BEFORE, 0));
        editStep(a, 2, 30);
        a.onContextItemSelected(contextItem(MENU_ITEM_EDIT, 1));
        editStep(a, 25, 20);
        a.onContextItemSelected(contextItem(MENU_ITEM_DELETE, 2));

        assertEquals("2.0@30.0-25.0@20.0-3.0@5.0", result(a));
        assertEquals("3 min at 5.0 m", rowText(a, 2));
    }

    @Test
    public void cancelledStepAndCancelledListReturnNothing() {
        DiveProfileList a = start("20.0@18.0");
        a.findViewById(R.id.diveProfileListNewItemButton).performClick();
        cancelStep(a);
        // A cancelled new step leaves the single original step.
        assertEquals(1, a.getListAdapter().getCount());
        // a cancelled insert-before leaves no blank step behind
        a.onContextItemSelected(contextItem(MENU_ITEM_INSERT_BEFORE, 0));
        cancelStep(a);
        assertEquals("20.0@18.0", result(a));
        // A new list is opened, as the first one has already set its result through save.
        a = start("20.0@18.0");

        a.findViewById(R.id.diveProfileListCancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Cancel gives RESULT_CANCELED and finishes the list.
        assertTrue(a.isFinishing());
    }

    @Test
    public void stepEditorShowsFeetAndReturnsMetres() {
        // Unit system 1 is stored before the editor is built, so the editor reads it during setup
        // and shows feet.
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFERENCE", 0)
                .edit().putInt("PREF_UNIT_SYSTEM", 1).commit();
        // The editor is built directly from metric extras, with no list involved.
        Intent i = new Intent(Intent.ACTION_VIEW)
                .putExtra(DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_TIME_METRIC, 5.0)
                .putExtra(DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_DEPTH_METRIC, 10.0);
        DiveProfileEditor e = Robolectric.buildActivity(DiveProfileEditor.class, i).setup().get();
        EditUpDownView depth = (EditUpDownView) e.findViewById(R.id.diveProfileEditorDepthEdit);
        // 10 m is 32.8 ft, shown rounded to whole feet as "33 ft".
        assertEquals("33 ft", ((TextView) depth.findViewById(R.id.editUpDownValueEditText)).getText().toString());
        // read mode: no step buttons until the edit button is pressed
        assertFalse(depth.findViewById(R.id.editUpDownUpButton).isShown());
        // The same button first switches from read mode to edit mode and then, on the second
        // click, saves.
        View right = e.findViewById(R.id.diveProfileEditorSaveButton);
        right.performClick();
        assertTrue(depth.findViewById(R.id.editUpDownUpButton).isShown());
        right.performClick();
        ShadowActivity se = shadowOf(e);
        assertEquals(Activity.RESULT_OK, se.getResultCode());
        // the shown whole feet go back: 33 ft = 10.0584 m
        assertEquals(10.0584, se.getResultIntent().getDoubleExtra(
                DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_DEPTH_METRIC, 0), 1e-6);
    }

    @Test
    public void profileStringRules() {
        DiveProfile p = new DiveProfile();
        // a record without exactly one "@" is skipped
        assertTrue(p.assignFromString(0, "10@18-bad-5@3"));
        assertEquals(2, p.size());
        assertEquals(18, p.getMaxDepth(), 1e-9);
        // Average depth is weighted by time: (10*18 + 5*3) / 15 = 195 / 15 = 13.0 m.
        assertEquals((10 * 18 + 5 * 3) / 15.0, p.getAverageDepth(), 1e-9);
        assertEquals(15, p.getTotalDiveTime());
        assertEquals("10.0@18.0-5.0@3.0", p.assignToString());
        // built from the dive's values: bottom time at max depth less the stops, then the stops
        p.assignFromValues(40, 18, 3, 0, 5);
        assertEquals("37.0@18.0-3.0@5.0", p.assignToString());
        assertEquals(40, p.getTotalDiveTime());
        assertEquals(18, p.getMaxDepth(), 1e-9);
        // an unparsable number stops the parse and reports it
        assertFalse(p.assignFromString(0, "10@18-x@3"));
        // Only the step read before "x@3" remains, and the two earlier steps are gone, so a parse
        // replaces the old contents.
        assertEquals(1, p.size());
    }
}
