/*
 * Drives the certifications list and certification editor under Robolectric the way a user would,
 * by clicking buttons, answering dialogs and menus, and typing into fields. No real activity stack
 * runs, so the helpers link screens by hand in a fixed order. A click records a started intent,
 * `started` takes it, `start` builds the child screen from it, and `giveBack` feeds the finished
 * child's result to its parent. The tests check what is kept in two ways: through the "DIVER_INFO"
 * shared preferences after the list's result reaches the diver screen, and by reopening the diver
 * screen and reading the certifications it passes to the list.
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
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taltara.divelog.R;
import com.taltara.divelog.model.Certification;
import com.taltara.divelog.model.Certifications;
import com.taltara.divelog.view.EditImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CertificationsListTest {
    /**
     * A fresh folder for each test holds the generated PNG files, and JUnit deletes it afterwards,
     * so image files never carry over between tests.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Opens the preferences file the tests read after the diver screen has handled the list's
     * result; `prefs()` opens it in private mode.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DIVER_INFO", Context.MODE_PRIVATE);
    }

    @Before
    public void runImageLoadingAtOnce() {
        // Makes each AsyncTask run at once on the calling thread. A picked image is therefore
        // decoded and shown by the time `idleMainLooper` returns, and the flipper and bitmap-width
        // assertions see the loaded state rather than a pending load.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The intent that parent just started for a result. */
    static Intent started(Activity parent) {
        // Each call removes one entry from the shadow's queue of for-result starts, so call it
        // once per click. If nothing was started, the entry is null and reading `.intent` throws.
        return shadowOf(parent).getNextStartedActivityForResult().intent;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails fast when a click started a different screen than the test expects. An implicit
        // intent without a component throws a NullPointerException here. `setup()` runs create,
        // start and resume, so the returned screen already has its views.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands child's result back to parent, which started it with request. */
    static void giveBack(Activity parent, Intent request, Activity child) {
        // The child must already have called `finish()` from its save or cancel handler. Its
        // result code and intent are then delivered to the parent's `onActivityResult` with the
        // original request, and idling the main looper runs any work the parent posted in
        // response.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        // Looks the view up from the window's decor view, so the id is found anywhere in the
        // window, not only in the content frame.
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void pickDate(Activity a, int dateViewId, int year, int month, int day) {
        // The date view's own button opens the picker, which the test takes as the latest dialog
        // shown. The month is zero-based as in `DatePicker`: `add` passes 5, and row 1 later reads
        // "1 Jun 2010".
        a.findViewById(dateViewId).findViewById(R.id.editSelectDateButton).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks an image file for the image view as the gallery would hand it back. */
    static Uri pickImage(Activity a, int imageViewId, File file) throws Exception {
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        a.findViewById(imageViewId).findViewById(R.id.editImageSelectButton).performClick();
        Intent pick = started(a);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri uri = Uri.fromFile(file);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        // Child 1 of the flipper is the state the view shows once it has received the image, and
        // it is checked right after idling because the image loads synchronously.
        assertEquals(1, ((ViewFlipper) a.findViewById(imageViewId).findViewById(R.id.editImageFlipper)).getDisplayedChild());
        return uri;
    }

    /** Long-presses a row and picks an item (0 edit, 1 remove) of its context menu. */
    static void contextItem(ListActivity a, int position, int item) {
        ListView l = a.getListView();
        // `getChildAt` counts from the first visible row, which equals the adapter position only
        // while every row fits on screen, as it does with these short lists.
        l.getChildAt(position).performLongClick();
        ShadowLooper.idleMainLooper();
        // The context menu appears as an alert dialog with a list, and `clickOnItem` picks an
        // entry by index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    static void confirm() {
        // Presses the positive button of the latest alert dialog, such as the remove confirmation,
        // and then idles so that the list updates before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View row(ListActivity a, int position) {
        // Builds a new row view from the adapter instead of reading a laid-out child, so the text
        // reflects the adapter's current data even before the `ListView` lays itself out again.
        return a.getListAdapter().getView(position, null, a.getListView());
    }

    private Uri add(CertificationsList list, String level, int year, boolean image) throws Exception {
        list.findViewById(R.id.cardsListNewItemButton).performClick();
        Intent request = started(list);
        CertificationEditor e = start(CertificationEditor.class, request);
        // The editor starts with the level text "New certification"; this assertion catches the
        // editor opening an existing entry instead of a new one.
        assertEquals("New certification", text(e, R.id.certificationLevelEditText));
        type(e, R.id.certificationLevelEditText, level);
        type(e, R.id.certificationFederationEditText, "CMAS");
        pickDate(e, R.id.certificationDateEdit, year, 5, 1);
        // With `image` set, the front image is picked from a new temporary file and its URI is
        // returned for later comparison; otherwise the method returns null.
        Uri uri = image ? pickImage(e, R.id.certificationFrontImageEdit, dir.newFile()) : null;
        e.findViewById(R.id.certificationEditorSaveButton).performClick();
        giveBack(list, request, e);
        return uri;
    }

    @Test
    public void certificationsAddedEditedAndDeletedAreStoredForTheDiver() throws Exception {
        DiverEditor diver = DiverEditorTest.open().get();
        // The diver screen opens read-only, and its save button first switches it to edit mode.
        // The certifications list only allows changes in edit mode; compare
        // `listFromTheDiverScreenInReadModeOffersNoChanges`.
        diver.findViewById(R.id.diverEditorSaveButton).performClick(); // edit
        diver.findViewById(R.id.diverEditorCertificationsButton).performClick();
        Intent request = started(diver);
        CertificationsList list = start(CertificationsList.class, request);

        Uri front = add(list, "Open Water", 2010, true);
        add(list, "Advanced", 2012, false);
        // Rows are sorted by date with the newest first, so "Advanced" (2012) is at row 0,
        // although it was added second, and "Open Water" (2010) is at row 1.
        assertEquals("Advanced", text(row(list, 0), R.id.cardsListItemText1)); // newest first
        assertEquals("1 Jun 2010", text(row(list, 1), R.id.cardsListItemText2));

        // Context item 0 on row 1 opens the "Open Water" entry in the editor with `ACTION_EDIT`,
        // so the number can be typed without switching modes first.
        contextItem(list, 1, 0); // edit Open Water
        Intent edit = started(list);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        CertificationEditor e = start(CertificationEditor.class, edit);
        type(e, R.id.certificationNumberEditText, "OW-77");
        e.findViewById(R.id.certificationEditorSaveButton).performClick();
        giveBack(list, edit, e);

        // Context item 1 on row 0 asks to remove "Advanced", and only the confirmation removes it,
        // which takes the count from 2 to 1.
        contextItem(list, 0, 1); // remove Advanced
        assertEquals("Remove the certification Advanced?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals(1, list.getListAdapter().getCount());

        list.findViewById(R.id.cardsListSaveButton).performClick();
        // The count is read as soon as the list's result reaches the diver screen, without the
        // diver screen's own save button being pressed.
        giveBack(diver, request, list);
        assertEquals(1, prefs().getInt("DIVER_CERTIFICATIONS_COUNT", 0));

        diver = DiverEditorTest.open().get();
        diver.findViewById(R.id.diverEditorCertificationsButton).performClick();
        Certifications shown = new Certifications();
        // The reopened diver screen passes its stored certifications to the list as a Serializable
        // extra, and `initWith` loads them. This shows that the edited number and the image URI
        // survived the round trip through storage.
        shown.initWith(started(diver).getSerializableExtra("CERTIFICATIONS_DATA"));
        assertEquals(1, shown.size());
        assertEquals("Open Water", shown.get(0).getLevel());
        assertEquals("OW-77", shown.get(0).getCertificationNumber());
        assertEquals(front.toString(), shown.get(0).getFirstImageUrl());
    }

    @Test
    public void cancelledEditOrListChangesNothing() throws Exception {
        DiverEditor diver = DiverEditorTest.open().get();
        diver.findViewById(R.id.diverEditorSaveButton).performClick(); // edit
        diver.findViewById(R.id.diverEditorCertificationsButton).performClick();
        Intent request = started(diver);
        CertificationsList list = start(CertificationsList.class, request);
        add(list, "Nitrox", 2015, false);

        // A plain item click opens the entry in view mode. Here the level field is not focusable
        // until the editor's save button switches it to edit mode.
        shadowOf(list.getListView()).performItemClick(0); // view
        Intent view = started(list);
        CertificationEditor e = start(CertificationEditor.class, view);
        EditText level = (EditText) e.findViewById(R.id.certificationLevelEditText);
        assertFalse(level.isFocusable());
        e.findViewById(R.id.certificationEditorSaveButton).performClick(); // edit
        assertTrue(level.isFocusable());
        level.setText("Trimix");
        // Cancelling the editor drops the typed "Trimix", so row 0 still reads "Nitrox".
        e.findViewById(R.id.certificationEditorCancelButton).performClick();
        giveBack(list, view, e);
        assertEquals("Nitrox", text(row(list, 0), R.id.cardsListItemText1));

        list.findViewById(R.id.cardsListCancelButton).performClick();
        giveBack(diver, request, list);
        // Robolectric gives each test a new application, so the preferences start empty. The key
        // stays absent because cancelling the list stores nothing, not even the "Nitrox" entry
        // added in this test.
        assertFalse(prefs().contains("DIVER_CERTIFICATIONS_COUNT"));
    }

    @Test
    public void listFromTheDiverScreenInReadModeOffersNoChanges() {
        DiverEditor diver = DiverEditorTest.open().get();
        diver.findViewById(R.id.diverEditorCertificationsButton).performClick();
        // The diver screen is still in read mode here, because its edit button was never pressed.
        CertificationsList list = start(CertificationsList.class, started(diver));
        assertEquals(View.GONE, list.findViewById(R.id.cardsListNewItemButton).getVisibility());
        Menu menu = new RoboMenu(list);
        // The options menu is built by calling these methods directly on a `RoboMenu`, so the
        // enabled state set in `onPrepareOptionsMenu` can be checked; item 0 is the add entry.
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(0).isEnabled()); // add
    }

    @Test
    public void menuSaveThenBackReturnsTheChange() throws Exception {
        // The list is started without a caller, which shows that it accepts new entries even when
        // no diver screen started it.
        CertificationsList list = start(CertificationsList.class,
                new Intent(RuntimeEnvironment.getApplication(), CertificationsList.class));
        add(list, "Open Water", 2010, false);
        list.getListView().performItemClick(null, 0, 0);
        Intent view = started(list);
        CertificationEditor e = start(CertificationEditor.class, view);
        // The menu ids are `Menu.FIRST` (1) for edit and `Menu.FIRST + 1` for save. Pressing back
        // after a menu save still returns the change to the list.
        shadowOf(e).clickMenuItem(Menu.FIRST); // Edit
        type(e, R.id.certificationLevelEditText, "Divemaster");
        shadowOf(e).clickMenuItem(Menu.FIRST + 1); // Save
        e.onBackPressed();
        giveBack(list, view, e);
        assertEquals("Divemaster", text(row(list, 0), R.id.cardsListItemText1));
    }

    @Test
    public void squarePhotoIsStoredAsASmallThumbnail() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CertificationEditor.class)
                .setAction(Intent.ACTION_EDIT).putExtra("CERTIFICATION_DATA", new Certification());
        CertificationEditor e = Robolectric.buildActivity(CertificationEditor.class, i).setup().get();
        File square = dir.newFile();
        // The first, small image is only there to pass `pickImage`'s checks. The file is then
        // overwritten with a 1200×1200 image and handed to the view again, so the view decodes the
        // large file. The 256-pixel width shows that the view scaled the image down.
        pickImage(e, R.id.certificationFrontImageEdit, square);
        ImageIO.write(new BufferedImage(1200, 1200, BufferedImage.TYPE_INT_RGB), "png", square);
        View image = e.findViewById(R.id.certificationFrontImageEdit);
        ((EditImageView) image).setImageUri(Uri.fromFile(square));
        ShadowLooper.idleMainLooper();
        ImageView thumb = (ImageView) image.findViewById(R.id.editImageImageView);
        assertEquals(256, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void editorKeepsUnsavedEditsAcrossRecreation() {
        Certification c = new Certification();
        c.setLevel("Rescue");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CertificationEditor.class)
                .setAction(Intent.ACTION_VIEW).putExtra("CERTIFICATION_DATA", c);
        CertificationEditor e = Robolectric.buildActivity(CertificationEditor.class, i).setup().get();
        e.findViewById(R.id.certificationEditorSaveButton).performClick(); // edit
        type(e, R.id.certificationLevelEditText, "Divemaster");
        // `recreate()` destroys the screen and builds it again from its saved state. The typed
        // "Divemaster" and edit mode (a focusable field) must both survive.
        e.recreate();
        assertEquals("Divemaster", text(e, R.id.certificationLevelEditText));
        assertTrue(e.findViewById(R.id.certificationLevelEditText).isFocusable());
        // The Certification object the test put into the intent still holds "Rescue", so the
        // unsaved edit did not reach the caller's object.
        assertEquals("Rescue", c.getLevel());
    }

    @Test
    public void footerCountsCardsAndNamesTheLatestInProMode() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CertificationsList.class);
        CertificationsList list = Robolectric.buildActivity(CertificationsList.class, i).setup().get();
        // Without pro mode the statistics footer is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.cardsListStatisticsLayout).getVisibility());

        MembershipsListTest.proMode();
        Certifications cs = new Certifications();
        // The years are deliberately out of order. The footer names the 2009 entry, the latest
        // one, although it is second in the list; month 0 appears as "Jan".
        for (int year : new int[] { 2001, 2009, 2005 }) {
            Certification c = new Certification();
            c.setDateYear(year);
            c.setDateMonth(0);
            c.setDateDayOfMonth(2);
            cs.add(c);
        }
        // `putExtra` replaces the extra on the same intent, so each build sees only the latest
        // certifications. An empty set gives "Not certified".
        list = Robolectric.buildActivity(CertificationsList.class, i.putExtra("CERTIFICATIONS_DATA", cs)).setup().get();
        assertEquals("3 cards", text(list, R.id.cardsListFooterLeftText));
        assertEquals("Latest: 2 Jan 2009", text(list, R.id.cardsListFooterRightText));
        list = Robolectric.buildActivity(CertificationsList.class, i.putExtra("CERTIFICATIONS_DATA", new Certifications())).setup().get();
        assertEquals("Not certified", text(list, R.id.cardsListFooterRightText));
    }
}
