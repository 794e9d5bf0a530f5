/*
 * Shows a diver's membership cards as a list, newest start date first, and lets the user view,
 * add, edit and remove them through MembershipEditor. The working list arrives as an intent extra
 * or from saved instance state and is copied into _memberships. Each editor launch records the
 * target index in _editPosition, and onActivityResult uses it to replace that entry or append a
 * new one. updateList re-sorts the list in place before rebinding the adapter, so list positions,
 * menu positions and the footer's latest card all index the sorted order. The save button and the
 * back key both write the list to shared preferences and return it to the caller; cancel returns
 * nothing.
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
import com.taltara.divelog.model.Membership;
import com.taltara.divelog.model.Memberships;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;

/**
 * The intent action fixes the mode: ACTION_VIEW gives a read-only list, and any other action
 * allows adding, editing and removing.
 */
public class MembershipsList extends ListActivity {
	private static final String TAG = "MembershipsList";
	 
	private static final boolean D = false;
	
	/**
	 * Request code shared by every MembershipEditor launch, whether it views, edits or inserts, so
	 * onActivityResult tells them apart only by _editPosition.
	 */
	private static final int EDIT_MEMBERSHIP_REQUEST = 0;
	private static final int MENU_ITEM_INSERT = Menu.FIRST;
	private static final int MENU_ITEM_EDIT = Menu.FIRST + 1;
	private static final int MENU_ITEM_DELETE = Menu.FIRST + 2;
    private static final int STATE_READ = 0;
    private static final int STATE_EDIT = 1;

    private static final String INSTANCE_STATE_KEY_EDIT_POSITION = "EDIT_POSITION";
    private static final String INSTANCE_STATE_KEY_STATE = "STATE";
    /**
     * Key for the memberships both in the incoming intent and in the result intent sent back on
     * save or back.
     */
    public static final String INTENT_EXTRA_KEY_MEMBERSHIPS_DATA = "MEMBERSHIPS_DATA";
    
	/**
	 * Snapshot of the memberships as received; _memberships is filled from it in onCreate and all
	 * later changes go to _memberships.
	 */
	private Memberships _oldData = null;
	private Memberships _memberships;
	/**
	 * Index the editor's result is written to; a value equal to the list size means append, and -1
	 * means no editor result is expected.
	 */
	private int _editPosition;
	private int _state;
	private SimpleDateFormat dateFormatter; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_memberships = new Memberships();
		_oldData = new Memberships();
		
		dateFormatter = new SimpleDateFormat(this.getText(R.string.format_date).toString());
		
		final Intent intent = getIntent();
		// Used as the mode when there is no saved state; restored state overrides it.
		_state = Intent.ACTION_VIEW.equals(intent.getAction()) ? STATE_READ : STATE_EDIT;
		if (savedInstanceState != null) {
			// Restores the working list saved by onSaveInstanceState, so unsaved edits survive
			// recreation of the activity.
			_oldData.initWith(savedInstanceState.getSerializable("SavedMemberships"));
			_editPosition = savedInstanceState.getInt(INSTANCE_STATE_KEY_EDIT_POSITION);
            // The intent's state is the default when no state was saved. STATE_READ hides the insert
            // button and disables the edit, delete and insert menu entries.
            _state = savedInstanceState.getInt(INSTANCE_STATE_KEY_STATE, _state);
		} else {
			_oldData.initWith(intent.getSerializableExtra(INTENT_EXTRA_KEY_MEMBERSHIPS_DATA));
			_editPosition = 0;
		}
		
		if (_oldData != null) {
			_memberships.clear();
			_memberships.initWith(_oldData);
		}
		
		setContentView(R.layout.lt_cards_list);

		initFunctionButtons();

