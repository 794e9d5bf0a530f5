/*
 * Shows one dive row from the dive content provider and lets the user view, edit, copy or create
 * it. onCreate maps the intent action to one of the STATE_* values; for copy and insert it first
 * creates the row, so later code always works on an existing uri. display() fills about thirty
 * widgets from a Dive, and retrieveFromDisplay() builds a Dive back from them, converting measured
 * values between the stored metric form and the chosen unit system. Edits are written on pause, on
 * back, after each child-activity result and from the left button. The shared fields state, cursor
 * and savedDive decide whether a write, a restore or a delete happens.
 */
package com.taltara.divelog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.taltara.android.core.contacts.ContactAccessor;
import com.taltara.android.core.contacts.ContactInfo;
import com.taltara.divelog.R;
import com.taltara.divelog.adapter.MarkerArrayAdapter;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.model.Markers;
import com.taltara.divelog.provider.DiveLog;
import com.taltara.divelog.provider.TextExporter;
import com.taltara.divelog.provider.UnitConverter;
import com.taltara.divelog.view.EditChoicesView;
import com.taltara.divelog.view.EditCoordinatesView;
import com.taltara.divelog.view.EditDateView;
import com.taltara.divelog.view.EditDiveDetailsView;
import com.taltara.divelog.view.EditDiveProfileView;
import com.taltara.divelog.view.EditPersonView;
import com.taltara.divelog.view.EditSelectionView;
import com.taltara.divelog.view.EditTimeView;
import com.taltara.divelog.view.EditUpDownView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;

public class DiveEditor extends Activity {
	
	// Options menu
	private static final int MENU_ITEM_EDIT   = Menu.FIRST;
	private static final int MENU_ITEM_SAVE   = Menu.FIRST + 1;
	private static final int MENU_ITEM_DELETE = Menu.FIRST + 2;
	private static final int MENU_ITEM_SHARE  = Menu.FIRST + 3;
	private static final int MENU_ITEM_PICTURES  = Menu.FIRST + 4;
	private static final int MENU_ITEM_REVERT = Menu.FIRST + 5;
	private static final int MENU_ITEM_DISCARD = Menu.FIRST + 6;
	
	// Start activity request codes
	private static final int EDIT_DIVE_DETAILS_REQUEST = 6;
	/**
	 * These must stay distinct because onActivityResult routes results by them; codes 1 to 3 all
	 * go to the contact branch and differ only in which person view receives the picked name.
	 */
	private static final int EDIT_DIVE_PROFILE_REQUEST = 5;
	private static final int PICK_DIVE_LOCATION_REQUEST = 4;
	private static final int PICK_CONTACT_REQUEST_BUDDY = 1;
	private static final int PICK_CONTACT_REQUEST_GUIDE = 2;
	private static final int PICK_CONTACT_REQUEST_INSTRUCTOR = 3;
	
	// States of the activity
	private static final int STATE_READ = 0;
	/**
	 * STATE_READ is the only state with locked widgets and no autosave in onPause; EDIT, INSERT
	 * and COPY differ in how cancelDive undoes work: EDIT writes savedDive back, while INSERT and
	 * COPY delete the row created in onCreate.
	 */
	private static final int STATE_EDIT = 1;
	private static final int STATE_INSERT = 2;
	private static final int STATE_COPY   = 3;
		
	// Dialog box identifiers
	private static final int DATE_DIALOG_ID = 1;
	/**
	 * Passed to showDialog and resolved in onCreateDialog; DIALOG_BUY_KEY is shown whenever a copy
	 * or insert is refused.
	 */
	private static final int TIME_DIALOG_ID = 2;
	private static final int DIALOG_BUY_KEY = 3;

	/**
	 * Managed query over the dive row. A non-null value means a row exists, and onPause,
	 * cancelDive and deleteDive all check it; closing it and setting it to null stops later writes
	 * to the row.
	 */
	private Cursor cursor;
	/**
	 * Snapshot that cancelDive writes back in STATE_EDIT, taken when the row is read and on each
	 * save; onSaveInstanceState refreshes it and onCreate reads it back from the bundle after a
	 * restore.
	 */
	private Dive savedDive;
	/**
	 * Target of every update and delete; for copy and insert it is the URI returned by the insert,
	 * not the intent's data, and it stays null when the insert was refused.
	 */
	private Uri uri;

	private ImageButton leftButton;
	private ImageButton rightButton;
	private TextView editingModeMessage;
	private EditText referenceEdit;
	private EditDiveDetailsView diveDetailsEdit;
	private EditDiveProfileView diveProfileEdit;
	private AutoCompleteTextView siteAutoCompleteEdit;
	private AutoCompleteTextView countryAutoCompleteEdit;
	private EditCoordinatesView coordinatesEdit;
	private EditDateView dateEdit;
	private EditTimeView timeEdit;
	private EditPersonView buddyEdit;
	private EditPersonView guideEdit;
	private EditPersonView instructorEdit;
	private EditUpDownView bottomTimeEdit;
	private EditUpDownView surfaceTimeEdit;
	private EditChoicesView protectionEdit;
	private EditChoicesView typeEdit;
	private EditUpDownView airTempEdit;
	private EditUpDownView bottomTempEdit;
	private EditUpDownView maxDepthEdit;
	private EditUpDownView visibilityEdit;
	private EditUpDownView weightsEdit;
	private EditSelectionView protectionThicknessEdit;
	private EditSelectionView pressureGroupStartEdit;
	private EditSelectionView pressureGroupEndEdit;
	private EditSelectionView ratingEdit;
	private EditSelectionView markerEdit;
	private EditSelectionView scubaTypeEdit;
	private EditUpDownView pressureStartEdit;
	private EditUpDownView pressureEndEdit;
	private EditUpDownView oxygenPercEdit;
	private EditUpDownView nitrogenPercEdit;
	private EditUpDownView heliumPercEdit;
	private EditUpDownView lowPPO2Edit;
	private EditUpDownView highPPO2Edit;
	private EditSelectionView mixturePresetsEdit;
	private TextView         pressureStartText;
	private TextView         pressureEndText;
	private TextView         oxygenPercText;
	private TextView         nitrogenPercText;
	private TextView         heliumPercText;
	private TextView         lowPPO2Text;
	private TextView         highPPO2Text;
	private TextView         mixturePresetsText;
	private int              mixturePresetSelection;

	private Markers markers;
	private final ContactAccessor contactAccessor = ContactAccessor.instance();
	/**
	 * Read from the preferences in onCreate and passed to every UnitConverter call; 1 selects the
	 * imperial formats, and any other value keeps the views' own formats.
	 */
	private int displayedUnitSystem;

	private static final String TAG = "DiveEditor";
	private static final boolean D = false;
	private int state;
	/**
	 * Refreshed on every onResume; it decides whether the pictures menu item is added and guards
	 * startFishIdSearchActivity.
	 */
	private boolean fishIdInstalled = false;
    private static final String FISHID_CONTENT_URI = "content://com.taltara.fishid.provider.FishId/Fishes";
    /**
     * Extra keys read by the receiving search activity; renaming any of them breaks the hand-off
     * of the dive's site, country, date and time.
     */
    private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_SITE    = "DIVE_SITE";
    private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_COUNTRY = "DIVE_COUNTRY";
    private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_YEAR    = "DIVE_YEAR";
    private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_MONTH   = "DIVE_MONTH";
    private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_DAY     = "DIVE_DAY";
    private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_HOUR    = "DIVE_HOUR";
    private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_MINUTES = "DIVE_MINUTES";

