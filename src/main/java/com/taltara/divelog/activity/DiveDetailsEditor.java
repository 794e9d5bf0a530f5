/*
 * Shows the free-text dive details passed in the "DIVE_DETAILS" extra and lets the user switch
 * between reading and editing them. The intent action picks the starting mode, ACTION_VIEW for
 * read and ACTION_EDIT for edit, and saved state overrides it. updateViewMode, called on every
 * resume, applies the mode by toggling the text view's interactivity and the right button's icon
 * and hint. The right button first switches read to edit, and in edit mode returns the text with
 * RESULT_OK. Back always returns the current text with RESULT_OK, and the left button returns
 * RESULT_CANCELED.
 */
package com.taltara.divelog.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltara.divelog.R;

public class DiveDetailsEditor extends Activity {
	private static final String TAG = "DiveDetailsEditor";
	private static final boolean D = false;

	private static final int STATE_READ = 0;
	private static final int STATE_EDIT = 1;

	private static final int MENU_ITEM_EDIT = Menu.FIRST + 0;
	private static final int MENU_ITEM_SAVE = Menu.FIRST + 1;
	
	public static final String INTENT_EXTRA_KEY_DIVE_DETAILS = "DIVE_DETAILS";

	private static final String INSTANCE_STATE_KEY_STATE = "STATE";
	
	private ImageButton _leftButton;
	private ImageButton _rightButton;
	private TextView _detailsEdit;
	private TextView _editingModeMessage;

	/**
	 * If the action is neither VIEW nor EDIT, this keeps its default of 0, which is STATE_READ.
	 */
	private int _state;
	
	private String _oldText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lt_dive_details_editor); 
		
		_editingModeMessage = (TextView) findViewById(R.id.editingModeMessage);
		
		_detailsEdit = (TextView) findViewById(R.id.diveDetailsEditorEditText);

		_leftButton = (ImageButton) findViewById(R.id.diveDetailsEditorCancelButton);		
		_rightButton = (ImageButton) findViewById(R.id.diveDetailsEditorSaveButton);		

		Intent i = getIntent();
		
		String action = i.getAction();
		
		if (Intent.ACTION_VIEW.equals(action)) {
			_state = STATE_READ;
		} else if (Intent.ACTION_EDIT.equals(action)) {
			_state = STATE_EDIT;
		}

		if (savedInstanceState != null) {
			// A saved mode wins over the one derived from the intent action.
			_state = savedInstanceState.getInt(INSTANCE_STATE_KEY_STATE, _state);
		}
		
		// The view is filled from the intent extra on every create; _oldText is read nowhere else.
		_oldText = i.getStringExtra(INTENT_EXTRA_KEY_DIVE_DETAILS);
		_detailsEdit.setText(_oldText);
		
		initFunctionButtons();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(INSTANCE_STATE_KEY_STATE, _state);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Preferences.setPreferredTheme(findViewById(R.id.diveDetailsEditorRootLayout));
		
		// The mode is applied in onResume, so it also follows a state restored in onCreate.
		updateViewMode(_state == STATE_EDIT);
	}

	@Override
	protected void onPause() {
	  super.onPause();
	}

	private void initFunctionButtons() {
		_leftButton = (ImageButton) findViewById(R.id.diveDetailsEditorCancelButton);
		View.OnClickListener leftListener = new View.OnClickListener() {
			public void onClick(View v) {
			
				setResult(RESULT_CANCELED);

				finish();
			}
		};
		_leftButton.setOnClickListener(leftListener);
		
	    _rightButton = (ImageButton) findViewById(R.id.diveDetailsEditorSaveButton);
	    View.OnClickListener rightListener = new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Two-step button: in read mode a click only enters edit mode, and a second click
	    		// returns the text.
	    		if (_state == STATE_READ) {
	    			_state = STATE_EDIT;

	    			updateViewMode(true);
	    		} else if (_state == STATE_EDIT) {
					Intent returnIntent = new Intent();
					
					String txt = _detailsEdit.getText().toString();

					returnIntent.putExtra(INTENT_EXTRA_KEY_DIVE_DETAILS, txt);
					// set the result
					setResult(RESULT_OK, returnIntent);
					finish();
				} else {
					finish(); 
				}
	    	}
	    };
	    _rightButton.setOnClickListener(rightListener);
		
	}
	
	@Override
	public void onBackPressed() {
		// Returns RESULT_OK with the current text even in read mode, so the caller then gets the
		// text unchanged.
		Intent returnIntent = new Intent();
		
		String txt = _detailsEdit.getText().toString();

		returnIntent.putExtra(INTENT_EXTRA_KEY_DIVE_DETAILS, txt);
		// set the result
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit_menuitem).setShortcut('1', 'e').setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_ITEM_SAVE, 0, R.string.save_menuitem).setShortcut('2', 's').setIcon(android.R.drawable.ic_menu_save);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.findItem(MENU_ITEM_EDIT);
		// Only one of edit and save is visible at a time, matching the current mode.
		item.setVisible(_state == STATE_READ);
		
		item = menu.findItem(MENU_ITEM_SAVE);
		item.setVisible(_state == STATE_EDIT);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
		    _state = STATE_EDIT;
		    
		    updateViewMode(true);
			break;
		case MENU_ITEM_SAVE:
		    // The save menu item only switches back to read mode; nothing reaches the caller until
		    // back or the right button.
		    _state = STATE_READ;

		    updateViewMode(false);
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Toggles click and focus rather than View.setEnabled; clearing focus on disable moves input
	 * away from the text.
	 */
	private void setEnabled(boolean enabled) {
		if (_detailsEdit != null) {
			_detailsEdit.setClickable(enabled);
			_detailsEdit.setFocusable(enabled);
			_detailsEdit.setFocusableInTouchMode(enabled);
			if ( ! enabled ) {
				_detailsEdit.clearFocus();
			}
		}
	}
	
	private void updateViewMode(boolean edit) {
		setEnabled(edit);

		if (edit) {
			// The icon shows the action the button performs next: ok while editing, edit while
			// reading.
			_rightButton.setImageResource(R.drawable.ok);
			_editingModeMessage.setText(R.string.switch_to_reading_message);
		} else {
			_rightButton.setImageResource(R.drawable.edit);
			_editingModeMessage.setText(R.string.switch_to_editing_message);
		}
	}
}
