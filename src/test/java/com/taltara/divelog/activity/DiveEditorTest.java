/*
 * Tests `DiveEditor` against the app's dive provider and a contacts provider defined in this file.
 * Each test opens the editor with an action and a URI, drives its fields, child screens and menus,
 * and then reads the row back with `SampleDives.read` or counts rows. Child screens are built from
 * the intents the editor started, and their results are handed back by hand through
 * `receiveResult`. The row counts show that an insert intent creates a row at once, and that the
 * row is removed again when the site is left empty.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.SampleDives;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.provider.DiveLog;
import com.taltara.divelog.view.EditSelectionView;
import com.taltara.divelog.view.EditUpDownView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DiveEditorTest {
    private ContentResolver cr;

    /** The device's contacts: one person with a phone number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // Values fill the projection's columns by position, so this row is only read correctly
            // when the editor asks for the id first and the name second.
            if (uri.getPath().startsWith("/contacts/7")) c.addRow(new Object[] {"7", "Jacques Mayol"});
            else if (uri.getPath().startsWith("/data/phones") && "7".equals(args[0])) c.addRow(new Object[] {"555"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Registered before every test, so that the editor's contact lookups reach this provider.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
    }

    private static void idle() {
        // Runs everything queued on the main looper, so work that a view posts after a selection
        // change has finished before the next step or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count() {
        // Counts every row of the dive table and closes the cursor.
        Cursor c = cr.query(DiveLog.Dives.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Stores a minimal dive straight through the provider, without going through the editor. The
     * scuba type and gas options let a test seed an air mix (0, 21, 79) or a nitrox mix (1, 36,
     * 64).
     */
    private Uri addDive(String site, int scubaType, int oxygen, int nitrogen) {
        Dive d = new Dive(RuntimeEnvironment.getApplication());
        d.setSite(site);
        d.setCountry("Egypt");
        d.setScubaTypeOption(scubaType);
        d.setOxygenPercOption(oxygen);
        d.setNitrogenPercOption(nitrogen);
        return cr.insert(DiveLog.Dives.CONTENT_URI, d.createContentValues());
    }

    private static void type(Activity a, int id, String text) {
        // Searches from the content frame, so the id must be inside the activity's own layout.
        type(a.findViewById(android.R.id.content), id, text);
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int viewId, int buttonId) {
        a.findViewById(viewId).findViewById(buttonId).performClick();
    }

    /** Finishes the child screen and hands its result to the editor, as the system does. */
    private static void returnResult(ShadowActivity parent, Intent request, Activity child) {
        // Delivers the child's result code and intent to the parent's `onActivityResult` with the
        // original request. Unlike the helper in `CertificationsListTest`, it neither checks that
        // the child has finished nor idles the looper.
        ShadowActivity sc = shadowOf(child);
        parent.receiveResult(request, sc.getResultCode(), sc.getResultIntent());
    }

    private ActivityController<DiveEditor> open(String action, Uri uri) {
        return Robolectric.buildActivity(DiveEditor.class, new Intent(action, uri)).setup();
    }

    @Test
    public void newDiveIsFilledAndStored() {
        ActivityController<DiveEditor> c = open(Intent.ACTION_INSERT, DiveLog.Dives.CONTENT_URI);
        DiveEditor a = c.get();
        ShadowActivity sa = shadowOf(a);
        // On an insert the editor has already created the row and put its URI string as the action
        // of its result intent. The count of 1 shows the row exists before anything is typed.
        Uri uri = Uri.parse(sa.getResultIntent().getAction());
        assertEquals(1, count());

        type(a, R.id.diveSiteAutoComplete, "Blue Hole");
        type(a, R.id.diveCountryAutoComplete, "Egypt");
        click(a, R.id.diveDateEdit, R.id.editSelectDateButton);
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 5 is passed as the picker gives it, and the stored dive later reads back 5.
        dd.updateDate(2023, 5, 14);
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(a, R.id.diveTimeEdit, R.id.editSelectTimeButton);
        TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
        td.updateTime(16, 45);
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(a.findViewById(R.id.diveCoordinatesEdit), R.id.editCoordinatesLatEditText, "27.5");
        ((EditSelectionView) a.findViewById(R.id.diveScubaTypeEdit)).setSelection(1);
        // Idling after choosing scuba type 1 lets the presets view update before preset 1 is
        // chosen. That preset leads to 32% oxygen and 68% nitrogen (100 − 32) in the stored dive.
        idle();
        ((EditSelectionView) a.findViewById(R.id.diveMixturePresetsEdit)).setSelection(1); // EAN32
        idle();
        type(a.findViewById(R.id.divePressureStartEdit), R.id.editUpDownValueEditText, "210");
        // The surface time "1:30 h" is stored as 90 minutes (1 × 60 + 30).
        type(a.findViewById(R.id.diveSurfaceTimeEdit), R.id.editUpDownValueEditText, "1:30 h");

        // buddy from the contacts
        click(a, R.id.diveBuddyEdit, R.id.editSelectPersonButton);
        Intent pick = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning contact 7 makes the editor query this file's provider, which supplies the
        // buddy name read back later.
        sa.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

        // details
        click(a, R.id.diveDetailsEdit, R.id.editDiveDetailsSelectButton);
        Intent details = sa.getNextStartedActivity();
        DiveDetailsEditor de = Robolectric.buildActivity(DiveDetailsEditor.class, details).setup().get();
        type(de, R.id.diveDetailsEditorEditText, "Napoleon wrasse");
        de.findViewById(R.id.diveDetailsEditorSaveButton).performClick();
        returnResult(sa, details, de);

        // profile of three steps
        click(a, R.id.diveProfileEdit, R.id.editDiveProfileSelectButton);
        Intent profile = sa.getNextStartedActivity();
        DiveProfileList pl = Robolectric.buildActivity(DiveProfileList.class, profile).setup().get();
        // A new profile starts with two default steps. The context item with id 4 removes the step
        // at position 0, so two calls empty the list.
        assertEquals(2, pl.getListAdapter().getCount()); // the default bottom step and stop
        for (int i = 0; i < 2; i++) {
            pl.onContextItemSelected(new RoboMenuItem(4) { // remove a default step
                @Override public ContextMenuInfo getMenuInfo() {
                    return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
                }
            });
        }
        // Each pair is {time, depth}. The three steps give a profile size of 3 and a maximum depth
        // of 18, taken from the first step.
        for (double[] step : new double[][] {{20, 18}, {10, 12}, {3, 5}}) {
            pl.findViewById(R.id.diveProfileListNewItemButton).performClick();
            Intent stepIntent = shadowOf(pl).getNextStartedActivity();
            DiveProfileEditor pe = Robolectric.buildActivity(DiveProfileEditor.class, stepIntent).setup().get();
            ((EditUpDownView) pe.findViewById(R.id.diveProfileEditorTimeEdit)).setValue(step[0]);
            ((EditUpDownView) pe.findViewById(R.id.diveProfileEditorDepthEdit)).setValue(step[1]);
            pe.findViewById(R.id.diveProfileEditorSaveButton).performClick();
            returnResult(shadowOf(pl), stepIntent, pe);
        }
        pl.findViewById(R.id.diveProfileListSaveButton).performClick();
        returnResult(sa, profile, pl);

        a.onBackPressed();
        // The dive is read only after back and the rest of the lifecycle have run, so every change
        // made in this test has been written by then.
        c.pause().stop().destroy();

        Dive d = SampleDives.read(RuntimeEnvironment.getApplication(), uri);
        assertEquals("Blue Hole", d.getSite());
        assertEquals("Egypt", d.getCountry());
        assertEquals(2023, d.getDateYear());
        assertEquals(5, d.getDateMonth());
        assertEquals(14, d.getDateDayOfMonth());
        assertEquals(16, d.getTimeHour());
        assertEquals(45, d.getTimeMinutes());
        assertEquals(27.5, d.getLat(), 1e-9);
        assertEquals(1, d.getScubaTypeOption());
        assertEquals(32, d.getOxygenPercOption());
        assertEquals(68, d.getNitrogenPercOption());
        assertEquals(210, d.getPressureStart(), 1e-9);
        assertEquals(90, d.getSurfaceInterval());
        assertEquals("Jacques Mayol", d.getBuddyName());
        assertEquals("Napoleon wrasse", d.getDetails());
        assertEquals(3, d.getDiveProfileOption().size());
        assertEquals(18, d.getDiveProfileOption().getMaxDepth(), 1e-9);
    }

    @Test
    public void newDiveLeftWithEmptySiteLeavesNoRow() {
        ActivityController<DiveEditor> c = open(Intent.ACTION_INSERT, DiveLog.Dives.CONTENT_URI);
        // Opening with `ACTION_INSERT` has already added a row. Clearing the site, pressing back
        // and pausing remove it again, taking the count to 0.
        assertEquals(1, count());
        type(c.get(), R.id.diveSiteAutoComplete, "");
        c.get().onBackPressed();
        c.pause();
        assertEquals(0, count());
    }

    @Test
    public void sixthDiveWithoutKeyAppGetsTheBuyDialog() {
        // With `MAX_DIVES_LIGHT` dives already stored and no key app installed, opening a new dive
        // shows the buy dialog instead. The count stays at `MAX_DIVES_LIGHT`, so no row is added,
        // and the negative button finishes the editor.
        for (int i = 0; i < DiveEditor.MAX_DIVES_LIGHT; i++) addDive("Site " + i, 0, 21, 79);
        DiveEditor a = open(Intent.ACTION_INSERT, DiveLog.Dives.CONTENT_URI).get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getText(R.string.lt_dlg_about_text_buy_app),
                ((TextView) shadowOf(d).getView().findViewById(R.id.aboutText)).getText());
        assertEquals(DiveEditor.MAX_DIVES_LIGHT, count());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void viewEditSaveAndDiscard() {
        Uri uri = addDive("Blue Hole", 0, 21, 79);
        ActivityController<DiveEditor> c = open(Intent.ACTION_VIEW, uri);
        DiveEditor a = c.get();
        TextView site = (TextView) a.findViewById(R.id.diveSiteAutoComplete);
        assertEquals("Blue Hole", site.getText().toString());
        // In view mode the site field is not focusable. The save button switches the editor to
        // edit mode, and pressing it again saves the row at once.
        assertTrue(!site.isFocusable());

        a.findViewById(R.id.diveEditorSaveButton).performClick(); // edit
        assertTrue(site.isFocusable());
        site.setText("Canyon");
        a.findViewById(R.id.diveEditorSaveButton).performClick(); // save
        assertEquals("Canyon", SampleDives.read(RuntimeEnvironment.getApplication(), uri).getSite());

        a.findViewById(R.id.diveEditorSaveButton).performClick(); // edit again
        site.setText("Discarded");
        // The pause writes "Discarded" to the row. Cancel must then restore "Canyon", the last
        // saved value, which the read after destroy confirms.
        c.pause().resume(); // the screen went off, which writes the edit
        a.findViewById(R.id.diveEditorCancelButton).performClick(); // discard
        c.pause().stop().destroy();
        assertEquals("Canyon", SampleDives.read(RuntimeEnvironment.getApplication(), uri).getSite());
    }

    @Test
    public void profileOfADiveInReadModeOffersNoChanges() {
        // The dive opens read-only, so the profile list it starts hides the add button and
        // disables the add-step menu item.
        DiveEditor a = open(Intent.ACTION_VIEW, addDive("Blue Hole", 0, 21, 79)).get();
        click(a, R.id.diveProfileEdit, R.id.editDiveProfileSelectButton);
        DiveProfileList list = Robolectric.buildActivity(DiveProfileList.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, list.findViewById(R.id.diveProfileListNewItemButton).getVisibility());
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(0).isEnabled()); // add a step
    }

    @Test
    public void menuSaveStoresTheDiveBeforeLeaving() {
        Uri uri = addDive("Blue Hole", 0, 21, 79);
        ActivityController<DiveEditor> c = open(Intent.ACTION_VIEW, uri);
        ShadowActivity sa = shadowOf(c.get());
        // The menu ids used here are 1 for edit, 2 for save and 3 for delete. After a menu save,
        // leaving by pause and stop keeps "Canyon".
        sa.clickMenuItem(1); // Edit
        type(c.get(), R.id.diveSiteAutoComplete, "Canyon");
        sa.clickMenuItem(2); // Save
        c.pause().stop(); // left by Home
        assertEquals("Canyon", SampleDives.read(RuntimeEnvironment.getApplication(), uri).getSite());
    }

    @Test
    public void editingNitroxDiveKeepsItsGas() {
        Uri uri = addDive("Blue Hole", 1, 36, 64);
        ActivityController<DiveEditor> c = open(Intent.ACTION_VIEW, uri);
        // Entering edit mode on a 36/64 nitrox dive shows the mixture presets. Saving right after
        // must keep the stored mix rather than a preset's values.
        c.get().findViewById(R.id.diveEditorSaveButton).performClick(); // edit: presets show
        idle();
        c.get().findViewById(R.id.diveEditorSaveButton).performClick(); // save
        Dive d = SampleDives.read(RuntimeEnvironment.getApplication(), uri);
        assertEquals(36, d.getOxygenPercOption());
        assertEquals(64, d.getNitrogenPercOption());
    }

    @Test
    public void contactPickWithUnknownOrCancelledContactChangesNothing() {
        Uri uri = addDive("Blue Hole", 0, 21, 79);
        DiveEditor a = open(Intent.ACTION_EDIT, uri).get();
        ShadowActivity sa = shadowOf(a);
        click(a, R.id.diveGuideEdit, R.id.editSelectPersonButton);
        Intent pick = sa.getNextStartedActivity();
        // Contact 9 is unknown to the provider, so the lookup returns nothing. The same pick
        // intent is then answered with a cancel, and after both answers the guide is empty on
        // screen and in the row.
        sa.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "9")));
        sa.receiveResult(pick, Activity.RESULT_CANCELED, null);
        EditText guide = (EditText) a.findViewById(R.id.diveGuideEdit).findViewById(R.id.editPersonAutoComplete);
        assertEquals("", guide.getText().toString());
        assertEquals("", SampleDives.read(RuntimeEnvironment.getApplication(), uri).getGuideName());
    }

    @Test
    public void editorMenuDeleteRemovesTheDive() {
        Uri uri = addDive("Blue Hole", 0, 21, 79);
        ActivityController<DiveEditor> c = open(Intent.ACTION_EDIT, uri);
        // Delete from the menu, followed by a pause, removes the row, so `read` returns null.
        shadowOf(c.get()).clickMenuItem(3); // Delete
        c.pause();
        assertNull(SampleDives.read(RuntimeEnvironment.getApplication(), uri));
    }
}
