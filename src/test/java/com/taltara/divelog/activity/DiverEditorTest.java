/*
 * Tests the diver details screen, which keeps its values in the "DIVER_INFO" shared preferences.
 * Before each test a fake contacts provider is registered under the contacts authority, so contact
 * picks resolve to fixed rows. The screen opens in read mode, where its save button first switches
 * to edit mode and a second click saves. Picks are sent back as an ACTION_PICK result carrying a
 * contact URI. The tests then read the stored preferences or reopen the screen to check what is
 * shown.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.view.EditPersonView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DiverEditorTest {

    /** The contacts app's provider: contact 1 has a phone, contact 2 has none. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // An unknown id such as 9 yields an empty cursor, which is how the no-such-contact
            // case is produced.
            if (uri.getPath().startsWith("/contacts/")) {
                String id = uri.getLastPathSegment();
                if (id.equals("1")) c.addRow(new Object[] { 1, "Bob Reef" });
                if (id.equals("2")) c.addRow(new Object[] { 2, "Dr Gill" });
            } else if ("1".equals(args[0])) {
                c.addRow(new Object[] { "555 123" });
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Registering under ContactsContract.AUTHORITY makes the screen's resolver queries for
        // contacts reach the fake above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("DIVER_INFO", Context.MODE_PRIVATE);
    }

    /** Opens the diver screen as Home's diver button does. */
    static ActivityController<DiverEditor> open() {
        // ACTION_VIEW with setup() yields a resumed screen in read mode.
        return Robolectric.buildActivity(DiverEditor.class, new Intent(Intent.ACTION_VIEW)).setup();
    }

    /**
     * The select button of the given person view must start ACTION_PICK for a result. The reply is
     * RESULT_OK with the contact's URI under Contacts.CONTENT_URI, so the screen then queries the
     * fake provider.
     */
    private static void pick(DiverEditor a, int personViewId, int contactId) {
        a.findViewById(personViewId).findViewById(R.id.editSelectPersonButton).performClick();
        ShadowActivity s = shadowOf(a);
        Intent pick = s.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        s.receiveResult(pick, DiverEditor.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + contactId)));
    }

    private static String person(DiverEditor a, int id) {
        return ((EditPersonView) a.findViewById(id)).getName();
    }

    @Test
    public void editedProfileWithPickedContactIsShownAgain() {
        ActivityController<DiverEditor> c = open();
        DiverEditor a = c.get();
        EditText name = (EditText) a.findViewById(R.id.diverNameEditText);
        // Read mode leaves the name field unfocusable, so it cannot be typed into.
        assertFalse(name.isFocusable());
        a.findViewById(R.id.diverEditorSaveButton).performClick(); // edit
        assertTrue(name.isFocusable());
        name.setText("Ann Diver");
        a.findViewById(R.id.diverBirthdateEdit).findViewById(R.id.editSelectDateButton).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 is zero-based, so this is 9 March 1985, shown as "9 Mar 1985".
        d.updateDate(1985, 2, 9);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs tasks posted to the main looper so the chosen date reaches the date view before the
        // next step.
        ShadowLooper.idleMainLooper();
        pick(a, R.id.diverIceContactEdit, 1);
        // This view shows the name first, then the phone.
        assertEquals("Bob Reef - 555 123", person(a, R.id.diverIceContactEdit));
        a.findViewById(R.id.diverEditorSaveButton).performClick(); // save
        assertFalse(name.isFocusable());
        // The whole lifecycle ends here, so the second screen can only show what was stored.
        c.pause().stop().destroy();

        DiverEditor b = open().get();
        assertEquals("Ann Diver", ((EditText) b.findViewById(R.id.diverNameEditText)).getText().toString());
        assertEquals("9 Mar 1985", ((TextView) b.findViewById(R.id.diverBirthdateEdit)
                .findViewById(R.id.editDateEditText)).getText().toString());
        assertEquals("Bob Reef - 555 123", person(b, R.id.diverIceContactEdit));
    }

    @Test
    public void pickedContactFollowsTheViewsOrderAndIsStoredAtOnce() {
        DiverEditor a = open().get();
        a.findViewById(R.id.diverEditorSaveButton).performClick();
        pick(a, R.id.diverIceAmbulanceEdit, 1); // this view puts the phone first
        pick(a, R.id.diverIceDoctorEdit, 2); // no phone: the name alone
        pick(a, R.id.diverIceCoastGuardEdit, 9); // no such contact: unchanged
        // These values are read straight from preferences without a second save click, so each
        // pick is written when its result arrives.
        assertEquals("555 123 - Bob Reef", prefs.getString("DIVER_ICE_AMBULANCE", null));
        assertEquals("Dr Gill", prefs.getString("DIVER_ICE_DOCTOR", null));
        // The unknown contact leaves the view empty.
        assertEquals("", person(a, R.id.diverIceCoastGuardEdit));
    }

    @Test
    public void backSavesButLeavingWithoutANameDoesNot() {
        ActivityController<DiverEditor> c = open();
        DiverEditor a = c.get();
        a.findViewById(R.id.diverEditorSaveButton).performClick();
        ((EditText) a.findViewById(R.id.diverMedicineInUseEditText)).setText("Aspirin");
        a.findViewById(R.id.diverEditorCancelButton).performClick();
        // Cancel then pause: the medicine entry is not written.
        c.pause();
        assertFalse(prefs.contains("DIVER_MEDICINE_IN_USE"));

        a = open().get();
        a.findViewById(R.id.diverEditorSaveButton).performClick();
        ((EditText) a.findViewById(R.id.diverNameEditText)).setText("Ann");
        ((EditText) a.findViewById(R.id.diverAllergicToEditText)).setText("Penicillin");
        // Back with a name set finishes the screen and stores the edits, here the allergy.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals("Penicillin", prefs.getString("DIVER_ALLERGIC_TO", null));
    }
}
