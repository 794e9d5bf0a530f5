/*
 * Opens DivesList and DiveEditor over the sample dives and drives their share and pictures actions
 * by calling onContextItemSelected or clicking menu items directly. Sharing goes through a
 * three-entry format dialog and then a chooser that wraps an ACTION_SEND text intent, which
 * share() unpacks and checks. The pictures action starts an ACTION_SEARCH intent at the FishId
 * provider. SampleDives.installKey is called before building any screen that must offer sharing,
 * and registering a FishId activity with the package manager makes the pictures item appear.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;

import com.taltara.divelog.SampleDives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing a dive (pro) and showing its pictures in FishId, from the dives list and the editor. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Menu ids as the two screens use them; the list and the editor number their share items
	 * differently.
	 */
	private static final int LIST_SHARE = Menu.FIRST + 9;
	private static final int LIST_PICTURES = Menu.FIRST + 10;
	private static final int EDITOR_SHARE = Menu.FIRST + 3;

	private Application app;
	private Uri[] dives;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dives = SampleDives.insert(app);
	}

	/**
	 * Builds a context item whose menu info carries the given dive's row id, as a long-press on
	 * that row would supply.
	 */
	private static RoboMenuItem contextItem(int id, Uri dive) {
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, ContentUris.parseId(dive));
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** Picks a format in the share dialog and returns the ACTION_SEND intent the chooser carries. */
	private static Intent share(Activity activity, int format) {
		// The dialog must offer exactly three formats; format is the index clicked.
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent in its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send;
	}

	@Test
	public void divesListSharesTheLongTextWithTheSiteAsSubject() {
		SampleDives.installKey(app);
		DivesList list = Robolectric.buildActivity(DivesList.class).setup().get();
		// Shares the lake dive (index 2) from the list and chooses format 2.
		list.onContextItemSelected(contextItem(LIST_SHARE, dives[2]));
		Intent send = share(list, 2);
		assertEquals("Dive at " + SampleDives.LAKE, send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// Passing the text as the assert message prints the whole share text when the check fails.
		assertTrue(text, text.contains("High PPO2 set point: 1.30 bar") && text.contains("36.5 m"));
	}

	@Test
	public void diveEditorSharesOnlyWithTheKey() {
		Intent view = new Intent(Intent.ACTION_VIEW, dives[0]).setClass(app, DiveEditor.class);
		DiveEditor editor = Robolectric.buildActivity(DiveEditor.class, view).setup().get();
		RoboMenu menu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(menu);
		// Without the key the editor's menu has no share item at all, not just a disabled one.
		assertNull(menu.findItem(EDITOR_SHARE));

		SampleDives.installKey(app);
		// A new editor is built after installKey, and its menu is expected to include share.
		editor = Robolectric.buildActivity(DiveEditor.class, view).setup().get();
		menu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(EDITOR_SHARE));
		shadowOf(editor).clickMenuItem(EDITOR_SHARE);
		// Format 0 from the editor: the subject is the fixed "My dive", and the text still holds
		// site, date and depth.
		Intent send = share(editor, 0);
		assertEquals("My dive", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(SampleDives.REEF) && text.contains("10 May 2011") && text.contains("30.0 m"));
	}

	@Test
	public void picturesAreOfferedOnlyWithFishIdAndAskItForTheDive() {
		DivesList list = Robolectric.buildActivity(DivesList.class).setup().get();
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		// No FishId activity is registered yet, so the list menu lacks the pictures item.
		assertNull(menu.findItem(LIST_PICTURES));

		// Registering a component in the FishId package makes it count as installed for the next
		// DivesList built.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.taltara.fishid", "com.taltara.fishid.activity.Home"));
		list = Robolectric.buildActivity(DivesList.class).setup().get();
		menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(LIST_PICTURES));

		// For dives[1] the started intent carries the site, the country and the date and time
		// split into separate int extras.
		list.onContextItemSelected(contextItem(LIST_PICTURES, dives[1]));
		Intent search = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(Uri.parse("content://com.taltara.fishid.provider.FishId/Fishes"), search.getData());
		assertEquals(SampleDives.REEF, search.getStringExtra("DIVE_SITE"));
		assertEquals("Egypt", search.getStringExtra("DIVE_COUNTRY"));
		assertEquals(2011, search.getIntExtra("DIVE_YEAR", 0));
		assertEquals(4, search.getIntExtra("DIVE_MONTH", 0));
		assertEquals(11, search.getIntExtra("DIVE_DAY", 0));
		assertEquals(9, search.getIntExtra("DIVE_HOUR", 0));
		assertEquals(30, search.getIntExtra("DIVE_MINUTES", 0));
	}
}
