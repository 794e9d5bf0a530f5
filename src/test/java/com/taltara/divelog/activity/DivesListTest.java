/*
 * Tests the dives list against the app's dive content provider. Dives are inserted through the
 * resolver first. The list is then started, given window focus and its main looper idled. The
 * tests repeat this focus call after each change of data or sorting before they check rows again.
 * Rows are rendered from the adapter, context menu picks are faked with menu info carrying the
 * dive's row id, and confirmations click the latest alert dialog's positive button. Implicit
 * intents the list starts are resolved through the package manager, with the provider supplying
 * their type, to check which screen would open.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.provider.DiveLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DivesListTest {
    private ContentResolver cr;

    @Before
    public void setUp() {
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Month is zero-based: 5 shows as "Jun". Every dive is at 9:05 in Egypt.
     */
    private Uri addDive(String site, int year, int month, int day) {
        Dive d = new Dive(RuntimeEnvironment.getApplication());
        d.setSite(site);
        d.setCountry("Egypt");
        d.setDateYear(year);
        d.setDateMonth(month);
        d.setDateDayOfMonth(day);
        d.setTimeHour(9);
        d.setTimeMinutes(5);
        return cr.insert(DiveLog.Dives.CONTENT_URI, d.createContentValues());
    }

    private DivesList start() {
        DivesList a = Robolectric.buildActivity(DivesList.class).setup().get();
        // The tests call this again after each change of data or sorting; idling runs the work it
        // posts so the rows are current.
        a.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(DivesList a, int position) {
        return a.getListAdapter().getView(position, null, a.getListView());
    }

    /**
     * Counts every stored dive straight from the provider, independent of the list.
     */
    private int count() {
        Cursor c = cr.query(DiveLog.Dives.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The activity the system starts for an implicit intent, its type taken from the provider. */
    private String target(Intent i) {
        // resolveType asks the provider for the URI's MIME type; matching then uses the manifest
        // filters with that type, as the system does for an implicit intent.
        Intent typed = new Intent(i).setDataAndType(i.getData(), i.resolveType(cr));
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(typed, 0).activityInfo.name;
    }

    /**
     * The row id is the dive's _id, which delete and copy act on; the position is passed
     * separately.
     */
    private MenuItem contextItem(final int id, final int position, final long rowId) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, rowId);
            }
        };
    }

    private void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed action and the work it posts finish before counts are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsDivesNewestFirstWithTheirData() {
        addDive("Old Reef", 2020, 0, 3);
        addDive("Blue Hole", 2023, 5, 14);
        DivesList a = start();

        ListAdapter adapter = a.getListAdapter();
        // Rows come newest first: the 2023 dive before the 2020 one.
        assertEquals(2, adapter.getCount());
        View first = row(a, 0);
        assertEquals("Blue Hole", text(first, R.id.diveListItemSiteText));
        assertEquals("Egypt", text(first, R.id.diveListItemCountryText));
        assertEquals("14 Jun 2023", text(first, R.id.diveListItemDateText));
        // Only the start is compared, so whatever follows the time is not checked.
        assertTrue(text(first, R.id.diveListItemTimeText).startsWith("9:05"));
        // the group header carries the sort value (the date for the default sorting)
        assertEquals("14 Jun 2023", text(first, R.id.diveListItemSortValueText));
        assertEquals("Old Reef", text(row(a, 1), R.id.diveListItemSiteText));
        // without the key app the statistics strip stays hidden
        assertEquals(View.GONE, a.findViewById(R.id.divesListStatisticsLayout).getVisibility());
    }

    @Test
    public void sortButtonOffersAllOptionsAndStoresTheChoice() {
        addDive("Zenobia", 2023, 5, 14);
        Uri abuNuhas = addDive("Abu Nuhas", 2020, 0, 3);
        DivesList a = start();
        a.findViewById(R.id.divesListSortListButton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The sort dialog lists ten options. Item 2 sorts by site, and its index is stored as
        // PREF_DIVES_LIST_SORTING.
        assertEquals(10, shadowOf(d).getItems().length);
        shadowOf(d).clickOnItem(2); // by site
        assertEquals(2, a.getSharedPreferences("USER_PREFERENCE", 0).getInt("PREF_DIVES_LIST_SORTING", 0));

        // Refocusing reloads with the new sorting: "Abu Nuhas" comes before "Zenobia", and the
        // header shows the site.
        a.onWindowFocusChanged(true);
        assertEquals("Abu Nuhas", text(row(a, 0), R.id.diveListItemSiteText));
        assertEquals("Abu Nuhas", text(row(a, 0), R.id.diveListItemSortValueText));

        // by marker, with a dive whose marker id has no marker
        ContentValues marker = new ContentValues();
        // 42 is a marker id with no marker behind it.
        marker.put("marker", 42);
        cr.update(abuNuhas, marker, null, null);
        a.findViewById(R.id.divesListSortListButton).performClick();
        // Item 7 sorts by marker; the dive with the unknown marker ends up second of two.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        a.onWindowFocusChanged(true);
        assertEquals("Abu Nuhas", text(row(a, 1), R.id.diveListItemSiteText));
    }

    @Test
    public void buttonsAndRowsOpenTheRightScreens() {
        Uri uri = addDive("Blue Hole", 2023, 5, 14);
        DivesList a = start();

        // New dive starts ACTION_INSERT on the dives URI, resolved to DiveEditor.
        a.findViewById(R.id.divesListNewDiveButton).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals(DiveLog.Dives.CONTENT_URI, i.getData());
        assertEquals(DiveEditor.class.getName(), target(i));

        // A row click passes the dive's id and starts ACTION_VIEW on its URI.
        a.getListView().performItemClick(null, 0, ContentUris.parseId(uri));
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(uri, i.getData());
        assertEquals(DiveEditor.class.getName(), target(i));

        a.findViewById(R.id.divesListHomeButton).performClick();
        assertEquals(Home.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contextMenuCopyCreatesCopyOfTheDive() {
        Uri uri = addDive("Blue Hole", 2023, 5, 14);
        DivesList a = start();
        // Copy starts ACTION_EDIT with CREATE_COPY set. The editor shows the site prefixed with
        // "Copy of", and leaving it with back stores a second dive.
        assertTrue(a.onContextItemSelected(contextItem(MenuItemIds.COPY, 0, ContentUris.parseId(uri))));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, i.getAction());
        assertTrue(i.getBooleanExtra("CREATE_COPY", false));

        DiveEditor e = Robolectric.buildActivity(DiveEditor.class, i).setup().get();
        assertEquals("Copy of Blue Hole", text(e.findViewById(android.R.id.content), R.id.diveSiteAutoComplete));
        e.onBackPressed();
        // Sorting by site ASC puts "Blue Hole" before "Copy of Blue Hole", so the original is
        // unchanged and the copy follows it.
        Cursor c = cr.query(DiveLog.Dives.CONTENT_URI, new String[] {"dive_site"}, null, null, "dive_site ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Blue Hole", c.getString(0));
        c.moveToNext();
        assertEquals("Copy of Blue Hole", c.getString(0));
        c.close();
    }

    @Test
    public void deleteOneAndDeleteAllAskFirst() {
        Uri uri = addDive("Blue Hole", 2023, 5, 14);
        addDive("Old Reef", 2020, 0, 3);
        addDive("Wreck", 2021, 0, 3);
        DivesList a = start();

        a.onContextItemSelected(contextItem(MenuItemIds.DELETE, 0, ContentUris.parseId(uri)));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the dive, and nothing is deleted until it is confirmed.
        assertTrue(shadowOf(d).getMessage().toString().contains("Blue Hole"));
        assertEquals(3, count());
        confirm();
        assertEquals(2, count());

        // Delete all is in the options menu and also asks first.
        shadowOf(a).clickMenuItem(MenuItemIds.DELETE_ALL);
        confirm();
        assertEquals(0, count());
        // After refocus the adapter is empty and the list's empty view is shown.
        a.onWindowFocusChanged(true);
        assertEquals(0, a.getListAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(android.R.id.empty).getVisibility());
    }

    /** DivesList's menu ids (Menu.FIRST based). */
    private static final class MenuItemIds {
        static final int COPY = 4;
        static final int DELETE = 5;
        static final int DELETE_ALL = 12;
    }
}
