/*
 * Searches the dive log: an ACTION_SEARCH intent's "query" extra is matched with LIKE against dive
 * site or country, and the results are shown through DiveCursorAdapter, sorted and formatted by
 * the stored user preferences. onNewIntent runs the search again in the same activity, so a new
 * query replaces the list. Tapping a row either returns the dive URI to a caller that asked to
 * pick one, or opens the dive for viewing. The options menu, the context menu and the buttons
 * offer first/last navigation, the map view, edit, copy and confirmed deletion. A launch without
 * ACTION_SEARCH never sets a list adapter, which is why the menu and button code checks for null.
 */
package com.taltara.divelog.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.taltara.divelog.R;
import com.taltara.divelog.adapter.DiveCursorAdapter;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.provider.DiveLog;
import com.taltara.divelog.provider.UnitConverter;

/**
 * Activity responsible for searching dives by a general query. Both country or dive
 * site name match results in a dive.
 */
public class Search extends ListActivity {
	
	@SuppressWarnings("unused")
	private static final boolean D = false;

	private static final String TAG = "Search";
	
	/**
	 * Column order matters: COLUMN_INDEX_SITE points into this array by position.
	 * DiveCursorAdapter reads columns by name, including "marker", so every name it uses must stay
	 * here.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id",
		"dive_site",
		"country",
		"year", 
		"month",
		"day",
		"hour",
		"minutes",
		"max_depth",
		"bottom_time",
		"dive_rating",
		"buddy",
		"dive_type",
		"marker"
	};
	
	/**
	 * Position of "dive_site" in PROJECTION; it gives the context menu header and must change if
	 * PROJECTION is reordered.
	 */
	private static final int COLUMN_INDEX_SITE = 1;
	
	/**
	 * The same item ids serve both the options menu and the context menu, so MENU_ITEM_GOTO is
	 * handled in both, from the list selection in one and from the long-pressed row in the other.
	 */
	private static final int MENU_ITEM_FIRST = Menu.FIRST;

	private static final int MENU_ITEM_LAST = Menu.FIRST + 1;

	private static final int MENU_ITEM_GOTO = Menu.FIRST + 2;

	private static final int MENU_ITEM_EDIT = Menu.FIRST + 3;

	private static final int MENU_ITEM_COPY = Menu.FIRST + 4;

