/*
 * Shows one dive profile step's time and depth, lets the user switch between reading and editing,
 * and hands the values back to the caller. The caller's intent action sets the starting mode, and
 * a restored bundle overrides it. Depth travels in intents and bundles in metric units but is
 * shown in the user's unit system: it is converted on the way in and converted back on the way
 * out. The right button and the options menu move between the two states. The right button in edit
 * mode and the back key both finish with RESULT_OK and both values under the public extra keys.
 */
package com.taltara.divelog.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.provider.UnitConverter;
import com.taltara.divelog.view.EditUpDownView;

/**
 * Provides an activity that allows viewing the contents of a
 * DiveProfile field in the DiveDetails object. It allows to edit 
 * a single DiveProfile item at a time. 
 * 
 */
public class DiveProfileEditor extends Activity {
	// debugging
	private static final String TAG = "DiveProfileEditor";
	private static final boolean D = false;

	// persistence
	private static final String INSTANCE_STATE_KEY_TIME_METRIC = "TIME";
	/**
	 * Bundle keys for recreation; the value saved under the depth key is metric and gets converted
	 * again in onCreate, so the view value survives a round trip.
	 */
	private static final String INSTANCE_STATE_KEY_DEPTH_METRIC = "DEPTH";
	private static final String INSTANCE_STATE_KEY_STATE = "STATE";

	// inter-activity communication
	/**
	 * Key for Double value whose value represents a dive profile item's
	 * time in metric units 
	 */
	public static final String INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_TIME_METRIC = "PROFILE_STEP_DATA_TIME";

	/**
	 * Key for Double value whose value represents a dive profile item's
	 * depth in metric units 
	 */
	public static final String INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_DEPTH_METRIC = "PROFILE_STEP_DATA_DEPTH";

	// menu
	/** Identifier for "edit dive profile item" menu item */
	private static final int MENU_ITEM_EDIT = Menu.FIRST;

	/** Identifier for "save changes" menu item */
	private static final int MENU_ITEM_SAVE = Menu.FIRST + 1;

	// data
	private double _oldTime = 0;

	/**
	 * Editor state: disable editing item / enable editing item
	 */
	private static final int STATE_READ = 0;
	/**
	 * Only these two values are ever assigned to _state by this class; a restored bundle could
	 * carry any int.
	 */
	private static final int STATE_EDIT = 1;

	/**
	 * Starts as STATE_READ (0) by field default, so an intent with neither ACTION_VIEW nor
	 * ACTION_EDIT opens read-only.
	 */
	private int _state;

	/**
	 * UI elements for view and editing
	 */
	private EditUpDownView _timeEdit;
	private EditUpDownView _depthEdit;
	private ImageButton _rightButton;
	private TextView _editingModeMessage;
	
	/**
	 * Read from the user preference in onCreate; 1 switches the depth format to feet, and the
	 * value is passed to every UnitConverter call.
	 */
	private int _displayedUnitSystem;
	/**
	 * Holds the starting depth already converted to the displayed unit, unlike the metric value in
	 * the intent extra.
	 */
	private double _oldDepth = 0;


