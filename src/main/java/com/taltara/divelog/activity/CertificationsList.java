/*
 * Lets the user browse, add, edit and delete a list of diving certifications, then hands the
 * edited list back to the caller. The list arrives as a serializable intent extra, or from saved
 * instance state after recreation, and is copied into _certifications. Every change goes through
 * updateList, which re-sorts newest first and rebuilds the adapter. Editing is delegated to
 * CertificationEditor through startActivityForResult, and _editPosition records which row the
 * result belongs to. Save and back both write the list to the "DIVER_INFO" preferences and return
 * it with RESULT_OK, while cancel returns RESULT_CANCELED and writes nothing.
 */
package com.taltara.divelog.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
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
import com.taltara.divelog.model.Certification;
import com.taltara.divelog.model.Certifications;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;

public class CertificationsList extends ListActivity {
	private static final boolean D = false;
	
	/**
	 * One request code serves view, edit and insert alike; onActivityResult tells them apart only
	 * through _editPosition.
	 */
	private static final int EDIT_CERTIFICATION_REQUEST = 0;
	
	private static final int MENU_ITEM_INSERT = Menu.FIRST + 0;
	private static final int MENU_ITEM_EDIT = Menu.FIRST + 1;
	private static final int MENU_ITEM_DELETE = Menu.FIRST + 2;
	
	/**
	 * In STATE_READ the insert, edit and delete menu items are disabled, the context menu gets no
	 * items and the new-item button is hidden. onCreate starts in STATE_READ for ACTION_VIEW and
	 * in STATE_EDIT otherwise, unless saved state says otherwise.
	 */
	private static final int STATE_READ = 0;
	private static final int STATE_EDIT = 1;
	
	public static final String INTENT_EXTRA_KEY_CERTIFICATIONS_DATA = "CERTIFICATIONS_DATA"; 

	private static final String INSTANCE_STATE_KEY_STATE = "STATE";
	private static final String INSTANCE_STATE_KEY_EDIT_POSITION = "EDIT_POSITION";

	private static final String TAG = "CertificationsList";

	private Certifications _certifications;
	/**
	 * Snapshot of the incoming list, read from the intent or from saved state; it is only used to
	 * seed _certifications.
	 */
	private Certifications _oldData = null;

	private int _state;
	/**
	 * Index in _certifications that the pending editor result replaces. It equals the list size
	 * for an insert, so the result is appended, and it is -1 once a result has been handled.
	 */
	private int _editPosition;

	private SimpleDateFormat dateFormatter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_certifications = new Certifications();
		
		_oldData = new Certifications();
		
		dateFormatter = new SimpleDateFormat(getText(R.string.format_date).toString());
		
		Intent i = getIntent();
		
		_state = Intent.ACTION_VIEW.equals(i.getAction()) ? STATE_READ : STATE_EDIT;
		if (savedInstanceState != null) {
			// After recreation the saved working list under "SavedCertifications" replaces the
			// intent extra, so unsaved edits survive.
			_oldData.initWith(savedInstanceState.getSerializable("SavedCertifications"));
			_editPosition = savedInstanceState.getInt(INSTANCE_STATE_KEY_EDIT_POSITION);
			// Falls back to the intent's state when the saved bundle has no state entry.
			_state = savedInstanceState.getInt(INSTANCE_STATE_KEY_STATE, _state);
		} else {
			_oldData.initWith(i.getSerializableExtra(INTENT_EXTRA_KEY_CERTIFICATIONS_DATA));
			_editPosition = 0;
		}
		
		if (_oldData != null) {
			_certifications.clear();
			_certifications.addAll(_oldData);
		}
		
		// The layout must be set before initFunctionButtons, which looks its buttons up by id.
		setContentView(R.layout.lt_cards_list); 
		
		initFunctionButtons();
		
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		
		// Long presses on list rows call onCreateContextMenu on this activity.
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the working list, not _oldData; onCreate reads it back into _oldData and copies
		// it again.
		outState.putSerializable("SavedCertifications", _certifications);
		outState.putInt(INSTANCE_STATE_KEY_EDIT_POSITION, _editPosition);
		outState.putInt(INSTANCE_STATE_KEY_STATE, _state);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Preferences.setPreferredTheme(findViewById(R.id.cardsListRootLayout));
		