	private static final int MENU_ITEM_DELETE = Menu.FIRST + 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lt_search);		
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		
		Intent intent = getIntent();
		// Gives a launch without data the dive collection URI as its default.
		if (intent.getData() == null) {
			intent.setData(DiveLog.Dives.CONTENT_URI);
		}
		ListView lv = getListView();
		lv.setOnCreateContextMenuListener(this);
		// The buttons are wired before handleIntent, which sets the list adapter only for a search
		// intent.
		initFunctionButtons();
		handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent lets onListItemClick read the new action through
		// getIntent().
		setIntent( intent );
		handleIntent( intent );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Preferences.setPreferredTheme(findViewById(R.id.searchRootLayout));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        // Construct a dive URI and check if we should pick it or perform an action
        Uri uri = ContentUris.withAppendedId(DiveLog.Dives.CONTENT_URI, id);
        String action = getIntent().getAction();
        // For a pick request the chosen URI goes back to the caller, e.g. row id 42 yields the
        // dive collection URI with "/42" appended, and the activity closes.
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }	
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ITEM_FIRST, 0, R.string.start_menuitem)
        .setShortcut('1', 'f')
        .setIcon(R.drawable.first);
        menu.add(0, MENU_ITEM_LAST, 0, R.string.end_menuitem)
        .setShortcut('2', 'l')
        .setIcon(R.drawable.last);
        menu.add(0, MENU_ITEM_GOTO, 0, R.string.show_dive_on_map)
        .setShortcut('3', 'o')
        .setIcon(android.R.drawable.ic_menu_compass);

        // Generate additional menu entries
        Intent intent = new Intent(null, DiveLog.Dives.CONTENT_URI);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        
        // Add additional menu items
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(this, Search.class), null, intent, 0, null);

        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // A plain launch has no adapter and so no dives.
        int nrDives = getListAdapter() == null ? 0 : getListAdapter().getCount();
        
        // getSelectedItemId is negative when no row holds selection focus (as in touch mode), so
        // the map and alternative entries stay off unless a dive is actually selected.
        if (nrDives > 0 && getSelectedItemId() >= 0) {
            Uri uri = ContentUris.withAppendedId(DiveLog.Dives.CONTENT_URI, getSelectedItemId());

            menu.findItem(MENU_ITEM_GOTO).setEnabled(true);
            // Setup intent for copy menu item
            Intent[] specifics = new Intent[2];
            specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
            specifics[0].putExtra("CREATE_COPY", true);
            specifics[1] = new Intent(Intent.ACTION_EDIT, uri);
            specifics[1].putExtra("CREATE_COPY", false);
            
            MenuItem[] items = new MenuItem[specifics.length];
            Intent intent = new Intent(null, uri);
            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            
            // Without FLAG_APPEND_TO_GROUP the call replaces the group's earlier items, so
            // preparing the menu again does not stack duplicates.
            menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);
            if(items[0] != null) {
            	items[0].setTitle(R.string.copy_dive);
            	items[0].setIcon(android.R.drawable.ic_menu_add);
            	items[0].setShortcut('2', 'c');
			}
            if(items[1] != null) {
    			items[1].setTitle(R.string.edit_dive);
    			items[1].setIcon(android.R.drawable.ic_menu_edit);
    			items[1].setShortcut('1', 'e');
            }
        } else {
        	menu.findItem(MENU_ITEM_GOTO).setEnabled(false);
            // Drops every alternative entry, including those added in onCreateOptionsMenu, when
            // there is no selected dive to act on.
            menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
        }

        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        switch (item.getItemId()) {
        	case MENU_ITEM_FIRST:
        		getListView().setSelection(0);
	        	break;
	        case MENU_ITEM_LAST:
	        	// On an empty list this passes -1 to setSelection; a plain launch has no adapter.
	        	if (getListAdapter() != null) {
	        		getListView().setSelection(getListAdapter().getCount() -1);
	        	}
	        	break;
            case MENU_ITEM_GOTO:
                // Launch activity to select item in map view
                Uri uri = ContentUris.withAppendedId(DiveLog.Dives.CONTENT_URI, getSelectedItemId());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri).setClass(this, DivesMap.class);
                startActivity(intent);
                break;
            default:
            	handled = super.onOptionsItemSelected(item);
            break;
        }
		return handled;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        
        try {
            // Only adapter-based menu info carries a row position; any other kind is logged and no
            // menu is built.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuinfo", e);
            return;
        }

        // The adapter's item is the cursor moved to the pressed row, so the header below reads
        // that row's site.
        Cursor c = (Cursor) getListAdapter().getItem(info.position);
        if (c == null) {
            return;
        }
        
        menu.setHeaderTitle(c.getString(COLUMN_INDEX_SITE));
        menu.add(0, MENU_ITEM_GOTO, 0, R.string.show_dive_on_map);
        menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit_dive);
        menu.add(0, MENU_ITEM_COPY, 0, R.string.copy_dive); 
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.remove_dive);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuinfo", e);
            return false;
        }

        // info.id is the row's _id as supplied by the cursor adapter, so every action below
        // targets the long-pressed dive.
        Uri diveUri = ContentUris.withAppendedId(DiveLog.Dives.CONTENT_URI, info.id);

        switch (item.getItemId()) {
            case MENU_ITEM_GOTO:
                // Launch activity to show the currently selected item on the map
                Intent intent = new Intent(Intent.ACTION_VIEW, diveUri).setClass(this, DivesMap.class);
                startActivity(intent);
            return true;
            case MENU_ITEM_EDIT: {
                // Launch activity to view/edit the currently selected item
            	Intent editIntent = new Intent(Intent.ACTION_EDIT, diveUri);
            	// The same ACTION_EDIT URI serves both edit and copy; only the CREATE_COPY extra
            	// separates them.
            	editIntent.putExtra("CREATE_COPY", false);
                startActivity(editIntent);
                return true;
            }
            case MENU_ITEM_COPY: {
            	Intent copyIntent = new Intent(Intent.ACTION_EDIT, diveUri);
            	copyIntent.putExtra("CREATE_COPY", true);
                startActivity(copyIntent);
                return true;
            }
            case MENU_ITEM_DELETE: {
                confirmedDiveDelete(diveUri);
                return true;
            }
        }
        // Ids not handled here return false so other handlers may process the item.
        return false;		
	}
	
	/**
	 * Loads the dive first so the confirmation can name its site and country. If the URI matches
	 * no row, no dialog appears and nothing is deleted; the cursor is closed in every case.
	 */
	private void confirmedDiveDelete(final Uri diveUri) {
		Dive dive = null;
		Cursor c = getContentResolver().query(diveUri, Dive.PROJECTION, null, null, null);
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					dive = new Dive();
					dive.readFromCursor(c);
				}
			} finally {
				c.close();
			}
		}
		
		if(dive != null) {
			// The format string receives the site first and the country second.
			String msg = String.format(getText(
					R.string.confirm_remove_dive_at_STRING_in_STRING_msg).toString(),
					dive.getSite(), dive.getCountry());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.remove_dive)
	    	.setMessage(msg)
	    	.setCancelable(true)
	    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// Deletion happens only on OK; cancel or back just closes the dialog.
	    			getContentResolver().delete(diveUri, null, null);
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
	
	/**
	 * Handles the given intent.
	 * @param intent
	 */
	private void handleIntent( Intent intent ) {
		// Any other action leaves the list without an adapter.
		if( Intent.ACTION_SEARCH.equals( intent.getAction() )) {
			// "query" is the key under which the search framework (SearchManager.QUERY) delivers
			// the typed text.
			String query = intent.getStringExtra( "query" );
			searchDives( query );
		}
	}
	
	/**
	 * Performs the dive search and displays the results in the search results list
	 * @param searchPattern
	 */
	private void searchDives(String searchPattern) {
		SharedPreferences userPreferences = getSharedPreferences("USER_PREFERENCE", MODE_PRIVATE);
		// Preferences are read on each search, so a new query picks up changed units or sorting;
		// missing values fall back to metric, sort option 0, headers on and tags off.
		int displayedUnitSystem = userPreferences.getInt("PREF_UNIT_SYSTEM", UnitConverter.METRIC_UNITS);
		int selectedSortingOption = userPreferences.getInt(
				"PREF_DIVES_LIST_SORTING",
				0);
		boolean showSortHeaders = userPreferences.getBoolean(
		        "PREF_SHOW_SORT_HEADERS",
		        true
		);
		 boolean showDiveTags = userPreferences.getBoolean(
		 		"PREF_SHOW_DIVELIST_TAGS",
		 		false
		 );
		// Both placeholders are bound to the same pattern, so a match in either column is enough.
		String where = "dive_site LIKE ?" + 
			" OR " + "country LIKE ?";
		// Wrapping in percent signs makes it a substring match, e.g. "reef" becomes "%reef%" and
		// finds "Blue Reef" or "Reef Bay"; any % or _ the user types also acts as a wildcard.
		String likePattern = "%" + searchPattern + "%";
		// managedQuery ties the cursor to the activity lifecycle. selectedSortOption indexes
		// DIVES_SORTING directly, so a stored value outside that array throws.
		Cursor c = managedQuery( 
				DiveLog.Dives.CONTENT_URI, 
				PROJECTION, 
				where, 
				new String[] { likePattern, likePattern }, 
				DiveLog.Dives.DIVES_SORTING[selectedSortingOption]);

		// With offset 0 and sort option 0 the adapter numbers rows downward, e.g. five results
		// show 5 on the first row and 1 on the last; other options count up from 1. showDiveTags
		// switches both number and colour tags.
		setListAdapter(new DiveCursorAdapter(
				this,
				c,
				selectedSortingOption,
				displayedUnitSystem,
				showSortHeaders,
				showDiveTags,
				0
		));	
	}
	
	/**
	 * The first and last buttons repeat the options menu navigation, with the same null-adapter
	 * guard on the last button.
	 */
	private void initFunctionButtons() {		
		ImageButton firstButton = (ImageButton) findViewById(R.id.searchResultsFirstDiveButton);
		firstButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getListView().setSelection(0);		
			}
		});
		ImageButton lastButton = (ImageButton) findViewById(R.id.searchResultsLastDiveButton);
		lastButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty list gives setSelection(-1); a plain launch has no adapter to select in.
				if (getListAdapter() != null) {
					getListView().setSelection(getListAdapter().getCount() -1);
				}
			}
		});
		ImageButton homeButton = (ImageButton) findViewById(R.id.searchResultsHomeButton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Home is started as a new activity on top; this search screen stays on the back
				// stack.
				Intent i = new Intent(getApplicationContext(), Home.class);
				startActivity(i);
			}
		});
	}
}