		// Typed keys that are not handled elsewhere are tried as menu shortcuts, such as the
		// '2'/'i' insert shortcut.
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        // Registers this activity as the list's context-menu creator, which routes long presses to
        // onCreateContextMenu.
        this.getListView().setOnCreateContextMenuListener(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the working list rather than _oldData, so edits made before recreation are kept.
		outState.putSerializable("SavedMemberships", _memberships);
		outState.putInt(INSTANCE_STATE_KEY_EDIT_POSITION, _editPosition);
        outState.putInt(INSTANCE_STATE_KEY_STATE, _state);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
    	Preferences.setPreferredTheme(findViewById(R.id.cardsListRootLayout));
		// updateList must run before updateListStatistics, because the footer reads index 0 as the
		// newest card and that only holds after sorting.
		updateList();
		updateListStatistics();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Re-sorts and rebinds whenever the window regains focus, for example after a dialog or
		// the editor closes.
		if (hasFocus) {
			updateList();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final Intent intent = new Intent(getApplicationContext(), MembershipEditor.class);
		final Membership membership = _memberships.get(position);
		if (membership != null) {
			_editPosition = position;
			// Opens the editor in view mode, but onActivityResult still stores whatever it returns
			// with RESULT_OK at this position.
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("MEMBERSHIP_DATA", membership);
			startActivityForResult(intent, EDIT_MEMBERSHIP_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == EDIT_MEMBERSHIP_REQUEST) {
			if (resultCode == RESULT_OK) {
				// A -1 position means the result does not belong to a pending launch and is
				// dropped.
				if (data != null && _editPosition != -1) {
					final Membership membership = (Membership)data.getSerializableExtra("MEMBERSHIP_DATA");
					// Insert launches use the current size as position, so with 3 cards the index
					// is 3, the check fails and the new card is appended; updateList then moves it
					// to its sorted place.
					if (_editPosition < _memberships.size()) {
						_memberships.set(_editPosition, membership);
					} else {
						_memberships.add(membership);
					}
					updateList();
				}
			}
			// Reset after every result, including a cancelled one, so a later stray result cannot
			// overwrite an entry.
			_editPosition = -1;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ITEM_INSERT, 0, R.string.add_new_card).setShortcut('2', 'i').setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit_card).setShortcut('5', 'e').setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.remove_card).setShortcut('0', 'd').setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Edit and delete need a non-empty list and a current selection; in read mode all three
		// entries stay disabled.
		boolean selectionOk = (_memberships.size() > 0) && (getSelectedItemId() >= 0);
		menu.findItem(MENU_ITEM_EDIT).setEnabled((_state != STATE_READ) && selectionOk);   
		menu.findItem(MENU_ITEM_DELETE).setEnabled((_state != STATE_READ) && selectionOk);
		menu.findItem(MENU_ITEM_INSERT).setEnabled((_state != STATE_READ));   
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumedItemSelection = false;
		// Position of the item selected by keyboard or trackball, not a touched item.
		final int position = getSelectedItemPosition();
		switch (item.getItemId()) {
			case MENU_ITEM_INSERT:
				startNewMembershipActivityForResult(_memberships.size());
				consumedItemSelection = true;
				break;
			case MENU_ITEM_EDIT: {
				final Intent intent = new Intent(getApplicationContext(), MembershipEditor.class);
				final Membership membership = _memberships.get(getSelectedItemPosition());
				if (membership != null) {
					_editPosition = position;
					intent.setAction(Intent.ACTION_EDIT);
					intent.putExtra("MEMBERSHIP_DATA", membership);
					startActivityForResult(intent, EDIT_MEMBERSHIP_REQUEST);
				}
				consumedItemSelection = true;
				} break;
			case MENU_ITEM_DELETE: {
				// Unlike the context menu, this path removes the card at once without asking for
				// confirmation.
				if (position < _memberships.size() && position >= 0) {
					_memberships.remove(position);
					updateList();
					updateListStatistics();
	            }
                consumedItemSelection = true;
				} break;
			default:
				consumedItemSelection = super.onOptionsItemSelected(item);
        }
        return consumedItemSelection; 
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        // In read mode no entries are added, so no context menu appears.
        if (_state != STATE_READ) {
        	menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit_card);
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.remove_card);
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        AdapterView.AdapterContextMenuInfo info;
        try {
            // The cast fails if the menu info did not come from an adapter view; the selection is
            // then reported as not handled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuinfo", e);
            return false;
        }