		// updateList must run before updateListStatistics, which reads element 0 as the latest
		// certification and relies on the newest-first sort.
		updateList();
		
		updateListStatistics();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Rebuilds the adapter whenever the window regains focus.
		if (hasFocus) {
			updateList();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(getApplicationContext(), CertificationEditor.class);

		// A plain click opens the editor with ACTION_VIEW, but any RESULT_OK it returns is still
		// written back at this position.
		Certification detailsData = _certifications.get(position);
		if (detailsData != null) {
			_editPosition = position;
			i.setAction(Intent.ACTION_VIEW);
			i.putExtra("CERTIFICATION_DATA", detailsData);
			
			startActivityForResult(i, EDIT_CERTIFICATION_REQUEST);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == EDIT_CERTIFICATION_REQUEST) {
			// Example: with 3 items, an insert sets _editPosition to 3, and since 3 < 3 fails the
			// result is appended; an edit of row 1 replaces element 1. updateList then re-sorts,
			// so the item may move to another row.
			if (resultCode == RESULT_OK && intent != null && _editPosition != -1) {
				Certification returnedData = (Certification) intent.getSerializableExtra("CERTIFICATION_DATA");
				if (_editPosition < _certifications.size()) {
					_certifications.set(_editPosition, returnedData);
				} else {
					_certifications.add(returnedData);
				}
				
				// update list
				updateList();			
			}
			// Reset on every result, including cancel, so a later result cannot reuse an old
			// index.
			_editPosition = -1;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_ITEM_INSERT, 0,
						R.string.add_new_card)
				.setShortcut('2', 'i')
				.setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_ITEM_EDIT, 0,
						R.string.edit_card)
				.setShortcut('5', 'e')
				.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_ITEM_DELETE, 0,
						R.string.remove_card)
				.setShortcut('0', 'd')
				.setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// A selection exists only when the list is non-empty and a row is selected by keyboard or
		// trackball focus; getSelectedItemId is negative otherwise.
		boolean hasSelection = (_certifications.size() > 0) && (getSelectedItemId() >= 0);
		
		MenuItem editItem = menu.findItem(MENU_ITEM_EDIT);
		// In STATE_READ the item is disabled whatever the selection.
		editItem.setEnabled((_state != STATE_READ) && hasSelection);
		
		MenuItem deleteItem = menu.findItem(MENU_ITEM_DELETE);
		deleteItem.setEnabled((_state != STATE_READ) && hasSelection);
		
		MenuItem insertItem = menu.findItem(MENU_ITEM_INSERT);
		insertItem.setEnabled(_state != STATE_READ);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// getSelectedItemPosition returns -1 when no row is selected.
		int position = getSelectedItemPosition();
		
		switch (item.getItemId()) {

		case MENU_ITEM_INSERT: {
			// Passing the current size makes onActivityResult append the new certification.
			startNewCertificationActivityForResult(_certifications.size());
			break;
		}

		case MENU_ITEM_EDIT: {
			Intent i = new Intent(getApplicationContext(), CertificationEditor.class);

			Certification detailsData = _certifications.get(getSelectedItemPosition());
			if (detailsData != null) {
				_editPosition = position;

				i.setAction(Intent.ACTION_EDIT);
				i.putExtra("CERTIFICATION_DATA", detailsData);
				
				startActivityForResult(i, EDIT_CERTIFICATION_REQUEST);
			}
			break;
		}

		// Unlike the context menu, this path removes the item immediately, without a confirmation
		// dialog.
		case MENU_ITEM_DELETE: {
			if (position >= 0 && position < _certifications.size()) {
				_certifications.remove(position);
				
				// update list
				updateList();
				updateListStatistics();
			}
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		// In read state no items are added, so long presses offer nothing.
		if (_state != STATE_READ) {
			menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit_card);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.remove_card);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo info;

		try {
			// List views supply AdapterContextMenuInfo; any other menu info is logged and the item
			// is not handled.
			info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuinfo", e);
			return false;
		}

		int position = info.position;

		switch (aItem.getItemId()) {
		case MENU_ITEM_EDIT: {
			Intent i = new Intent(getApplicationContext(), CertificationEditor.class);

			Certification detailsData = _certifications.get(position);
			if (detailsData != null) {
				_editPosition = position;

				i.setAction(Intent.ACTION_EDIT);
				i.putExtra("CERTIFICATION_DATA", detailsData);
				
				startActivityForResult(i, EDIT_CERTIFICATION_REQUEST);
			}
			return true;
		}

		case MENU_ITEM_DELETE: {
			confirmedCertificationDelete(position);
			
			return true;
		}

		}
		return false;

	}

	/**
	 * _editPosition is set before the editor starts, so the returned certification lands at
	 * position; callers pass the list size to append.
	 */
	private void startNewCertificationActivityForResult(int position) {
		Intent i = new Intent(getApplicationContext(), CertificationEditor.class);
		_editPosition = position;

		i.setAction(Intent.ACTION_EDIT);
		// create new details 
		// prepare new details so that level is by default not empty (or null)
		Certification detailsData = new Certification();
		detailsData.setLevel(getText(R.string.new_certification_level_default).toString());
		
		i.putExtra("CERTIFICATION_DATA", detailsData);
		
		startActivityForResult(i, EDIT_CERTIFICATION_REQUEST);
	}

	private void confirmedCertificationDelete(int position) {
		// Final copy so the OK-button listener can capture the index.
		final int pos = position;
		
		if (position >= 0 && position < _certifications.size()) {
	
			// remove confirmation
			Certification certification = _certifications.get(position);
			
			if (certification != null) {
				// The level is formatted into the message so the user sees which certification
				// goes.
				String msg = String.format(getText(R.string.confirm_remove_certification_with_level_STRING_msg).toString(), certification.getLevel());
							
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(R.string.remove_card)
			    	   .setMessage(msg)
			           .setCancelable(true)
			           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   _certifications.remove(pos);
			   					
			            	   updateList();
			            	   updateListStatistics();
			               }
			           })
			           .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
			               }
			           });
			    
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the save button: it persists the list under "DIVER_CERTIFICATIONS" and
		// returns it with RESULT_OK.
		SharedPreferences info = getSharedPreferences("DIVER_INFO", MODE_PRIVATE);
		SharedPreferences.Editor editor = info.edit();
		
		// write lists to apps preferences
		_certifications.writeToPreferences("DIVER_CERTIFICATIONS", editor);
		
		// commit writes synchronously, so the preferences are updated before finish.
		editor.commit();
		
		Intent returnIntent = new Intent();
		
		returnIntent.putExtra(INTENT_EXTRA_KEY_CERTIFICATIONS_DATA, _certifications);
		// set the result
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	private void initFunctionButtons() {
		// One variable is reused for all three buttons.
		ImageButton button = null;

	    button = (ImageButton) findViewById(R.id.cardsListNewItemButton);
	    View.OnClickListener addNewItemButtonListener = new View.OnClickListener() {
	    	public void onClick(View v) {
		    	startNewCertificationActivityForResult(_certifications.size());
	    	}
	    };
	    button.setOnClickListener(addNewItemButtonListener);
	    // Visibility is set once at creation, so later changes to _state do not show or hide the
	    // button.
	    button.setVisibility((_state == STATE_EDIT) ? View.VISIBLE : View.GONE);
	    
		button = (ImageButton) findViewById(R.id.cardsListSaveButton);
		View.OnClickListener saveButtonListener = new View.OnClickListener() {
			public void onClick(View v) {
				
				SharedPreferences info = getSharedPreferences("DIVER_INFO", MODE_PRIVATE);
				SharedPreferences.Editor editor = info.edit();
				
				// write lists to apps preferences
				_certifications.writeToPreferences("DIVER_CERTIFICATIONS", editor);
				
				editor.commit();
				
				Intent returnIntent = new Intent();
				
				returnIntent.putExtra(INTENT_EXTRA_KEY_CERTIFICATIONS_DATA, _certifications);
				// set the result
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		};
		button.setOnClickListener(saveButtonListener);
		
		button = (ImageButton) findViewById(R.id.cardsListCancelButton);
		View.OnClickListener cancelButtonListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel discards all edits; nothing reaches the preferences and no list is
				// returned.
				setResult(RESULT_CANCELED);
				finish();
			}
		};
		button.setOnClickListener(cancelButtonListener);

	}
	
	private void updateList() {
		// The sort is in place, so the positions given to the editor and to delete are indices
		// into the sorted order on screen.
		Collections.sort(_certifications, new ByDate());

	    // A fresh adapter is built over the same list each time.
	    setListAdapter(new CertificationItemAdapter(this, R.layout.li_cards_list, _certifications));
	}

	private void updateListStatistics() {
		LinearLayout statisticsLayout = (LinearLayout) findViewById(R.id.cardsListStatisticsLayout);
		
		// The statistics footer is only shown in pro mode.
		if (! Preferences.isProModeEnabled(this)) {
			statisticsLayout.setVisibility(View.GONE);
			return;
		}
		
		statisticsLayout.setVisibility(View.VISIBLE);
		
		int listLength = _certifications.size();
		
		TextView statistics = (TextView) findViewById(R.id.cardsListFooterLeftText);
		statistics.setText(String.format(getText(R.string.format_nr_of_cards_INT).toString(), listLength));
		
		statistics = (TextView) findViewById(R.id.cardsListFooterRightText);
		if (listLength == 0) {
			statistics.setText(R.string.not_certified);
		} else {
			// Element 0 is the newest because updateList sorted the list just before this runs.
			Certification detailsData = _certifications.get(0);
			
			statistics.setText(String.format(getText(R.string.format_latest_card_STRING).toString(), detailsData.getDateString(dateFormatter)));
		}
	}
	
	/**
	 * Binds each certification's level, federation, formatted date and instructor organisation to
	 * the four text views of a row.
	 */
	private class CertificationItemAdapter extends ArrayAdapter<Certification> {

		private Certifications items;
		private SimpleDateFormat dateFormatter;

		public CertificationItemAdapter(Context context, int textViewResourceId,
				Certifications items) {
			super(context, textViewResourceId, items);
			this.items = items;
	    	dateFormatter = new SimpleDateFormat(context.getText(R.string.format_date).toString());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view and inflates a new one only when none is given.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.li_cards_list, null);
			}
			Certification details = items.get(position);
			if (details != null) {
				TextView tv = (TextView) v.findViewById(R.id.cardsListItemText1);
				
				if (tv != null) {
					tv.setText(details.getLevel());
				}
				tv = (TextView) v.findViewById(R.id.cardsListItemText3);
				
				if (tv != null) {
					tv.setText(details.getFederation());
				}
				
				tv = (TextView) v.findViewById(R.id.cardsListItemText2);
				if (tv != null) {
					tv.setText(details.getDateString(dateFormatter));
				}
				tv = (TextView) v.findViewById(R.id.cardsListItemText4);
				if (tv != null) {
					tv.setText(details.getInstructorOrganisation());
				}
			}
			
			return v;
		}

	}
	
	// newest certification first
	private class ByDate implements Comparator<Certification> {
		/**
		 * Sorts descending by year, then month, then day of month. If lhs has the lower year it
		 * returns 1 and lhs goes after rhs. Equal dates return 0, and because Collections.sort is
		 * stable such items keep their current order.
		 */
		public int compare(Certification lhs, Certification rhs) {
			if (lhs.getDateYear() != rhs.getDateYear()) {
				return (lhs.getDateYear() < rhs.getDateYear()) ? 1 : -1;
			} else if (lhs.getDateMonth() != rhs.getDateMonth()) {
				return (lhs.getDateMonth() < rhs.getDateMonth()) ? 1 : -1;
			} else if (lhs.getDateDayOfMonth() != rhs.getDateDayOfMonth()) {
				return (lhs.getDateDayOfMonth() < rhs.getDateDayOfMonth()) ? 1 : -1;
			}
			
			return 0;
		}
	}

}
