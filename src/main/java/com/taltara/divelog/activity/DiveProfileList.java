/*
 * Holds a dive profile as a list of time and depth steps, shows it in a list, and returns the
 * whole profile as a string. The profile arrives as a string extra or from the saved bundle and is
 * parsed into a DiveProfile. Single steps are viewed, edited or created by starting
 * DiveProfileEditor for a result; _editPosition remembers which row the result belongs to.
 * onActivityResult either overwrites the item at that position or appends a new one, then rebuilds
 * the adapter. The save button and the back key serialize the profile back into the same extra
 * key.
 */
package com.taltara.divelog.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.model.DiveProfile;
import com.taltara.divelog.model.DiveProfileItem;
import com.taltara.divelog.provider.UnitConverter;

import java.util.ArrayList;

/**
 * Provides an activity that allows viewing the contents of a
 * DiveProfile field in the DiveDetails object. It allows a list 
 * of items, to which new items can be added, selected ones can
 * be edited, and items can be removed. 
 * 
 * It will return the complete DiveProfile as a string, for other
 * parts of the application to save it as necessary.
 */
public class DiveProfileList extends ListActivity {
	// debugging
	private static final String TAG = "DiveProfileList";
	private static final boolean D = false;

	// persistence
	private static final String INSTANCE_STATE_KEY_STATE = "STATE";
	private static final String INSTANCE_STATE_KEY_EDIT_POSITION = "EDIT_POSITION";
	private static final String INSTANCE_STATE_KEY_INSERTED_BLANK = "INSERTED_BLANK";
	/**
	 * The bundle key and the public intent key share the same string, but they are used in
	 * separate stores.
	 */
	private static final String INSTANCE_STATE_KEY_PROFILE_DATA_METRICS = "PROFILE_DATA";

	// inter-activity communication 
	private static final int EDIT_PROFILE_STEP_DATA_REQUEST = 0;
	/**
	 * Public key under which the serialized profile is both received in the starting intent and
	 * returned in the result.
	 */
	public static final String INTENT_EXTRA_KEY_PROFILE_DATA_METRICS = "PROFILE_DATA";

	private static final int MENU_ITEM_INSERT = Menu.FIRST;
	private static final int MENU_ITEM_INSERT_BEFORE = Menu.FIRST + 1;
	private static final int MENU_ITEM_EDIT = Menu.FIRST + 2;
	private static final int MENU_ITEM_DELETE = Menu.FIRST + 3;

	// data
	private DiveProfile _diveProfile;
	/**
	 * Holds the raw profile string from the intent or bundle; it stays null when the intent has no
	 * such extra.
	 */
	private String _oldData = "";

	// editing state 
	private int _editPosition;
	/**
	 * True while the blank step of an insert-before waits for the editor; a cancelled editor
	 * removes it again.
	 */
	private boolean _insertedBlank;
	/**
	 * 0 selects the metric format in the row adapter; any other value selects the imperial one.
	 */
	private int _displayedUnitSystem;
	
	/**
	 * Editor state: disable editing item / enable editing item
	 */
	private static final int STATE_READ = 0;
	private static final int STATE_EDIT = 1;
	private int _state;
	
	// UI elements for view and editing
	private ImageButton _rightButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_diveProfile = new DiveProfile();

		// get unit system to use for displaying values
		SharedPreferences preferences = getSharedPreferences("USER_PREFERENCE", Context.MODE_PRIVATE);
		_displayedUnitSystem = preferences.getInt("PREF_UNIT_SYSTEM", UnitConverter.METRIC_UNITS);

		Intent intent = getIntent();

		// New instances start in read mode for ACTION_VIEW and in edit mode otherwise; a restored
		// bundle can change this.
		_state = Intent.ACTION_VIEW.equals(intent.getAction()) ? STATE_READ : STATE_EDIT;
		if (savedInstanceState != null) {
			_oldData = savedInstanceState.getString(INSTANCE_STATE_KEY_PROFILE_DATA_METRICS);
			// Restored so that a result from an editor started before recreation still lands on
			// the right row.
			_editPosition = savedInstanceState.getInt(INSTANCE_STATE_KEY_EDIT_POSITION);
			_insertedBlank = savedInstanceState.getBoolean(INSTANCE_STATE_KEY_INSERTED_BLANK);
			_state = savedInstanceState.getInt(INSTANCE_STATE_KEY_STATE,_state);
		} else {
			_oldData = intent.getStringExtra(INTENT_EXTRA_KEY_PROFILE_DATA_METRICS);
			_editPosition = 0;
		}