    private static final String MARKET_SEARCH_DIVELOGKEY_URI = "market://details?id=com.taltara.divelogkey.activity";
    /**
     * Ceilings used by isInsertAllowed: once the row count reaches the active limit, new dives and
     * copies are refused.
     */
    public  static final int MAX_DIVES_LIGHT = 5;
    public  static final int MAX_DIVES_PRO = 50000;
    
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate's restore branch.
     */
    private static final String INSTANCE_STATE_KEY_STATE = "STATE";
    private static final String INSTANCE_STATE_KEY_DIVE_URI = "DIVE_URI";

	/** Called with the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Init from the intent from the arguments or the saved instance state
		if (savedInstanceState != null) {
			// On restore the intent action is not replayed, so a copy or insert is never repeated
			// after the activity is recreated; only the saved URI is reused.
			final String savedUri = savedInstanceState.getString(INSTANCE_STATE_KEY_DIVE_URI);
			if (savedUri != null) {
				uri = Uri.parse(savedUri);
			}
		}
		else {
			final Intent intent = getIntent();
			final String action = intent.getAction();
 
			if (Intent.ACTION_VIEW.equals(action)) {
				state = STATE_READ;
				uri = intent.getData();
			}
			else if (Intent.ACTION_EDIT.equals(action)) {
				state = STATE_EDIT;
				uri = intent.getData();
				// With CREATE_COPY the original row is only read: copyDive inserts a new row and
				// uri switches to it, so every later write goes to the copy.
				if (intent.getBooleanExtra("CREATE_COPY", false)) {
					state = STATE_COPY;
					uri = copyDive(uri);
				}
			}
			else if (Intent.ACTION_INSERT.equals(action)) {
				state = STATE_INSERT;
				// The row is inserted right away so that autosave and child-activity results
				// always have a row to update; uri comes back null when the insert is refused or
				// fails.
				uri = insertNewDive(intent);
			}
			else {
				// Logs a message when an unknown action is received
				Log.e(TAG, "Unkown action, exiting");
				finish();
				return;
			}
		}

        // Must run before initInputFields, because the marker spinner's adapter is built from
        // these markers.
        markers = Markers.readFromPreferences(this);

		setContentView(R.layout.lt_dive_editor);
		initInputFields();
		initFunctionButtons();

		SharedPreferences settings = getSharedPreferences("USER_PREFERENCE", MODE_PRIVATE);
		// Read after the views exist, since updateViewForUnitSystem sets their formats, and before
		// display(), so the first conversion already uses the preferred system.
		displayedUnitSystem = settings.getInt("PREF_UNIT_SYSTEM", UnitConverter.METRIC_UNITS);
		updateViewForUnitSystem();
		
		// Try retrieve the data from the database
		if (uri != null) {
			cursor = managedQuery(uri, Dive.PROJECTION, null, null, null);

			// If either the screen is restored after the parent activity was killed
			if (savedInstanceState != null) {
				// The restored state wins; the fallback is the field's current value, which is
				// STATE_READ because the restore branch above never assigns state.
				state = savedInstanceState.getInt(INSTANCE_STATE_KEY_STATE, state);
				savedDive = (Dive) savedInstanceState.getSerializable("SavedDive");
				// Unsaved widget values survive rotation this way, because the serialized Dive
				// from onSaveInstanceState is shown instead of the database row.
				display(savedDive);
			}
			// ... or the dive is read from the database
			else if (cursor != null) {
				// Any exception while reading the row ends the activity with an error toast, so
				// the editor never shows a half-filled dive.
				try {
					cursor.moveToFirst();
					// Read from the database and display the dive data
					Dive d = new Dive();
					d.readFromCursor(cursor);
					display(d);
					savedDive = new Dive();
					d.assignTo(savedDive);
				}
				// Exceptions reading from the database, just display that the dive cannot be retrieved
				catch (Exception e) {
					Toast.makeText(this, R.string.dive_read_error_message,
							Toast.LENGTH_LONG).show();
					if (cursor != null) {
						cursor.close();
					}
					finish();
				}
			}
		}
		else {
			// No row exists here because an insert or copy was refused or failed. With a null
			// cursor, onPause writes nothing. The buy dialog can't be cancelled, and both of its
			// buttons finish the activity.
			cursor = null;
			state = STATE_READ;
			showDialog(DIALOG_BUY_KEY);
		}
	}

	@Override
	protected void onResume() {
		// The theme and the picture-search check are applied on every resume; updateViewMode runs
		// here rather than in onCreate, so the enabled state and title always match the current
		// state.
		super.onResume();
		// Sets the theme of all the screen components according to the application wide preference
		final View rootView = findViewById(R.id.diveEditorRootLayout);
		Preferences.setPreferredTheme(rootView);
		fishIdInstalled = Preferences.isFishIdInstalled(this);
		updateViewMode(state != STATE_READ);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Capturing the widgets, not the database row, keeps edits made since the last write;
		// state and uri go along so that onCreate can query the same row again.
		savedDive = retrieveFromDisplay();
		outState.putSerializable("SavedDive", savedDive);
		outState.putInt(INSTANCE_STATE_KEY_STATE, state);
        outState.putString(INSTANCE_STATE_KEY_DIVE_URI, uri != null ? uri.toString() : null);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// An empty site on finish counts as a cancel in any state and removes the row. Otherwise,
		// in every non-read state, the whole display is written over the row on each pause, which
		// makes pausing the main save path.
		final Dive dive = retrieveFromDisplay();
		if (cursor != null) {
			// If finishing and the dive site is empty, regard the editing session as cancel and
			// delete the dive
			if (isFinishing() && dive.getSite().length() == 0) {
				setResult(RESULT_CANCELED);
				deleteDive();
			}
			else if (state != STATE_READ) {
				ContentValues values = dive.createContentValues();
				getContentResolver().update(uri, values, null/* where */, null/* where arg */);
			}
		}
	}

	/**
	 * Returns the URI of the new row, or null when the limit is reached or the insert fails. The
	 * source row is read, its site gets the prefix "Copy of " (site "Reef" becomes "Copy of
	 * Reef"), and the result is inserted into the dives collection. On success the new URI string
	 * goes back to the caller as the result intent's action.
	 */
	private Uri copyDive(final Uri sourceDiveUri) {
		Uri result = null;
		if (!isInsertAllowed()) {
			showDialog(DIALOG_BUY_KEY);
		}
		else {
			final Cursor c = managedQuery(sourceDiveUri, Dive.PROJECTION, null, null, null);
			try {
				c.moveToFirst();
				final Dive dive = new Dive();
				dive.readFromCursor(c);
				dive.setSite("Copy of " + dive.getSite());
				final ContentValues values = dive.createContentValues();
				result = getContentResolver().insert(DiveLog.Dives.CONTENT_URI, values);
			}
			finally {
				// The query is closed in finally, so it is released even if reading or inserting
				// throws.
				c.close();
			}
			// Error inserting the dive
			if (result == null) {
				Toast.makeText(this, getText(R.string.dive_write_error_message),
						Toast.LENGTH_LONG).show();
				Log.e(TAG, "Failed to create copy of dive into " + getIntent().getData());
				finish();
			}
			else {
				setResult(RESULT_OK, new Intent().setAction(result.toString()));
			}
		}
		return result;
	}

	/**
	 * Builds a default Dive, applies the optional location extras and inserts it into the
	 * collection named by the intent's data. It reports the new URI the same way copyDive does.
	 */
	private Uri insertNewDive(final Intent intent) {
		Uri result = null;
		if (!isInsertAllowed()) {
			showDialog(DIALOG_BUY_KEY);
		}
		else {
			final Dive dive = new Dive(this);
			// NaN is the "not supplied" marker: only coordinates that are really present override
			// the defaults of the new Dive.
			final double lat = intent.getDoubleExtra("DIVE_LAT", Double.NaN);
			if (!Double.isNaN(lat)) {
				dive.setLat(lat);
			}
			final double lon = intent.getDoubleExtra("DIVE_LON", Double.NaN);
			if (!Double.isNaN(lon)) {
				dive.setLon(lon);
			}
			final String country = intent.getStringExtra("DIVE_COUNTRY");
			if (country != null) {
				// When a country is given the site is blanked; if the user then leaves without
				// typing a site, onPause treats the session as cancelled and deletes the row.
				dive.setSite("");
				dive.setCountry(country);
			}
			final ContentValues values = dive.createContentValues();
			result = getContentResolver().insert(intent.getData(), values);

			// Error inserting the dive
			if (result == null) {
				Toast.makeText(this, getText(R.string.dive_write_error_message),
						Toast.LENGTH_LONG).show();
				Log.e(TAG, "Failed to insert new dive into " + getIntent().getData());
				finish();
			}
			else {
				setResult(RESULT_OK, new Intent().setAction(result.toString()));
			}
		}
		return result;
	}

	/**
	 * Reuses the about layout with the buy text. The positive button opens the store page for the
	 * key app, and every button path calls finish, because the editor has no row to work on while
	 * this dialog is showing.
	 */
	private Dialog createBuyAppDialog() {
		final AlertDialog.Builder ad = new AlertDialog.Builder(this);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.lt_dlg_about, null);

		final TextView t1 = (TextView) layout.findViewById(R.id.aboutText);
		t1.setText(R.string.lt_dlg_about_text_buy_app);

		ad.setView(layout);
		ad.setCancelable(true);

		ad.setPositiveButton(R.string.lt_dlg_about_buy_caption, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				try {
					// Try the official Android Market
					final Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_SEARCH_DIVELOGKEY_URI));
					startActivity(goToMarket);
					finish();
				}
				catch (ActivityNotFoundException anfe) {
					Log.e(TAG, "No activity found to start the Google Android Market");
					anfe.printStackTrace();
					Toast.makeText(getApplicationContext(),
							R.string.lt_dlg_about_market_not_available_msg,
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});

		ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				finish();
			}
		});

		ad.setInverseBackgroundForced(true);
		// This later call overrides the setCancelable(true) above, so the back key cannot dismiss
		// the dialog and leave an editor without a row.
		ad.setCancelable(false);

		return ad.create();
	}

	/**
	 * The left button changes with state. READ switches to EDIT and unlocks the widgets. EDIT
	 * writes the display to the row and locks them again. INSERT and COPY simply finish and leave
	 * the saving to onPause. The right button always goes through cancelDive.
	 */
	private void initFunctionButtons() {
		// Init the Save/Edit button
		leftButton = (ImageButton) findViewById(R.id.diveEditorSaveButton);
		leftButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				if (state == STATE_READ) {
					state = STATE_EDIT;
					updateViewMode(true/* enable */);
				}
				else if (state == STATE_EDIT) {
					final Dive dive = retrieveFromDisplay();
					final ContentValues values = dive.createContentValues();
					getContentResolver().update(uri, values, null/* where */, null/* where arg */);
					savedDive = dive;
					state = STATE_READ;
					updateViewMode(false/* enable */);
				}
				else {
					finish();
				}
			}
		});

		// Init the Cancel button
		rightButton = (ImageButton) findViewById(R.id.diveEditorCancelButton);
		rightButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				cancelDive();
			}
		});

	}

	/**
	 * Drives the clickable and focusable state through setEnabled, then sets the icon and hint;
	 * only STATE_INSERT gets the create title, and every other state shares the edit title.
	 */
	private void updateViewMode(final boolean editable) {
		setEnabled(editable);

		if (editable) {
			leftButton.setImageResource(R.drawable.ok);
			editingModeMessage.setText(R.string.switch_to_reading_message);
		}
		else {
			leftButton.setImageResource(R.drawable.edit);
			editingModeMessage.setText(R.string.switch_to_editing_message);
		}

		if (state == STATE_READ) {
			setTitle(getText(R.string.dive_editor_title_edit));
		}
		else if (state == STATE_EDIT) {
			setTitle(getText(R.string.dive_editor_title_edit));
		}
		else if (state == STATE_COPY) {
			setTitle(getText(R.string.dive_editor_title_edit));
		}
		else if (state == STATE_INSERT) {
			setTitle(getText(R.string.dive_editor_title_create));
		}
	}

	@Override
	public void onBackPressed() {
		// Back writes the display in any state before finishing, and onPause then applies its
		// empty-site check, so a dive left with no site is still deleted.
		final Dive dive = retrieveFromDisplay();
		final ContentValues values = dive.createContentValues();
		getContentResolver().update(uri, values, null/* where */, null/* where arg */);
		finish();
	}

	/**
	 * Counts every row by querying only _id; the sort order does not affect the count. In light
	 * mode the limit is 5: 4 existing dives give 4 < 5 and the insert is allowed, while 5 give 5
	 * >= 5 and it is refused.
	 */
	private boolean isInsertAllowed() {
		final int maxDivesAllowed = Preferences.isProModeEnabled(this)?MAX_DIVES_PRO:MAX_DIVES_LIGHT; 
		final Cursor c = managedQuery(DiveLog.Dives.CONTENT_URI, new String[] { "_id" },
				null, null, "year DESC, month DESC, day DESC, hour DESC, minutes DESC");
		try {
			// If the total number of dives is more than the maximum
			if (c.getCount() >= maxDivesAllowed) {
				return false;
			}
		} finally {
			// Closed in finally so the early return inside try still releases the cursor.
			c.close();
		}
		return true;
	}

	private void updateViewForUnitSystem() {
		// Imperial unit system
		if (displayedUnitSystem == UnitConverter.IMPERIAL_UNITS) {
			pressureStartEdit.setFormat(getText(R.string.format_pressure_psi).toString());
			pressureEndEdit.setFormat(getText(R.string.format_pressure_psi).toString());
			airTempEdit.setFormat(getText(R.string.format_temp_f).toString());
			bottomTempEdit.setFormat(getText(R.string.format_temp_f).toString());
			maxDepthEdit.setFormat(getText(R.string.format_feet).toString());
			visibilityEdit.setFormat(getText(R.string.format_feet).toString());
			weightsEdit.setFormat(getText(R.string.format_pounds).toString());
			diveProfileEdit.setUnitSystem(displayedUnitSystem);
			diveProfileEdit.setFormat(getText(R.string.format_dive_profile_data_imperial).toString());
		}
	}

	/**
	 * Walks the cursor and appends each value not already in items, so the first occurrence in
	 * query order wins and duplicates are dropped. A null or empty cursor or a null list is a
	 * no-op. getColumnIndexOrThrow requires fieldName to be in the cursor's projection.
	 */
	private void mergeAutoCompleteItems(final Cursor c, final String fieldName,
			final ArrayList<String> items) {
		if (c == null || c.getCount() <= 0 || items == null) {
			return;
		}
		
		c.moveToFirst();
		while (!c.isAfterLast()) {
			final String item = c.getString(c.getColumnIndexOrThrow(fieldName));
			if (!items.contains(item)) {
				items.add(item);
			}
			c.moveToNext();
		}
	}

	/**
	 * Builds a one-line dropdown adapter from the distinct values of one column, in the cursor's
	 * sort order.
	 */
	private ArrayAdapter<String> createAutoCompleteAdapter(final Cursor c, final String fieldName) {
		final ArrayList<String> items = new ArrayList<String>();
		mergeAutoCompleteItems(c, fieldName, items);
		return new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, items);
	}

	/**
	 * Site and country each get their own suggestion list. The buddy, guide and instructor columns
	 * are merged into one shared list, so any person name is offered in all three fields. The
	 * merged list keeps the buddy order and appends guide and instructor newcomers: buddies [x, y]
	 * and guides [y, z] give [x, y, z].
	 */
	private void initAutoCompleteFields() {
		Cursor c;
		ArrayAdapter<String> adapter;
		ArrayList<String> names = new ArrayList<String>();
		
		siteAutoCompleteEdit = (AutoCompleteTextView) findViewById(R.id.diveSiteAutoComplete);
		c = managedQuery(DiveLog.Dives.CONTENT_URI,
				 new String[] {"_id", "dive_site"},
				 null,
				 null,
				 "dive_site ASC");
		adapter = createAutoCompleteAdapter(c, "dive_site");
		siteAutoCompleteEdit.setAdapter(adapter);
		
		countryAutoCompleteEdit = (AutoCompleteTextView) findViewById(R.id.diveCountryAutoComplete);
		c = managedQuery(DiveLog.Dives.CONTENT_URI,
				 new String[] {"_id", "country"},
				 null,
				 null,
				 "country ASC");
		adapter = createAutoCompleteAdapter(c, "country");
		countryAutoCompleteEdit.setAdapter(adapter);
		
		c = managedQuery(DiveLog.Dives.CONTENT_URI,
				 new String[] {"_id", "buddy"},
				 null,
				 null,
				 "buddy ASC");
		mergeAutoCompleteItems(c, "buddy", names);

		c = managedQuery(DiveLog.Dives.CONTENT_URI,
				 new String[] {"_id", "guide"},
				 null,
				 null,
				 "guide ASC");
		mergeAutoCompleteItems(c, "guide", names);

		c = managedQuery(DiveLog.Dives.CONTENT_URI,
				 new String[] {"_id", "instructor"},
				 null,
				 null,
				 "instructor ASC");
		mergeAutoCompleteItems(c, "instructor", names);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, names);		
		buddyEdit.setAutoCompleteAdapter(adapter);
		guideEdit.setAutoCompleteAdapter(adapter);
		instructorEdit.setAutoCompleteAdapter(adapter);		
	}
	
	/**
	 * Looks up every widget and wires the listeners that open child activities and dialogs. It
	 * must run before updateViewForUnitSystem and display(), which use these fields, and it calls
	 * initAutoCompleteFields last because that needs buddyEdit, guideEdit and instructorEdit
	 * assigned.
	 */
	private void initInputFields() {
		editingModeMessage = (TextView) findViewById(R.id.editingModeMessage);
		
		pressureStartText = (TextView) findViewById(R.id.divePressureStartHdr);
		pressureStartEdit = (EditUpDownView) findViewById(R.id.divePressureStartEdit);
		pressureEndText = (TextView) findViewById(R.id.divePressureEndHdr);
		pressureEndEdit = (EditUpDownView) findViewById(R.id.divePressureEndEdit);
		oxygenPercText = (TextView) findViewById(R.id.diveOxygenHdr);
		oxygenPercEdit = (EditUpDownView) findViewById(R.id.diveOxygenEdit);
		nitrogenPercText = (TextView) findViewById(R.id.diveNitrogenHdr);
		nitrogenPercEdit = (EditUpDownView) findViewById(R.id.diveNitrogenEdit);
		heliumPercText = (TextView) findViewById(R.id.diveHeliumHdr);
		heliumPercEdit = (EditUpDownView) findViewById(R.id.diveHeliumEdit);
		lowPPO2Text = (TextView) findViewById(R.id.diveLowPPO2SetPointHdr);
		lowPPO2Edit = (EditUpDownView) findViewById(R.id.diveLowPPO2Edit);
		highPPO2Text = (TextView) findViewById(R.id.diveHighPPO2SetPointHdr);
		highPPO2Edit = (EditUpDownView) findViewById(R.id.diveHighPPO2Edit);
		
		airTempEdit = (EditUpDownView) findViewById(R.id.diveAirTempEdit);
		bottomTempEdit = (EditUpDownView) findViewById(R.id.diveBottomTempEdit);
		maxDepthEdit = (EditUpDownView) findViewById(R.id.diveMaxDepthEdit);
		bottomTimeEdit = (EditUpDownView) findViewById(R.id.diveBottomTimeEdit);
		surfaceTimeEdit = (EditUpDownView) findViewById(R.id.diveSurfaceTimeEdit);

		diveDetailsEdit = (EditDiveDetailsView) findViewById(R.id.diveDetailsEdit);
		diveDetailsEdit.setSelectListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent intent = new Intent(getApplicationContext(), DiveDetailsEditor.class);
				// The child editor opens read-only in STATE_READ and editable otherwise; its
				// result comes back through onActivityResult under EDIT_DIVE_DETAILS_REQUEST.
				intent.setAction(state == STATE_READ?Intent.ACTION_VIEW:Intent.ACTION_EDIT);
				intent.putExtra("DIVE_DETAILS", diveDetailsEdit.getDiveDetails());
				startActivityForResult(intent, EDIT_DIVE_DETAILS_REQUEST);
			}
		});

		diveProfileEdit = (EditDiveProfileView) findViewById(R.id.diveProfileEdit);
		diveProfileEdit.setSelectListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent intent = new Intent(getApplicationContext(), DiveProfileList.class);
				intent.setAction(state == STATE_READ?Intent.ACTION_VIEW:Intent.ACTION_EDIT);
				intent.putExtra("PROFILE_DATA", diveProfileEdit.getDiveProfileData());
				startActivityForResult(intent, EDIT_DIVE_PROFILE_REQUEST);
			}
		});

		visibilityEdit = (EditUpDownView) findViewById(R.id.diveVisibilityEdit);
		weightsEdit = (EditUpDownView) findViewById(R.id.diveWeightsEdit);
		pressureGroupStartEdit = (EditSelectionView) findViewById(R.id.divePressureGroupStartEdit);
		pressureGroupEndEdit = (EditSelectionView) findViewById(R.id.divePressureGroupEndEdit);
		referenceEdit = (EditText) findViewById(R.id.diveReferenceEdit);
		ratingEdit = (EditSelectionView) findViewById(R.id.diveRatingEdit);
		markerEdit = (EditSelectionView) findViewById(R.id.diveMarkerColorEdit);

		// The adapter goes on the spinner inside the marker view, so the markers loaded in
		// onCreate become its choices.
		Spinner s = ((Spinner) markerEdit.findViewById(R.id.editSelectionSpinner));
		MarkerArrayAdapter adapter = new MarkerArrayAdapter(this, R.layout.lt_marker_item,
				R.id.itemText, markers);
		s.setAdapter(adapter);

		typeEdit = (EditChoicesView) findViewById(R.id.diveTypeEdit);
		protectionEdit = (EditChoicesView) findViewById(R.id.diveExposureProtectionEdit);
		protectionThicknessEdit = (EditSelectionView) findViewById(R.id.diveExposureProtectionThicknessEdit);
		mixturePresetsText = (TextView) findViewById(R.id.diveMixturePresetsHdr);
		mixturePresetsEdit = (EditSelectionView) findViewById(R.id.diveMixturePresetsEdit);
		mixturePresetsEdit.setSelectListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each preset index writes three percentages that add up to 100; index 3 gives 21
				// + 35 + 44. Any other index leaves the values unchanged. The spinner's first
				// callback on layout is no choice of the user, so only a changed selection applies.
				final int selection = mixturePresetsEdit.getSelection();
				if (selection == mixturePresetSelection) {
					return;
				}
				mixturePresetSelection = selection;
				switch (selection) {
				case 0: // Air
	        		oxygenPercEdit.setValue(21.0);
	        		nitrogenPercEdit.setValue(79.0);
	        		heliumPercEdit.setValue(0.0);
					break;
				case 1: // Nitrox 32%
	        		oxygenPercEdit.setValue(32.0);
	        		nitrogenPercEdit.setValue(68.0);
	        		heliumPercEdit.setValue(0.0);
					break;
				case 2: // Nitrox 36%
	        		oxygenPercEdit.setValue(36.0);
	        		nitrogenPercEdit.setValue(64.0);
	        		heliumPercEdit.setValue(0.0);
					break;
				case 3: // Trimix 21/35
	        		oxygenPercEdit.setValue(21.0);
	        		heliumPercEdit.setValue(35.0);
	        		nitrogenPercEdit.setValue(44.0);
					break;
				case 4: // Trimix 18/45
	        		oxygenPercEdit.setValue(18.0);
	        		heliumPercEdit.setValue(45.0);
	        		nitrogenPercEdit.setValue(37.0);
					break;
				case 5: // Trimix 15/55
	        		oxygenPercEdit.setValue(15.0);
	        		heliumPercEdit.setValue(55.0);
	        		nitrogenPercEdit.setValue(30.0);
					break;
				default:
					break;
				}
			}
		});
		scubaTypeEdit = (EditSelectionView) findViewById(R.id.diveScubaTypeEdit);
		scubaTypeEdit.setSelectListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	        	// Visibility rules: type 0 shows only the pressures; type 1 shows the pressures
	        	// plus oxygen and nitrogen; type 2 shows oxygen, nitrogen, helium and both PPO2
	        	// set points but no pressures. The presets are only touched outside STATE_READ,
	        	// because setEnabled hides them in read mode.
	        	final int scubaType = scubaTypeEdit.getSelection();
	        	final boolean scubaTypeHasMixtures = selectedScubaTypeHasMixtures();
	        	final boolean showOxygenPerc = (scubaType == 1 ||
							  			   scubaType == 2);
	        	final boolean showNitrogenPerc = (scubaType == 1 ||
				   				 scubaType == 2);
	        	final boolean showHeliumPerc = (scubaType == 2);
	        	final boolean showPPO2SetPoints = (scubaType == 2);
	        	final boolean showPressureInformation = (scubaType == 0 || 
	        								 scubaType == 1);
	        	// Only show mixture presets when enabled in edit mode
				if (state != STATE_READ) {
					mixturePresetsText.setVisibility(scubaTypeHasMixtures?View.VISIBLE:View.GONE);
					mixturePresetsEdit.setVisibility(scubaTypeHasMixtures?View.VISIBLE:View.GONE);
				}

	        	pressureStartText.setVisibility(showPressureInformation?View.VISIBLE:View.GONE);
	        	pressureStartEdit.setVisibility(showPressureInformation?View.VISIBLE:View.GONE);
	        	pressureEndText.setVisibility(showPressureInformation?View.VISIBLE:View.GONE);
	        	pressureEndEdit.setVisibility(showPressureInformation?View.VISIBLE:View.GONE);
	        	oxygenPercText.setVisibility(showOxygenPerc?View.VISIBLE:View.GONE);
	                     oxygenPercEdit.setVisibility(showOxygenPerc?View.VISIBLE:View.GONE);
	        	nitrogenPercText.setVisibility(showNitrogenPerc?View.VISIBLE:View.GONE);
	        	nitrogenPercEdit.setVisibility(showNitrogenPerc?View.VISIBLE:View.GONE);
	        	heliumPercText.setVisibility(showHeliumPerc?View.VISIBLE:View.GONE);
	        	heliumPercEdit.setVisibility(showHeliumPerc?View.VISIBLE:View.GONE);
	        	lowPPO2Text.setVisibility(showPPO2SetPoints?View.VISIBLE:View.GONE);
	        	lowPPO2Edit.setVisibility(showPPO2SetPoints?View.VISIBLE:View.GONE);
	        	highPPO2Text.setVisibility(showPPO2SetPoints?View.VISIBLE:View.GONE);
	        	highPPO2Edit.setVisibility(showPPO2SetPoints?View.VISIBLE:View.GONE);
			}
		});

		this.coordinatesEdit = (EditCoordinatesView) findViewById(R.id.diveCoordinatesEdit);
		this.coordinatesEdit.setSelectCoordinatesListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent intent = new Intent(getApplicationContext(), Locator.class);
				intent.setAction(Intent.ACTION_EDIT);
				// Builds the address as "site, country" and adds the separator only when both
				// parts are non-empty: site "Reef" with country "X" gives "Reef, X", and an empty
				// site gives "X". The current coordinates are passed along so the locator starts
				// from them.
				StringBuilder sb = new StringBuilder(siteAutoCompleteEdit.getText().toString());
				final String country = countryAutoCompleteEdit.getText().toString();
				if (country.length() > 0) {
					sb.append((sb.length() > 0)?", ":"").append(country);
				}
				intent.putExtra("ADDRESS", sb.toString());
				intent.putExtra("LATITUDE", coordinatesEdit.getLat());
				intent.putExtra("LONGITUDE", coordinatesEdit.getLon());
				startActivityForResult(intent, PICK_DIVE_LOCATION_REQUEST);
			}
		});

		dateEdit = (EditDateView) findViewById(R.id.diveDateEdit);
		dateEdit.setSelectDateListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The date and time pickers are managed dialogs built in onCreateDialog from the
				// widget's current values.
				showDialog(DATE_DIALOG_ID);
            }
		});

		timeEdit = (EditTimeView) findViewById(R.id.diveTimeEdit);
		timeEdit.setSelectTimeListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
		});

		buddyEdit = (EditPersonView) findViewById(R.id.diveBuddyEdit);
		buddyEdit.setSelectPersonListener(new EditPersonView.OnClickListener() {
			public void onClick(View v) {
				// All three person fields use the same pick-contact intent; only the request code
				// tells onActivityResult which view gets the name.
				startActivityForResult(contactAccessor.getPickContactIntent(), PICK_CONTACT_REQUEST_BUDDY);
            }
		});

		guideEdit = (EditPersonView) findViewById(R.id.diveGuideEdit);
		guideEdit.setSelectPersonListener(new View.OnClickListener() {
			public void onClick(View v) {
                startActivityForResult(contactAccessor.getPickContactIntent(), PICK_CONTACT_REQUEST_GUIDE);
			}
		});

		instructorEdit = (EditPersonView) findViewById(R.id.diveInstructorEdit);
		instructorEdit.setSelectPersonListener(new View.OnClickListener() {
			public void onClick(View v) {
                startActivityForResult(contactAccessor.getPickContactIntent(), PICK_CONTACT_REQUEST_INSTRUCTOR);
			}
		});
		
		initAutoCompleteFields();
	}

	/**
	 * Read mode is implemented by removing clickability and focus from every input, not by
	 * disabling the views. The preset row's visibility is recomputed here because the scuba-type
	 * listener only updates it outside read mode. Focus moves to the site field when editing
	 * begins.
	 */
	private void setEnabled(final boolean enabled) {
		setEnabled(siteAutoCompleteEdit, enabled, enabled);
		setEnabled(countryAutoCompleteEdit, enabled, enabled);
		setEnabled(diveDetailsEdit, enabled, enabled);
		setEnabled(coordinatesEdit, enabled, enabled);
		setEnabled(dateEdit, enabled, enabled);
		setEnabled(timeEdit, enabled, enabled);
		setEnabled(buddyEdit, enabled, enabled);
		setEnabled(guideEdit, enabled, enabled);
		setEnabled(instructorEdit, enabled, enabled);
		setEnabled(pressureGroupStartEdit, enabled, enabled);
		setEnabled(pressureGroupEndEdit, enabled, enabled);
		setEnabled(referenceEdit, enabled, enabled);
		setEnabled(ratingEdit, enabled, enabled);
		setEnabled(markerEdit, enabled, enabled);
		setEnabled(typeEdit, enabled, enabled);
		setEnabled(protectionEdit, enabled, enabled);
		setEnabled(protectionThicknessEdit, enabled, enabled);
		setEnabled(scubaTypeEdit, enabled, enabled);
		setEnabled(oxygenPercEdit, enabled, enabled);
		setEnabled(nitrogenPercEdit, enabled, enabled);
		setEnabled(heliumPercEdit, enabled, enabled);
		setEnabled(lowPPO2Edit, enabled, enabled);
		setEnabled(highPPO2Edit, enabled, enabled);
		setEnabled(surfaceTimeEdit, enabled, enabled);
		setEnabled(bottomTimeEdit, enabled, enabled);
		setEnabled(diveProfileEdit, enabled, enabled);
		setEnabled(pressureStartEdit, enabled, enabled);
		setEnabled(pressureEndEdit, enabled, enabled);
		setEnabled(airTempEdit, enabled, enabled);
		setEnabled(bottomTempEdit, enabled, enabled);
		setEnabled(maxDepthEdit, enabled, enabled);
		setEnabled(visibilityEdit, enabled, enabled);
		setEnabled(weightsEdit, enabled, enabled);

                // Only show mixture presets when enabled in edit mode
		if (enabled) {
			final boolean scubaTypeHasMixtures = selectedScubaTypeHasMixtures();
			mixturePresetsText.setVisibility(scubaTypeHasMixtures?View.VISIBLE:View.GONE);
			mixturePresetsEdit.setVisibility(scubaTypeHasMixtures?View.VISIBLE:View.GONE);
			siteAutoCompleteEdit.requestFocus();
			siteAutoCompleteEdit.requestFocusFromTouch();
		}
		else {
			mixturePresetsText.setVisibility(View.GONE);
			mixturePresetsEdit.setVisibility(View.GONE);
		}
	}

	/**
	 * Callers here always pass the same value for enabled and focusable.
	 */
	private void setEnabled(View v, final boolean enabled, final boolean focusable) {
		v.setClickable(enabled);
		v.setFocusable(focusable);
		v.setFocusableInTouchMode(focusable);
	}
	
	/**
	 * Shared by setEnabled and the scuba-type listener, so the preset row follows the same rule in
	 * both places.
	 */
	private boolean selectedScubaTypeHasMixtures() {
		final int scubaType = scubaTypeEdit.getSelection();
		// Scuba types 1 and 2 use gas mixtures
    	return (scubaType == 1 ||
				   	   scubaType == 2);		
	}

	private void display(final Dive dive) {
		// A null dive resets only the site, country, details and coordinates; every other widget
		// keeps its value.
		if (dive == null) {
			clearDisplay();
		}
		else {
			siteAutoCompleteEdit.setTextKeepState(dive.getSite());
			countryAutoCompleteEdit.setTextKeepState(dive.getCountry());
			diveDetailsEdit.setDiveDetails(dive.getDetails());
			coordinatesEdit.setLat(dive.getLat());
			coordinatesEdit.setLon(dive.getLon());
			dateEdit.setYear(dive.getDateYear());
			dateEdit.setMonth(dive.getDateMonth());
			dateEdit.setDay(dive.getDateDayOfMonth());
			// updateDate and updateTime run after all parts are set, so the widget text is
			// refreshed once from a complete date or time.
			dateEdit.updateDate();
			timeEdit.setHour(dive.getTimeHour());
			timeEdit.setMinutes(dive.getTimeMinutes());
			timeEdit.updateTime();
			buddyEdit.setName(dive.getBuddyName());
			guideEdit.setName(dive.getGuideName());
			instructorEdit.setName(dive.getInstructorName());
			pressureGroupStartEdit.setSelection(dive.getPressureGroupStart());
			pressureGroupEndEdit.setSelection(dive.getPressureGroupEnd());
			referenceEdit.setText(dive.getReferenceOption());
			ratingEdit.setSelection(dive.getDiveRating());
			markerEdit.setSelectedId(dive.getMarker());
			typeEdit.setChoices(dive.getDiveType());
			protectionEdit.setChoices(dive.getExposureProtectionOptions());
			protectionThicknessEdit.setSelection(dive.getExposureThicknessOption());
			scubaTypeEdit.setSelection(dive.getScubaTypeOption());
			oxygenPercEdit.setValue(dive.getOxygenPercOption());
			nitrogenPercEdit.setValue(dive.getNitrogenPercOption());
			heliumPercEdit.setValue(dive.getHeliumPercOption());
			lowPPO2Edit.setValue(dive.getLowPPO2SetPointOption());
			highPPO2Edit.setValue(dive.getHighPPO2SetPointOption());
			surfaceTimeEdit.setValue(dive.getSurfaceInterval());
			bottomTimeEdit.setValue(dive.getBottomTime());
			diveProfileEdit.setDiveProfile(dive.getDiveProfileOption());
			// Measured values are stored metric and converted for display. retrieveFromDisplay
			// calls toMetrics with the same type and precision arguments, so a display/retrieve
			// round trip uses matching conversions.
			pressureStartEdit.setValue(UnitConverter.fromMetrics(displayedUnitSystem, UnitConverter.PRESSURE, dive.getPressureStart(), 8));
			pressureEndEdit.setValue(UnitConverter.fromMetrics(displayedUnitSystem, UnitConverter.PRESSURE, dive.getPressureEnd(), 8));
			airTempEdit.setValue(UnitConverter.fromMetrics(displayedUnitSystem, UnitConverter.TEMPERATURE, dive.getAirTemp(), 5));
			bottomTempEdit.setValue(UnitConverter.fromMetrics(displayedUnitSystem, UnitConverter.TEMPERATURE, dive.getBottomTemp(), 5));
			maxDepthEdit.setValue(UnitConverter.fromMetrics(displayedUnitSystem, UnitConverter.LENGTH, dive.getMaxDepth(), 5));
			visibilityEdit.setValue(UnitConverter.fromMetrics(displayedUnitSystem, UnitConverter.LENGTH, dive.getVisibility(), 5));
			weightsEdit.setValue(UnitConverter.fromMetrics(displayedUnitSystem, UnitConverter.WEIGHT, dive.getWeights(), 5));
		}		
	}
	
	/**
	 * Always builds a fresh Dive from the widgets, independent of the cursor. Gas percentages,
	 * surface interval and bottom time are read through getIntValue, the PPO2 set points and
	 * measured values through getValue, and the marker id is narrowed with an int cast.
	 */
	private Dive retrieveFromDisplay() {
		Dive dive = new Dive();
		
		dive.setSite(siteAutoCompleteEdit.getText().toString());
		dive.setCountry(countryAutoCompleteEdit.getText().toString());
		dive.setDetails(diveDetailsEdit.getDiveDetails());

		dive.setLat(coordinatesEdit.getLat());
		dive.setLon(coordinatesEdit.getLon());
		dive.setDateYear(dateEdit.getYear());
		dive.setDateMonth(dateEdit.getMonth());
		dive.setDateDayOfMonth(dateEdit.getDay());
		dive.setTimeHour(timeEdit.getHour());
		dive.setTimeMinutes(timeEdit.getMinutes());

		dive.setBuddyName(buddyEdit.getName());
		dive.setGuideName(guideEdit.getName());
		dive.setInstructorName(instructorEdit.getName());

		dive.setPressureGroupStart(pressureGroupStartEdit.getSelection());
		dive.setPressureGroupEnd(pressureGroupEndEdit.getSelection());
		dive.setReferenceOption(referenceEdit.getText().toString());
		dive.setDiveRating(ratingEdit.getSelection());
		dive.setMarker((int)markerEdit.getSelectedId());
		dive.setDiveType(typeEdit.getChoices());
		dive.setExposureProtectionOptions(protectionEdit.getChoices());
		dive.setExposureThicknessOption(protectionThicknessEdit.getSelection());
		dive.setScubaTypeOption(scubaTypeEdit.getSelection());
		dive.setOxygenPercOption(oxygenPercEdit.getIntValue());
		dive.setNitrogenPercOption(nitrogenPercEdit.getIntValue());
		dive.setHeliumPercOption(heliumPercEdit.getIntValue());
		dive.setLowPPO2SetPointOption(lowPPO2Edit.getValue());
		dive.setHighPPO2SetPointOption(highPPO2Edit.getValue());
		dive.setSurfaceInterval(surfaceTimeEdit.getIntValue());
		dive.setBottomTime(bottomTimeEdit.getIntValue());
		dive.setDiveProfileOption(diveProfileEdit.getDiveProfile());
		dive.setPressureStart(UnitConverter.toMetrics(displayedUnitSystem, UnitConverter.PRESSURE, pressureStartEdit.getValue(), 8));
		dive.setPressureEnd(UnitConverter.toMetrics(displayedUnitSystem, UnitConverter.PRESSURE, pressureEndEdit.getValue(), 8));
		dive.setAirTemp(UnitConverter.toMetrics(displayedUnitSystem, UnitConverter.TEMPERATURE, airTempEdit.getValue(), 5));
		dive.setBottomTemp(UnitConverter.toMetrics(displayedUnitSystem, UnitConverter.TEMPERATURE, bottomTempEdit.getValue(), 5));
		dive.setMaxDepth(UnitConverter.toMetrics(displayedUnitSystem, UnitConverter.LENGTH, maxDepthEdit.getValue(), 5));
		dive.setVisibility(UnitConverter.toMetrics(displayedUnitSystem, UnitConverter.LENGTH, visibilityEdit.getValue(), 5));
		dive.setWeights(UnitConverter.toMetrics(displayedUnitSystem, UnitConverter.WEIGHT, weightsEdit.getValue(), 5));
				
		return dive;
	}	
	
	private void clearDisplay() {
		siteAutoCompleteEdit.setText("");
		countryAutoCompleteEdit.setText("");
		diveDetailsEdit.setDiveDetails("");
		coordinatesEdit.clear();
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each accepted result updates one widget and then writes the whole display at once, so a
		// value picked in a child screen survives even if the user leaves without another save.
		if (requestCode == EDIT_DIVE_DETAILS_REQUEST) {
			if (resultCode == RESULT_OK && data != null) {
				final String diveDetails = data.getStringExtra("DIVE_DETAILS");
				diveDetailsEdit.setDiveDetails(diveDetails);
				
				// Also save the dive details into the database immediately
				final Dive dive = retrieveFromDisplay();
				final ContentValues values = dive.createContentValues();
				getContentResolver().update(uri, values, null/* where */, null/* where arg */);
			}
		}
		
		if (requestCode == EDIT_DIVE_PROFILE_REQUEST) {
			if (resultCode == RESULT_OK && data != null) {
				final String diveProfileData = data.getStringExtra("PROFILE_DATA");
				diveProfileEdit.setDiveProfileData(diveProfileData);
				
				// Also save the dive profile data into the database immediately
				final Dive dive = retrieveFromDisplay();
				final ContentValues values = dive.createContentValues();
				getContentResolver().update(uri, values, null/* where */, null/* where arg */);
			}
		}
		else if (requestCode == PICK_DIVE_LOCATION_REQUEST) {
			if (resultCode == RESULT_OK && data != null) {
				// Missing extras fall back to 0.0, which replaces the previous coordinates.
				coordinatesEdit.setLat(data.getDoubleExtra("LATITUDE", 0.0));
				coordinatesEdit.setLon(data.getDoubleExtra("LONGITUDE", 0.0));
				
				// Also save the location coordinates into the database immediately
				final Dive dive = retrieveFromDisplay();
				final ContentValues values = dive.createContentValues();
				getContentResolver().update(uri, values, null/* where */, null/* where arg */);
			}
		}
		else {
			// Only an OK result picks a target view; a cancelled pick, missing data or a null
			// contact leaves the fields and the row unchanged.
			EditPersonView v = null;
			if (requestCode == PICK_CONTACT_REQUEST_BUDDY && resultCode == RESULT_OK) {
				v = (EditPersonView) findViewById(R.id.diveBuddyEdit);
			}
			if (requestCode == PICK_CONTACT_REQUEST_GUIDE && resultCode == RESULT_OK) {
				v = (EditPersonView) findViewById(R.id.diveGuideEdit);
			}
			if (requestCode == PICK_CONTACT_REQUEST_INSTRUCTOR && resultCode == RESULT_OK) {
				v = (EditPersonView) findViewById(R.id.diveInstructorEdit);
			}
			if (v != null && data != null) {
				ContactInfo contactInfo = contactAccessor.loadContact(getContentResolver(), data.getData());
				if (contactInfo != null) {
					v.setName(contactInfo.getDisplayName());
					
					// Also save the dive info into the database immediately
					final Dive dive = retrieveFromDisplay();
					final ContentValues values = dive.createContentValues();
					getContentResolver().update(uri, values, null/* where */, null/* where arg */);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dlg = null;
	    switch (id) {
	    	case DATE_DIALOG_ID:
		        // Initial values come from the date and time widgets at the moment the dialog is
		        // created.
		        dlg = new DatePickerDialog(this, dateSetListener, dateEdit.getYear(), dateEdit.getMonth(), dateEdit.getDay());
	        	break;
	    	case TIME_DIALOG_ID:
		        dlg = new TimePickerDialog(this, timeSetListener, timeEdit.getHour(), timeEdit.getMinutes(), is24hourTimeFormat());
	        	break;
	    	case DIALOG_BUY_KEY:
	    		dlg = createBuyAppDialog();
	    }
	    return dlg;
	}
	
    /**
     * Formats the current time with the default locale's time format and looks for either AM/PM
     * marker; for example, "3:45:00 PM" contains "PM", which gives false and a 12-hour picker.
     * With no markers found the result is true.
     */
    private boolean is24hourTimeFormat() {
    	boolean result = true;
		String now = DateFormat.getTimeInstance().format(new Date());
		DateFormatSymbols dfs = new DateFormatSymbols();
		if (dfs != null) {
			String[] ampm = dfs.getAmPmStrings();
			if (ampm != null) {
				if (now.contains(ampm[0]) || now.contains(ampm[1])) {
					result = false;
				}
				else {
					result = true;
				}
			}				
		}
		return result;    	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit_menuitem).setShortcut('1', 'e').setIcon(
				android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_ITEM_SAVE, 0, R.string.save_menuitem).setShortcut('2', 's').setIcon(
				android.R.drawable.ic_menu_save);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete).setShortcut('3', 'd').setIcon(
				android.R.drawable.ic_menu_delete);
		menu.add(0, MENU_ITEM_DISCARD, 0, R.string.menu_discard).setShortcut('4', 'r').setIcon(
				android.R.drawable.ic_menu_revert);

		// Share is only added in pro mode and pictures only when the search app was detected, so
		// an item missing from the menu shows up as null in onPrepareOptionsMenu.
		if (Preferences.isProModeEnabled(this)) {
			 // Add a menu item to send the dive to another window
			menu.add(0, MENU_ITEM_SHARE, 0, R.string.share_dive)
				.setShortcut('5', 't').setIcon(android.R.drawable.ic_menu_share);
		}

		if (fishIdInstalled) {
			 // Add a menu item to show the pictures matching the dive
			menu.add(0, MENU_ITEM_PICTURES, 0, R.string.show_dive_pictures)
					.setShortcut('6', 'p').setIcon(android.R.drawable.ic_menu_gallery);
		}
		
		// Generate any additional actions that can be performed on the
		// dive.  In a normal install, there are no additional
		// actions found here, but this allows other applications to extend
		// our menu with their own actions.
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(this, DiveEditor.class), null, intent, 0, null);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Edit shows only in read mode; save, delete and discard show only while editing,
		// inserting or copying.
		menu.findItem(MENU_ITEM_EDIT).setVisible(state == STATE_READ);
		menu.findItem(MENU_ITEM_SAVE).setVisible(state != STATE_READ);
		menu.findItem(MENU_ITEM_DELETE).setVisible(state != STATE_READ);
		menu.findItem(MENU_ITEM_DISCARD).setVisible(state != STATE_READ);

		MenuItem sharedDiveMenuItem = menu.findItem(MENU_ITEM_SHARE);
		// The null checks cover the two items that onCreateOptionsMenu adds only conditionally.
		if (sharedDiveMenuItem != null) {
			sharedDiveMenuItem.setVisible(state == STATE_READ);
		}

		MenuItem showDivePicturesMenuItem = menu.findItem(MENU_ITEM_PICTURES);
		if (showDivePicturesMenuItem != null) {
			showDivePicturesMenuItem.setVisible(state == STATE_READ);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ITEM_EDIT :
				state = STATE_EDIT;
				updateViewMode(true/* enable */);
				break;
			case MENU_ITEM_SAVE :
				savedDive = retrieveFromDisplay();
				getContentResolver().update(uri, savedDive.createContentValues(), null/* where */, null/* where arg */);
				state = STATE_READ;
				updateViewMode(false/* enable */);
				break;
			case MENU_ITEM_DELETE :
				// deleteDive clears the cursor, so the onPause that follows finish writes nothing
				// and does not recreate the deleted values.
				deleteDive();
				finish();
				break;
			case MENU_ITEM_SHARE :
				createShareDiveDialog(uri).show();
				break;
			case MENU_ITEM_PICTURES:
				startFishIdSearchActivity(uri);
				break;
			case MENU_ITEM_DISCARD :
				// Fall through
			case MENU_ITEM_REVERT :
				cancelDive();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The index of the chosen item is passed on as the message format for the text export.
	 */
	private Dialog createShareDiveDialog(final Uri diveUri) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		String items[] = getResources().getStringArray(R.array.share_dive_options);
		ad.setTitle(getText(R.string.share_dive_dialog_title));
		ad.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				shareDiveInfo(diveUri, which);
			}
		});
		return ad.create();
	}

	private void shareDiveInfo(final Uri diveUri, final int messageFormat) {
		Dive dive = null;
		// A plain query, closed in finally, so sharing reads the stored row rather than any
		// unsaved widget values; a missing row or an exception shares nothing.
		final Cursor c = getContentResolver().query(diveUri,
				Dive.PROJECTION,
				null/* selection */,
				null/* selectionArgs */,
				null/* sortOrder */);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					dive = new Dive(c);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				c.close();
			}
		}

		if (dive != null) {
			final TextExporter exporter = new TextExporter(this);
			final Intent intent = new Intent(Intent.ACTION_SEND);

			// Format 0 uses a fixed subject tag; any other format puts the site name into the
			// subject template.
			if (messageFormat == 0) {
				intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.share_dive_subject_tag).toString());
			}
			else {
				intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getText(R.string.share_dive_subject_site).toString(), dive.getSite()));
			}
			intent.putExtra(Intent.EXTRA_TEXT, exporter.diveAsPlainText(dive, messageFormat));
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, getText(R.string.share_dive)));
		}
	}

	private void startFishIdSearchActivity(final Uri diveUri) {
		// The early return keeps this a no-op when the search app was not found at the last
		// resume.
		if (!fishIdInstalled) {
			return;
		}

		Dive dive = null;

		Cursor c = getContentResolver().query(diveUri, Dive.PROJECTION, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					 dive = new Dive();
					 dive.readFromCursor(c);
				}
			}
			catch (Exception e) {
				// Exceptions reading from the database, just display that the dive cannot be retrieved
				Log.e(TAG, "Reading the dive failed", e);
				dive = null;
				Toast.makeText(this, R.string.dive_read_error_message, Toast.LENGTH_LONG).show();
			}
			finally {
				c.close();
			}
		}

		if (dive != null) {
			try {
				// Site, country, date and time go to the search activity as separate extras; any
				// exception while starting it is reported with a toast.
				final Intent i = new Intent(Intent.ACTION_SEARCH, Uri
						.parse(FISHID_CONTENT_URI));
				i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_SITE, dive.getSite());
				i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_COUNTRY, dive.getCountry());
				i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_YEAR, dive.getDateYear());
				i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_MONTH, dive.getDateMonth());
				i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_DAY, dive.getDateDayOfMonth());
				i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_HOUR, dive.getTimeHour());
				i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_MINUTES, dive.getTimeMinutes());
				startActivity(i);
			}
			catch (Exception e) {
				// The Fish Id search could not be started
				Toast.makeText(this, R.string.failed_to_start_fishid_app_msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Undoes the session according to state. READ only releases the cursor. EDIT writes savedDive
	 * back over the row. INSERT and COPY delete the row they created. Setting cursor to null stops
	 * the autosave in the following onPause from overwriting the restored or deleted row with the
	 * widget values.
	 */
	private final void cancelDive() {
		if (cursor != null) {
			if (state == STATE_READ) {
				cursor.close();
				cursor = null;
			}
			else if (state == STATE_EDIT) {
				cursor.close();
				cursor = null;
				if (savedDive != null) {
					final ContentValues values = savedDive.createContentValues();
					getContentResolver().update(uri, values, null/* where */, null/* where arg */);
				}
			}
			else if (state == STATE_INSERT || state == STATE_COPY) {
				deleteDive();
			}
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Acts only while a cursor exists; once it runs, cursor is null and later onPause, cancelDive
	 * and deleteDive calls skip all writes.
	 */
	private final void deleteDive() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
			getContentResolver().delete(uri, null/* where */, null/* where arg */);
			clearDisplay();
		}
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = 
	         new DatePickerDialog.OnDateSetListener() {
	
	     // The picker's monthOfYear is zero-based and is stored as-is; onCreateDialog hands
	     // getMonth() back to the picker, so both directions use the same base.
	     public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	 dateEdit.setYear(year);
        	 dateEdit.setMonth(monthOfYear);
        	 dateEdit.setDay(dayOfMonth);
	         dateEdit.updateDate();
	     }
	};

	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {	
	     public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	 // Hour is in 24-hour form whatever the picker displays; updateTime refreshes the
        	 // widget text once both parts are set.
        	 timeEdit.setHour(hourOfDay);
        	 timeEdit.setMinutes(minute);
	         timeEdit.updateTime();
	     }
	};
}