        final int position = info.position;
        switch (item.getItemId()) {
			case MENU_ITEM_EDIT: {
				final Intent intent = new Intent(getApplicationContext(), MembershipEditor.class);
				final Membership membership = _memberships.get(position);
				if (membership != null) {
					_editPosition = position;
					intent.setAction(Intent.ACTION_EDIT);
					intent.putExtra("MEMBERSHIP_DATA", membership);
					startActivityForResult(intent, EDIT_MEMBERSHIP_REQUEST);
				}
				} break;
			case MENU_ITEM_DELETE:
				// Deletion from the context menu goes through a confirmation dialog.
				confirmedMembershipDelete(position);
				break;
			default:
				consumed = false;
				break;
        }
        return consumed;
	}
	
	private void startNewMembershipActivityForResult(int position) {
		final Intent intent = new Intent(getApplicationContext(), MembershipEditor.class);
		// Callers pass the list size, which makes onActivityResult append the returned card.
		_editPosition = position;
		intent.setAction(Intent.ACTION_EDIT);
		
		Membership membership = new Membership();
		// A new card starts with the default card number from resources, and the editor fills in
		// the rest.
		membership.setCardNumber(this.getText(R.string.new_membership_cardnr_default).toString());
	
		intent.putExtra("MEMBERSHIP_DATA", membership);
		startActivityForResult(intent, EDIT_MEMBERSHIP_REQUEST);
	}
	
	private void confirmedMembershipDelete(final int position) {
		// Out-of-range positions are ignored, so a stale index cannot throw here.
		if (position < 0 || position >= _memberships.size()) {
			return;
		}
		
		final Membership membership = _memberships.get(position);
		if (membership != null) {
			// The confirmation text inserts the card number into the resource format string.
			String message = String.format(this.getText(R.string.confirm_remove_membership_with_cardnr_STRING_msg).toString(), membership.getCardNumber());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.
				setTitle(R.string.remove_card).
				setMessage(message).
				setCancelable(true).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Removes the index captured when the dialog was built, then re-sorts
							// and refreshes the footer.
							_memberships.remove(position);
							updateList();
							updateListStatistics();
						}
					}).
					setNegativeButton(android.R.string.cancel,  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
	}
	
	private void initFunctionButtons() {
		ImageButton button = (ImageButton)findViewById(R.id.cardsListNewItemButton);
		// The add button is shown only in edit mode and removed from the layout in read mode.
		button.setVisibility(_state == STATE_EDIT ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startNewMembershipActivityForResult(_memberships.size());
			}
		});

		button = (ImageButton)findViewById(R.id.cardsListSaveButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Persists the whole list under DIVER_MEMBERSHIPS in the private DIVER_INFO
				// preferences; commit writes synchronously before the activity finishes.
				SharedPreferences prefs = getSharedPreferences("DIVER_INFO", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				_memberships.writeToPreferences("DIVER_MEMBERSHIPS", editor);
				editor.commit();
				
				// Return the memberships to the caller
				Intent intent = new Intent();
                intent.putExtra(INTENT_EXTRA_KEY_MEMBERSHIPS_DATA, _memberships);
				setResult(RESULT_OK, intent);
			    finish();
			}
		});
		
		button = (ImageButton)findViewById(R.id.cardsListCancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel discards all changes: nothing is written and no list is returned.
				setResult(RESULT_CANCELED);
			    finish();
			}
		});
}

	@Override
	public void onBackPressed() {
		// The back key saves and returns the list exactly like the save button, so leaving this
		// way keeps the edits.
		SharedPreferences prefs = getSharedPreferences("DIVER_INFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		_memberships.writeToPreferences("DIVER_MEMBERSHIPS", editor);
		editor.commit();
		
		// Return the memberships to the caller
		Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_KEY_MEMBERSHIPS_DATA, _memberships);
		setResult(RESULT_OK, intent);
		finish();
	};

	private void updateList() {
        // Sorting in place changes the index of each card, so positions taken before this call may
        // no longer point to the same card.
        Collections.sort(_memberships, new ByDate());
        // A new adapter wraps the same list object on each call, so list positions always index
        // _memberships directly.
        this.setListAdapter(new MembershipItemAdapter(this, R.layout.li_cards_list, _memberships));
	}

	private void updateListStatistics() {
        // The footer may or may not be visible depending on PRO mode
        final LinearLayout statsLayout = (LinearLayout)findViewById(R.id.cardsListStatisticsLayout);
        // Without pro mode the footer is hidden and the counts are not computed.
        if (!Preferences.isProModeEnabled(this)) {
            statsLayout.setVisibility(View.GONE);
        } else {
            statsLayout.setVisibility(View.VISIBLE);
            
            final int nrOfMemberships = _memberships.size();
            
            final TextView textLeft = (TextView)findViewById(R.id.cardsListFooterLeftText);
            textLeft.setText(String.format(this.getText(R.string.format_nr_of_cards_INT).toString(), nrOfMemberships));
            
            final TextView textRight = (TextView)findViewById(R.id.cardsListFooterRightText);
            if (nrOfMemberships == 0) {
                textRight.setText(R.string.no_memberships);
            } else {
            	// Index 0 is the newest card because updateList sorts newest first before this
            	// method runs.
            	final Membership latestMembership = _memberships.get(0);
                textRight.setText(String.format(this.getText(R.string.format_latest_card_STRING).toString(), latestMembership.getStartDateString(dateFormatter)));
            }
		}
	}

	/* Comparator class to sort memberships by their start dates, newest first */
	private class ByDate implements Comparator<Membership> {
		/**
		 * Compares year, then month, then day, and returns -1 when lhs is later, so later dates
		 * sort first; for example 2021 against 2019 returns -1 and the 2021 card comes first, and
		 * equal dates return 0, keeping their order because Collections.sort is stable.
		 */
		public int compare(Membership lhs, Membership rhs) {
			int  asc =  1;
			int desc = -1;
			if (lhs.getStartDateYear() != rhs.getStartDateYear()) {
				return (lhs.getStartDateYear() >= rhs.getStartDateYear()) ? desc : asc;
			}
			if (lhs.getStartDateMonth() != rhs.getStartDateMonth()) {
				return (lhs.getStartDateMonth() >= rhs.getStartDateMonth()) ? desc : asc;
			}
			if (lhs.getStartDateDayOfMonth() != rhs.getStartDateDayOfMonth()) {
				return (lhs.getStartDateDayOfMonth() >= rhs.getStartDateDayOfMonth()) ? desc : asc;
			}
			return 0;
		}
 	}
	
    /**
     * Fills each row of li_cards_list with the organisation, member id, start date and expiration
     * date of one membership.
     */
    private class MembershipItemAdapter extends ArrayAdapter<Membership> {
    	private Memberships items;
    	private SimpleDateFormat dateFormatter;
    	private String memberIdPrefix;
    	private String startDatePrefix;
    	private String expirationDatePrefix;
    	
        public MembershipItemAdapter(Context context, int textViewResourceId, Memberships items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.dateFormatter = new SimpleDateFormat(context.getText(R.string.format_date).toString());
            // A space is appended to each prefix so the label and value do not run together.
            this.memberIdPrefix = MembershipsList.this.getText(R.string.lt_membership_listitem_member_id_prefix).toString() + " ";
            this.startDatePrefix = MembershipsList.this.getText(R.string.lt_membership_listitem_start_date_prefix).toString() + " ";
            this.expirationDatePrefix = MembershipsList.this.getText(R.string.lt_membership_listitem_expiration_date_prefix).toString() + " ";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused as is; a new one is inflated only when the list
                // has none to offer.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.li_cards_list, null);
                }
                // Reads from the adapter's list, which is the same object as _memberships.
                final Membership membership = items.get(position);
                if (membership != null) {
                	TextView title = (TextView)v.findViewById(R.id.cardsListItemText1);
                        // Each field is set only if the row layout has that view, so a layout
                        // without one still renders.
                        if (title != null) {
                              title.setText(membership.getOrganisation());
                        }
                	TextView memberId = (TextView)v.findViewById(R.id.cardsListItemText3);
                        if (memberId != null) {
                             memberId.setText(this.memberIdPrefix + membership.getMemberId());
                        }
                	TextView startDate = (TextView)v.findViewById(R.id.cardsListItemText2);
                        if (startDate != null) {
                              startDate.setText(this.startDatePrefix + membership.getStartDateString(this.dateFormatter));
                        }
                	TextView endDate = (TextView)v.findViewById(R.id.cardsListItemText4);
                        if (endDate != null) {
                              endDate.setText(this.expirationDatePrefix + membership.getExpirationDateString(this.dateFormatter));
                        }
                }
                return v;
        }
    }
}