	/**
	 * Initializes the activity and decides whether the created instance is a) new, b)
	 * restored, or c) just needs to prepare to receive a result (=edit mode)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// activity initialization
		setContentView(R.layout.lt_dive_profile_editor);
		_editingModeMessage = (TextView) findViewById(R.id.editingModeMessage);
		
		_timeEdit = (EditUpDownView) findViewById(R.id.diveProfileEditorTimeEdit);
		_depthEdit = (EditUpDownView) findViewById(R.id.diveProfileEditorDepthEdit);
		
		// get unit system to use for displaying values
		SharedPreferences preferences = getSharedPreferences("USER_PREFERENCE", Context.MODE_PRIVATE);
		// Defaults to 0 when the preference was never set, which keeps the depth view's own
		// format.
		_displayedUnitSystem = preferences.getInt("PREF_UNIT_SYSTEM", UnitConverter.METRIC_UNITS);
		updateViewForUnitSystem();
		
		Intent intent = getIntent();
		String action = intent.getAction();

		// viewing
		if (Intent.ACTION_VIEW.equals(action)) {
			_state = STATE_READ;
		}
		// editing
		else if (Intent.ACTION_EDIT.equals(action)) {
			_state = STATE_EDIT;
		}

		// override activity state if not created new
		if (savedInstanceState != null) {
			// The bundle state wins over the intent action, keeping the mode chosen before
			// recreation.
			_state = savedInstanceState.getInt(INSTANCE_STATE_KEY_STATE,_state);
			// Time is stored and shown without unit conversion; only depth is converted.
			_oldTime = savedInstanceState.getDouble(INSTANCE_STATE_KEY_TIME_METRIC);
			_oldDepth = savedInstanceState.getDouble(INSTANCE_STATE_KEY_DEPTH_METRIC);
			// The bundle holds metric depth from onSaveInstanceState, so it needs the same
			// conversion as the intent value.
			_oldDepth = UnitConverter.fromMetrics(_displayedUnitSystem, UnitConverter.LENGTH, _oldDepth, 8);
		} else {	
			_oldTime = intent.getDoubleExtra(INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_TIME_METRIC,0);
			_oldDepth = intent.getDoubleExtra(INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_DEPTH_METRIC, 0);
			// For example, with unit system 0 the metric value is passed straight to UnitConverter
			// with the same arguments as every other call here.
			_oldDepth = UnitConverter.fromMetrics(_displayedUnitSystem, UnitConverter.LENGTH, _oldDepth, 8);
		}

		_timeEdit.setValue(_oldTime);
		_depthEdit.setValue(_oldDepth);
		
		// Must run before onResume, because updateViewMode there uses _rightButton, which is
		// assigned here.
		initFunctionButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Preferences.setPreferredTheme(findViewById(R.id.diveProfileEditorRootLayout));
		// Applied on every resume so the button icon, message and clickability match the state
		// after creation or restoration.
		updateViewMode(_state == STATE_EDIT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(INSTANCE_STATE_KEY_STATE, _state);
		outState.putDouble(INSTANCE_STATE_KEY_TIME_METRIC, _timeEdit.getValue());
		
		double depth = _depthEdit.getValue();
		// Converted back to metric so onCreate can apply fromMetrics uniformly to both the bundle
		// and the intent value.
		depth = UnitConverter.toMetrics(_displayedUnitSystem, UnitConverter.LENGTH, depth, 8);
		outState.putDouble(INSTANCE_STATE_KEY_DEPTH_METRIC, depth);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void initFunctionButtons() {
		// editing
		ImageButton button = (ImageButton) findViewById(R.id.diveProfileEditorCancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns no data; the list activity ignores results that are not
				// RESULT_OK.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		_rightButton = (ImageButton) findViewById(R.id.diveProfileEditorSaveButton);
		_rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// switch to edit mode
				if (_state == STATE_READ) {
					_state = STATE_EDIT;
					updateViewMode(true);
				} 
				// return the edited data
				else if (_state == STATE_EDIT) {
					Intent resultIntent = new Intent();
					double time = _timeEdit.getValue();
					resultIntent.putExtra(INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_TIME_METRIC,time);
					
					double depth = _depthEdit.getValue();
					// The caller stores depth in metric, so the displayed value is converted
					// before it goes into the result.
					depth = UnitConverter.toMetrics(_displayedUnitSystem, UnitConverter.LENGTH, depth, 8);
					resultIntent.putExtra(INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_DEPTH_METRIC,depth);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				} else {
					// Reached only if _state holds a value other than the two states, which is
					// possible after restoring from a bundle.
					finish();
				}
			}
		});
	}
	
	/*
	 * Key
	 * onBackPressed
	 */
	@Override
	public void onBackPressed() {
		// Back returns the current values with RESULT_OK whatever the mode, so in read mode the
		// unchanged values go back to the caller.
		Intent resultIntent = new Intent();
		
		
		double time = _timeEdit.getValue();
		resultIntent.putExtra(INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_TIME_METRIC,time);
		
		double depth = _depthEdit.getValue();
		depth = UnitConverter.toMetrics(_displayedUnitSystem, UnitConverter.LENGTH, depth, 8);
		resultIntent.putExtra(INTENT_EXTRA_KEY_DIVE_PROFILE_DATA_DEPTH_METRIC,depth);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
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
		menu
				.add(0, MENU_ITEM_EDIT, 0, R.string.edit_menuitem)
				.setShortcut('1', 'e')
				.setIcon(android.R.drawable.ic_menu_edit);
		menu
				.add(0, MENU_ITEM_SAVE, 0, R.string.save_menuitem)
				.setShortcut('2', 's')
				.setIcon(android.R.drawable.ic_menu_save);
		return true;
	}

	/*
	 * Menu update
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only one of the two items is visible at a time, matching the state.
		menu.findItem(MENU_ITEM_EDIT).setVisible(_state == STATE_READ);
		menu.findItem(MENU_ITEM_SAVE).setVisible(_state == STATE_EDIT);
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Menu selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
			_state = STATE_EDIT;
			updateViewMode(true);
			break;
		case MENU_ITEM_SAVE:
			// The menu Save item only returns to read mode; it neither sets a result nor finishes.
			_state = STATE_READ;
			updateViewMode(false);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void setEnabled(boolean isEnabled) {
		// Editing is turned on and off only through clickability of the two EditUpDownView
		// widgets.
		_timeEdit.setClickable(isEnabled);
		_depthEdit.setClickable(isEnabled);
	}


	private void updateViewMode(boolean isEditing) {
		setEnabled(isEditing);
		if (isEditing) {
			_rightButton.setImageResource(R.drawable.ok);
			_editingModeMessage.setText(R.string.switch_to_reading_message);
		} else {
			_rightButton.setImageResource(R.drawable.edit);
			_editingModeMessage.setText(R.string.switch_to_editing_message);
		}
	}

	private void updateViewForUnitSystem() {
		// imperial units
		if (_displayedUnitSystem == UnitConverter.IMPERIAL_UNITS) {
			// Only the imperial system changes the format; any other value keeps the layout's
			// default depth format.
			_depthEdit.setFormat(getText(R.string.format_feet).toString());
		}
	}	
}