		if (_oldData != null) {
			// Skipped when no data was passed, leaving the freshly created empty profile.
			_diveProfile.assignFromString(UnitConverter.METRIC_UNITS, _oldData);
		}
		
		// activity initialization
		setContentView(R.layout.lt_dive_profile_list);
		_rightButton = (ImageButton) findViewById(R.id.diveProfileListSaveButton);
		initFunctionButtons();
		
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		// Routes long presses on rows to onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Preferences.setPreferredTheme(findViewById(R.id.diveProfileListRootLayout));
		
		// The adapter is rebuilt on every resume, so changes to _diveProfile made while paused
		// show up.
		updateList();
		// Statistics are computed here and after a delete, so an edited step is reflected the next
		// time the activity resumes.
		updateListStatistics();
		updateViewMode(_state == STATE_EDIT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current, possibly edited profile rather than _oldData, so edits survive
		// recreation.
		outState.putString(INSTANCE_STATE_KEY_PROFILE_DATA_METRICS, _diveProfile.assignToString());
		outState.putInt(INSTANCE_STATE_KEY_EDIT_POSITION, _editPosition);
		outState.putBoolean(INSTANCE_STATE_KEY_INSERTED_BLANK, _insertedBlank);
		outState.putInt(INSTANCE_STATE_KEY_STATE, _state);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Regaining focus, for example when returning from the editor, rebuilds the list from
			// the current profile.
			updateList();
		}
	}


	/*
	 * List
	 * listListener
	 * UpdateList
	 * GetView
	 * List statistics
	 * GetView statistics
	 */

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(
				getApplicationContext(), 
				DiveProfileEditor.class); 

		DiveProfileItem item = _diveProfile.get(position);
		if (item != null) {
			_editPosition = position;
			// A tap opens the step read-only; the editor can still be switched to edit mode and
			// return a changed step.
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra(
					DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_TIME_METRIC, 
					item.getTime());
			intent.putExtra(
					DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_DEPTH_METRIC, 
					item.getDepth());
			startActivityForResult(intent,EDIT_PROFILE_STEP_DATA_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case EDIT_PROFILE_STEP_DATA_REQUEST:
			// Results are applied only when _editPosition is not -1; it is reset below after every
			// result, so each request is applied at most once.
			if ((resultCode == Activity.RESULT_OK) && (data != null) && (_editPosition != -1)) {
				DiveProfileItem item;
				
				// replace existing item
				if (_editPosition < _diveProfile.size()) {
					item = _diveProfile.get(_editPosition);
				} 
				// create new item
				else {
					// A position equal to the size, as used by the append actions, adds the step
					// at the end.
					item = new DiveProfileItem();
					_diveProfile.add(item);
				}

				// The editor returns metric values, so they are stored as is.
				item.setTime(
						data.getDoubleExtra(
								DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_TIME_METRIC, 0));
				item.setDepth(
						data.getDoubleExtra(
								DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_DEPTH_METRIC, 0));
				updateList();
			} 
			// A cancelled insert-before takes its blank step out again.
			else if (_insertedBlank && (_editPosition != -1)) {
				_diveProfile.remove(_editPosition);
				updateList();
			}
			// Reset regardless of the result code, so a cancelled editor leaves no pending target.
			_insertedBlank = false;
			_editPosition = -1;
			break;
		}
	}

	/*
	 * Menu creation
	 */

	/**
	 * Called once by the framework to create user menus. Static menu items are
	 * created here, dynamic ones in onPrepareOptionsMenu
	 * 
	 * @param menu
	 *            Passed by the framework, the menu to create items in
	 * @return True if the menu is to be displayed, false if it is to be
	 *         suppressed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ITEM_INSERT, 0, R.string.add_new_profile_step)
		.setShortcut('2', 'i')
		.setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_ITEM_INSERT_BEFORE, 0, R.string.add_new_profile_step_before)
		.setShortcut('1', 'b')
		.setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit_profile_step)
		.setShortcut('5', 'e')
		.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.remove_profile_step)
		.setShortcut('0', 'd')
		.setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	/* 
	 * Menu update
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Edit, delete and insert-before need a selected row, which getSelectedItemId reports only
		// when the list has a selection (for example through key navigation), not after a touch.
		boolean enabled = (_diveProfile.size() > 0) && (getSelectedItemId() >= 0);
		menu.findItem(MENU_ITEM_EDIT).setEnabled(_state != STATE_READ && enabled);
		menu.findItem(MENU_ITEM_DELETE).setEnabled(_state != STATE_READ && enabled);
		
		// Appending needs no selection, only edit mode.
		menu.findItem(MENU_ITEM_INSERT).setEnabled(_state != STATE_READ);
		menu.findItem(MENU_ITEM_INSERT_BEFORE).setEnabled(_state != STATE_READ && enabled);
		
		return true;
	}

	/*
	 * Menu selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// determine current selected item
		int position = getSelectedItemPosition();
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
			Intent intent = new Intent(
					getApplicationContext(), 
					DiveProfileEditor.class); 

			DiveProfileItem diveProfileItem = _diveProfile.get(getSelectedItemPosition());
			if (diveProfileItem != null) {
				_editPosition = position;
				intent.setAction(Intent.ACTION_EDIT);
				intent.putExtra(
						DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_TIME_METRIC, 
						diveProfileItem.getTime());
				intent.putExtra(
						DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_DEPTH_METRIC, 
						diveProfileItem.getDepth());
				startActivityForResult(intent,EDIT_PROFILE_STEP_DATA_REQUEST);
			}			
			break;
		case MENU_ITEM_INSERT:
			// Passing the current size makes onActivityResult append the new step.
			startNewProfileStepActivityForResult(_diveProfile.size());
			break;
		case MENU_ITEM_INSERT_BEFORE:
			diveProfileItem = new DiveProfileItem();
			// A blank item is inserted first so the position exists when the editor's result
			// arrives.
			_diveProfile.add(position, diveProfileItem);
			_insertedBlank = true;
			startNewProfileStepActivityForResult(position);
			break;
		case MENU_ITEM_DELETE:
			// Bounds check keeps a missing selection from reaching remove.
			if ((position >= 0) && (position < _diveProfile.size())){
				_diveProfile.remove(position);
				updateList();
				updateListStatistics();
			}
			break;
		default:
			// Unknown items go to the base class, whose answer becomes the return value.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// allow context menu when editing only
		if (_state != STATE_READ) {
			menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit_profile_step);
			menu.add(0, MENU_ITEM_INSERT_BEFORE, 0, R.string.add_new_profile_step_before);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.remove_profile_step);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		boolean handled = true;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuinfo", e);
			return false;
		}
		// determine current selected item
		int position = info.position;
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
			Intent intent = new Intent(
					getApplicationContext(), 
					DiveProfileEditor.class); 

			// Same flow as the options menu, but based on the pressed row.
			DiveProfileItem diveProfileItem = _diveProfile.get(position);
			if (diveProfileItem != null) {
				_editPosition = position;
				intent.setAction(Intent.ACTION_EDIT);
				intent.putExtra(
						DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_TIME_METRIC, 
						diveProfileItem.getTime());
				intent.putExtra(
						DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_DEPTH_METRIC, 
						diveProfileItem.getDepth());
				startActivityForResult(intent,EDIT_PROFILE_STEP_DATA_REQUEST);
			}			
			break;
		case MENU_ITEM_INSERT_BEFORE:
			DiveProfileItem newDiveProfileItem = new DiveProfileItem();
			_diveProfile.add(position, newDiveProfileItem);
			_insertedBlank = true;
			startNewProfileStepActivityForResult(position);
			break;
		case MENU_ITEM_DELETE:
			if ((position >= 0) && (position < _diveProfile.size())){
				_diveProfile.remove(position);
				updateList();
				updateListStatistics();
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Opens the editor in edit mode with zero time and depth; the given position decides where the
	 * result goes.
	 */
	private void startNewProfileStepActivityForResult(int position) {
		Intent intent = new Intent(
				getApplicationContext(), 
				DiveProfileEditor.class); 
		_editPosition = position;
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra(
				DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_TIME_METRIC, 
				0.0);
		intent.putExtra(
				DiveProfileEditor.INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_DEPTH_METRIC, 
				0.0);
		startActivityForResult(intent,EDIT_PROFILE_STEP_DATA_REQUEST);
	}

	
	/*
	 * Key
	 * Initialization
	 */
	private void initFunctionButtons() {
		// editing
		ImageButton button = (ImageButton) findViewById(R.id.diveProfileListCancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		button = (ImageButton) findViewById(R.id.diveProfileListNewItemButton);
		// Visibility is decided once, from the state at creation; updateViewMode does not change
		// it later.
		button.setVisibility(_state == STATE_EDIT ? View.VISIBLE : View.GONE );
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startNewProfileStepActivityForResult(_diveProfile.size());
			}
		});
		
		_rightButton = (ImageButton) findViewById(R.id.diveProfileListSaveButton);
		_rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// switch to edit mode
				if (_state == STATE_READ) {
					_state = STATE_EDIT;
					updateViewMode(true);
				} 
				// return the edited profile
				else if (_state == STATE_EDIT) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra(INTENT_EXTRA_KEY_PROFILE_DATA_METRICS, _diveProfile.assignToString());
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				} else {
					// Reached only when a restored bundle set a state other than the two values.
					finish();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		// Back always returns the current profile with RESULT_OK, in read mode too.
		resultIntent.putExtra(INTENT_EXTRA_KEY_PROFILE_DATA_METRICS, _diveProfile.assignToString());
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}	
	
	private void updateViewMode(boolean isEditing) {
		if (isEditing) {
			_rightButton.setImageResource(R.drawable.ok);
		} else {
			_rightButton.setImageResource(R.drawable.edit);
		}
	}	
	
	private void updateList() {
		// A new adapter is created on each call instead of notifying an existing one; it wraps the
		// live profile list.
		setListAdapter(new DiveProfileItemAdapter(this, 
				R.layout.li_dive_profile_list, _diveProfile));
	}
	
	/*
	 * Statistics display
	 */
	private void updateListStatistics() {
		LinearLayout l = (LinearLayout) findViewById(R.id.diveProfileListStatisticsLayout);
		// Statistics are shown only in pro mode; otherwise the layout is hidden.
		boolean isProModeEnabled = Preferences.isProModeEnabled(this);
		if (!isProModeEnabled) {
			l.setVisibility(View.GONE);
		} else {
			l.setVisibility(View.VISIBLE);
			// For 135 minutes, hours = floor(135/60) = 2 and minutes = floor(135 - 120) = 15; for
			// 90.7, the result is 1 and 30.
			double totalStopTime = _diveProfile.getTotalDiveTime();
			int totalStops = _diveProfile.size();

			// nr of steps
			TextView tv = (TextView) findViewById(R.id.diveProfileListNrOfStepsText);
			tv.setText(String.format(getText(R.string.format_nr_of_stops).toString(), totalStops));

			// total time
			TextView totalTimeText = (TextView) findViewById(R.id.diveProfileListTotalTimeText);
			int hours = (int) Math.floor(totalStopTime / 60);
			int minutes = (int) Math.floor(totalStopTime - hours * 60);
			totalTimeText.setText(String.format(getText(R.string.format_acc_stop_time_h_m).toString(), hours, minutes));
		}
	}
	
	/**
	 * Renders each step as one formatted text line, chosen between the metric and imperial format
	 * when the adapter is built.
	 */
	private class DiveProfileItemAdapter extends ArrayAdapter<DiveProfileItem> {

		private ArrayList<DiveProfileItem> items;
		private String dataFormat;

		public DiveProfileItemAdapter(Context context, int textViewResourceId, ArrayList<DiveProfileItem> items) {
			super(context, textViewResourceId, items);
			// Keeps the same list the profile uses, so the rows always reflect the live profile;
			// DiveProfile is passed here as an ArrayList of items.
			this.items = items;

			// metric units
			if (_displayedUnitSystem == UnitConverter.METRIC_UNITS) {
				dataFormat = context.getString(R.string.format_dive_profile_data_metric);
			} else {
				dataFormat = context.getString(R.string.format_dive_profile_data_imperial);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view when the list supplies one; otherwise it inflates a new
			// one.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.li_dive_profile_list, null);
			}
			DiveProfileItem item = items.get(position);
			if (item != null) {
				TextView tv = (TextView) v.findViewById(R.id.diveProfileListItemText1);
				if (tv != null) {
					// Time is shown as stored, while depth is converted from metric to the
					// displayed unit just for display.
					tv.setText(String.format(dataFormat, 
							item.getTime(),
							UnitConverter.fromMetrics(_displayedUnitSystem, UnitConverter.LENGTH, item.getDepth(), 8)
					));
				}
			}
			return v;
		}
	}


}
