/*
 * Walks the membership cards flow started from the diver editor: the list, the card editor,
 * saving, and returning results. It uses the static helpers of CertificationsListTest to start
 * activities, type text, pick dates and images, and feed results back. add() creates one card
 * through MembershipEditor and returns the picked front image Uri, or null when no image is
 * requested. Image loading tasks run inline, so picked images are handled within the test. The
 * main test checks list order and text, an edit, a removal with its confirmation, and that only
 * the kept card is stored in preferences and handed to the diver editor again.
 */
package com.taltara.divelog.activity;

import static com.taltara.divelog.activity.CertificationsListTest.confirm;
import static com.taltara.divelog.activity.CertificationsListTest.contextItem;
import static com.taltara.divelog.activity.CertificationsListTest.giveBack;
import static com.taltara.divelog.activity.CertificationsListTest.pickDate;
import static com.taltara.divelog.activity.CertificationsListTest.pickImage;
import static com.taltara.divelog.activity.CertificationsListTest.prefs;
import static com.taltara.divelog.activity.CertificationsListTest.row;
import static com.taltara.divelog.activity.CertificationsListTest.start;
import static com.taltara.divelog.activity.CertificationsListTest.started;
import static com.taltara.divelog.activity.CertificationsListTest.text;
import static com.taltara.divelog.activity.CertificationsListTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.taltara.divelog.R;
import com.taltara.divelog.model.Membership;
import com.taltara.divelog.model.Memberships;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MembershipsListTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** Installs the key app, which is what pro mode looks for. */
    static void proMode() {
        // Adds the key app's activity to the shadow package manager, so lookups for it succeed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.taltara.divelogkey.activity", "com.taltara.divelogkey.activity.Main"));
    }

    @Before
    public void runImageLoadingAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Uri add(MembershipsList list, String organisation, int year, boolean image) throws Exception {
        list.findViewById(R.id.cardsListNewItemButton).performClick();
        Intent request = started(list);
        MembershipEditor e = start(MembershipEditor.class, request);
        // "New card" is the card number an empty editor starts with. Because no number is typed,
        // every card keeps it.
        assertEquals("New card", text(e, R.id.membershipCardNumberEditText));
        type(e, R.id.membershipOrganisationEditText, organisation);
        type(e, R.id.membershipMemberIdEditText, "M-" + year);
        // Months are zero-based: 0 is January and 11 is December, as the "Since" and "Expires"
        // texts below show.
        pickDate(e, R.id.membershipStartDateEdit, year, 0, 1);
        pickDate(e, R.id.membershipExpirationDateEdit, year + 2, 11, 31);
        // When no image is requested, no file is created and null is returned.
        Uri uri = image ? pickImage(e, R.id.membershipFrontImageEdit, dir.newFile()) : null;
        e.findViewById(R.id.membershipEditorSaveButton).performClick();
        // Returning the editor's result to the list is what adds the card.
        giveBack(list, request, e);
        return uri;
    }

    @Test
    public void membershipsAddedEditedAndDeletedAreStoredForTheDiver() throws Exception {
        DiverEditor diver = DiverEditorTest.open().get();
        diver.findViewById(R.id.diverEditorSaveButton).performClick(); // edit
        diver.findViewById(R.id.diverEditorMembershipsButton).performClick();
        Intent request = started(diver);
        MembershipsList list = start(MembershipsList.class, request);

        Uri front = add(list, "DAN", 2018, true);
        add(list, "Club Nautilus", 2020, false);
        View first = row(list, 0); // newest first
        assertEquals("Club Nautilus", text(first, R.id.cardsListItemText1));
        assertEquals("Member ID: M-2020", text(first, R.id.cardsListItemText3));
        assertEquals("Since: 1 Jan 2020", text(first, R.id.cardsListItemText2));
        assertEquals("Expires: 31 Dec 2022", text(first, R.id.cardsListItemText4));

        // Item 0 on row 1 edits the older 2018 card. Item 1 on row 0 below removes the newer card.
        contextItem(list, 1, 0); // edit DAN
        Intent edit = started(list);
        MembershipEditor e = start(MembershipEditor.class, edit);
        type(e, R.id.membershipLevelEditText, "Gold");
        e.findViewById(R.id.membershipEditorSaveButton).performClick();
        giveBack(list, edit, e);

        contextItem(list, 0, 1); // remove Club Nautilus
        // The confirmation names the card by its number, which is still the default.
        assertEquals("Remove the membership card New card?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();

        list.findViewById(R.id.cardsListSaveButton).performClick();
        giveBack(diver, request, list);
        // Only the edited card is left after the removal, so the stored count is 1.
        assertEquals(1, prefs().getInt("DIVER_MEMBERSHIPS_COUNT", 0));

        diver = DiverEditorTest.open().get();
        diver.findViewById(R.id.diverEditorMembershipsButton).performClick();
        Memberships shown = new Memberships();
        // The reopened editor passes the cards to the list as a serializable extra, which is read
        // back into Memberships here.
        shown.initWith(started(diver).getSerializableExtra("MEMBERSHIPS_DATA"));
        assertEquals(1, shown.size());
        Membership m = shown.get(0);
        assertEquals("DAN", m.getOrganisation());
        assertEquals("Gold", m.getLevel());
        // A start in 2018 plus 2 years gives the expiry year 2020.
        assertEquals(2020, m.getExpirationDateYear());
        // The picked front image Uri, stored when the card was added, is still kept after the
        // later edit.
        assertEquals(front.toString(), m.getFirstImageUrl());
    }

    @Test
    public void cardWithoutOrganisationOrImagesStaysEmptyAsText() {
        Membership back = new Membership();
        // Round-tripping an empty card through its string form gives empty strings, not null, for
        // the organisation and the image.
        back.assignFromString(new Membership().assignToString());
        assertEquals("", back.getOrganisation());
        assertEquals("", back.getFirstImageUrl());
    }

    @Test
    public void footerSaysNoMembershipsForAnEmptyListInProMode() {
        proMode();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MembershipsList.class);
        MembershipsList list = Robolectric.buildActivity(MembershipsList.class, i).setup().get();
        // With the key app present, an empty list's footer reads "0 cards" and "No memberships".
        assertEquals("0 cards", text(list, R.id.cardsListFooterLeftText));
        assertEquals("No memberships", text(list, R.id.cardsListFooterRightText));
    }
}
