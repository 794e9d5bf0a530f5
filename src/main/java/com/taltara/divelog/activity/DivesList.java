package com.taltara.divelog.activity;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltara.divelog.R;
import com.taltara.divelog.adapter.DiveCursorAdapter;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.provider.DiveLog;
import com.taltara.divelog.provider.TextExporter;
import com.taltara.divelog.provider.UnitConverter;

/**
 * Class that displays a list of dives that is stored in the provider.
 */
public class DivesList extends ListActivity {

  private static final boolean D = false;
  private static final String TAG = "DivesList";

  /** Menu items. */
  private static final int MENU_ITEM_GOTO = Menu.FIRST;
  private static final int MENU_ITEM_INSERT = Menu.FIRST + 1;
  private static final int MENU_ITEM_EDIT = Menu.FIRST + 2;
  private static final int MENU_ITEM_COPY = Menu.FIRST + 3;
  private static final int MENU_ITEM_DELETE = Menu.FIRST + 4;
  private static final int MENU_ITEM_SEARCH = Menu.FIRST + 5;
	private static final int MENU_ITEM_FIRST = Menu.FIRST + 6;
  private static final int MENU_ITEM_LAST = Menu.FIRST + 7;
  private static final int MENU_ITEM_SORT = Menu.FIRST + 8;
  private static final int MENU_ITEM_SHARE = Menu.FIRST + 9;
  private static final int MENU_ITEM_PICTURES = Menu.FIRST + 10;
  private static final int MENU_ITEM_DELETE_ALL = Menu.FIRST + 11;
  
  /** Content uri and intent extra parameters for a FishId search */
  private static final String FISHID_CONTENT_URI = "content://com.taltara.fishid.provider.FishId/Fishes";
  private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_SITE = "DIVE_SITE";
  private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_COUNTRY = "DIVE_COUNTRY";
  private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_YEAR = "DIVE_YEAR";
  private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_MONTH = "DIVE_MONTH";
  private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_DAY = "DIVE_DAY";
  private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_HOUR = "DIVE_HOUR";
  private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_MINUTES = "DIVE_MINUTES";
  
  /** If the activity is launched with a PICK action intent the state will be STATE_PICK, otherwise STATE_READ */
  private static final int STATE_PICK = 1;
  private static final int STATE_READ = 0;
  private int state;

  /**
   * Static projection used for querying the dives table.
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
  
  /** The column that holds the site name */
  private static final int COLUMN_INDEX_SITE = 1;

  /**
   * Sorting options tag for showing sorted list
   */
  private static final int DIALOG_LIST_SORT = 1;
  
  /** Is FishId installed? */
  private boolean fishIdInstalled = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lt_dives_list);

    // Let unhandled keystrokes be used as menu shortcuts
    setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

    // If the intent carries no data uri, use the default Dives content uri
    Intent intent = getIntent();
    // When launched with no data, the default Dives uri is written into the intent itself. Later
    // getIntent().getData() calls build row uris from it, and they would fail on null.
    if (intent.getData() == null) {
      intent.setData(DiveLog.Dives.CONTENT_URI);
    }

    // Init handlers for all top level buttons
    initFunctionButtons();

    // Register context menu for listview and handle the incoming intent
    getListView().setOnCreateContextMenuListener(this);
    handleIntent(intent);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // The new intent replaces the stored one, so later getIntent() calls use its action and data.
    setIntent(intent);
    handleIntent(intent);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Set preferred theme for this activity
    View rootLayout = findViewById(R.id.divesListRootLayout);
    Preferences.setPreferredTheme(rootLayout);
    
    // Check if FishId is installed on the phone
    fishIdInstalled = Preferences.isFishIdInstalled(DivesList.this);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The list and the statistics are refreshed each time the window regains focus. That covers
    // returning from the edit, insert and sort dialogs, so preference changes and edits show up
    // without any explicit callback.
    if (hasFocus) {
      updateDivesList();
      updateDiveStatistics();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_LIST_SORT:
        dialog = createSortDialog();
        break;
      default:
        break;
    }
    return dialog;
  }

  /**
   * Set the state from the action of the incoming intent.
   */
  private void handleIntent(Intent intent) {
    final String action = intent.getAction();

    // Any action other than PICK, including null, is treated as read mode.
    if (Intent.ACTION_PICK.equals(action)) {
      state = STATE_PICK;
    } else {
      state = STATE_READ;
    }
  }

  /**
   * Update the content of the list adapter that is remapped to the screen.
   * If no one exists a new is created, otherwise update the existing with current preference values.
   */
  private void updateDivesList() {
    // Get shared preferences
    SharedPreferences prefs = getSharedPreferences("USER_PREFERENCE", MODE_PRIVATE);
    int displayedUnitSystem = prefs.getInt("PREF_UNIT_SYSTEM", UnitConverter.METRIC_UNITS);
    int selectedSortingOption = prefs.getInt("PREF_DIVES_LIST_SORTING", 0);
    int totalDivesOffset = prefs.getInt("PREF_TOTAL_DIVES_OFFSET", 0);
    boolean showSortHeaders = prefs.getBoolean("PREF_SHOW_SORT_HEADERS", true);
    boolean showDiveTags = prefs.getBoolean("PREF_SHOW_DIVELIST_TAGS", false);

    // Get cursor to all dives in the database, sorted by the  user preferred attribute
    Cursor c = managedQuery(getIntent().getData(), PROJECTION, null, null, DiveLog.Dives.DIVES_SORTING[selectedSortingOption]);
    if (getListAdapter() == null) {
      setListAdapter(new DiveCursorAdapter(this, c, selectedSortingOption, displayedUnitSystem, showSortHeaders, showDiveTags, totalDivesOffset));
    } else {
      Cursor currentCursor = ((DiveCursorAdapter) getListAdapter()).getCursor();
      // managedQuery may return a new cursor on each call; the old one is released from activity
      // management only when it differs, so the adapter is not left holding a cursor the activity
      // no longer tracks.
      if (!c.equals(currentCursor)) {
        stopManagingCursor(currentCursor);
      }
      ((DiveCursorAdapter) getListAdapter()).update(c, selectedSortingOption, displayedUnitSystem, showSortHeaders, showDiveTags, totalDivesOffset);
    }
  }
  
  /**
   * Update dive statistics, that is the total nr of dives logged, total acc dive time and the deepest logged dive.
   */
  private void updateDiveStatistics() {
    // Only care about this if pro more is enabled, otherwise hide layout
    LinearLayout statisticsLayout = (LinearLayout) findViewById(R.id.divesListStatisticsLayout);
    if(!Preferences.isProModeEnabled(this)) {
      statisticsLayout.setVisibility(View.GONE);
    } else {
      statisticsLayout.setVisibility(View.VISIBLE);
      // Get shared preferences
      SharedPreferences prefs = getSharedPreferences("USER_PREFERENCE", MODE_PRIVATE);
      // Always start with offsets
      int totalDivesOffset = prefs.getInt("PREF_TOTAL_DIVES_OFFSET", 0);
      int totalDiveTimeOffset = prefs.getInt("PREF_TOTAL_DIVE_TIME_MIN_OFFSET", 0);
      // The totals start from the user-entered offsets, not from zero. This lets dives logged
      // elsewhere count toward the displayed statistics. Max depth has no offset and starts at 0,
      // so an empty log shows 0.
      double totalBottomTimeMin = totalDiveTimeOffset;
      double maxDiveDepthM = 0;
      int totalDives = totalDivesOffset; 
      // Scan the log
      // A plain query closed below, as this runs on every focus change.
      Cursor c = getContentResolver().query(DiveLog.Dives.CONTENT_URI, Dive.PROJECTION, null, null, "year DESC, month DESC, day DESC, hour DESC, minutes DESC");
      // The loop runs only when the cursor holds at least one row. With no dives, the totals stay
      // at their offsets.
      if(c != null && c.moveToFirst() && !c.isClosed()) {
        int bottomTimeCol = c.getColumnIndexOrThrow("bottom_time");
        int maxDepthCol = c.getColumnIndexOrThrow("max_depth");
        while(!c.isClosed() && !c.isAfterLast()) {
          // Counter for each dive is added
          ++totalDives;
          // Sum up total bottom time for all dives
          totalBottomTimeMin += c.getInt(bottomTimeCol);
          // Is it a deeper max dive depth ?
          double newMaxDepth = c.getDouble(maxDepthCol);
          if(maxDiveDepthM < newMaxDepth) {
            maxDiveDepthM = newMaxDepth;
          }
          // Next
          c.moveToNext();
        }
      }
      if(c != null) {
        c.close();
      }
      // Unit system 0 is the default when no preference is stored.
      int displayedUnitSystem = prefs.getInt("PREF_UNIT_SYSTEM", UnitConverter.METRIC_UNITS);
      // Update UI
      TextView nrOfDivesText = (TextView) findViewById(R.id.divesListNrOfDivesText);
      nrOfDivesText.setText(String.format(getText(R.string.format_nr_of_dives).toString(), totalDives));
      
      TextView accTimeText = (TextView) findViewById(R.id.divesListAccTimeText);
      // Whole hours come first and the rest is whole minutes. For example, 135.0 total minutes
      // gives 2 hours and 15 minutes.
      int hours = (int) Math.floor(totalBottomTimeMin / 60);
      int minutes = (int) Math.floor(totalBottomTimeMin - hours * 60);
      accTimeText.setText(String.format(getText(R.string.format_acc_dive_time_h_m).toString(), hours, minutes));
     
      TextView maxDepthText = (TextView) findViewById(R.id.divesListMaxDepthText);
      // Depths are stored in metres. Unit system 1 converts to feet for display, and any other
      // value shows metres unchanged.
      if(displayedUnitSystem == UnitConverter.IMPERIAL_UNITS) {
        double maxDiveDepthFt = UnitConverter.fromMetrics(displayedUnitSystem, UnitConverter.LENGTH, maxDiveDepthM, 8);
        maxDepthText.setText(String.format(getText(R.string.format_max_dive_depth_ft).toString(), maxDiveDepthFt));
      } else {
        maxDepthText.setText(String.format(getText(R.string.format_max_dive_depth_m).toString(), maxDiveDepthM));
      }
    }
  }

  /**
   * Creates a dialog for sort options to be selected by the user.
   */
  private Dialog createSortDialog() {
    AlertDialog.Builder ad = new AlertDialog.Builder(this);
    String[] items = getResources().getStringArray(R.array.dives_list_sort_options);
    ad.setTitle(getText(R.string.lt_preferences_sorting_hdr));
    ad.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The list is not re-sorted here. The new order takes effect on the next focus-driven
        // refresh, after the dialog closes.
        Toast.makeText(getApplicationContext(), getText(R.string.sorting_message), Toast.LENGTH_SHORT).show();
        // Get shared preferences
        SharedPreferences prefs = getSharedPreferences("USER_PREFERENCE", MODE_PRIVATE);
        // Get editor and save new state
        SharedPreferences.Editor editor = prefs.edit();
        // "which" is the position in the sort options array. It is read back in updateDivesList as
        // the DIVES_SORTING index.
        editor.putInt("PREF_DIVES_LIST_SORTING", which);
        editor.commit();
      }
    });
    return ad.create();
  }
  
  /**
   * Creates a dialog for the user to choose how to share the dive.
   * @param diveUri - Link to the dive to share in plain-text format
   * @return the share dialog
   */
  private Dialog createShareDiveDialog(final Uri diveUri) {
    AlertDialog.Builder ad = new AlertDialog.Builder(this);
    String[] items = getResources().getStringArray(R.array.share_dive_options);
    ad.setTitle(getText(R.string.share_dive_dialog_title));
    ad.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        shareDiveInfo(diveUri, which);
      }
    });
    return ad.create();
  }

  /**
   * Setup click listeners for first/last/new dive, sort and home buttons
   */
  private void initFunctionButtons() {
    // Go to first dive
    ImageButton firstDiveButton = (ImageButton) findViewById(R.id.divesListFirstDiveButton);
    firstDiveButton.setOnClickListener(
      new View.OnClickListener() {
        public void onClick(View v) {
          // Position 0 is the first row in the current sort order, not necessarily the oldest
          // dive.
          getListView().setSelection(0);
        }
      });
    // Go to last dive
    ImageButton lastDiveButton = (ImageButton) findViewById(R.id.divesListLastDiveButton);
    lastDiveButton.setOnClickListener(
      new View.OnClickListener() {
        public void onClick(View v) {
           // This uses the adapter count, so on an empty list it selects position -1.
           getListView().setSelection(getListAdapter().getCount() - 1);
        }
      });
    // Add a new entry in the log
    ImageButton newDiveButton = (ImageButton) findViewById(R.id.divesListNewDiveButton);
    newDiveButton.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            startActivity(new Intent(Intent.ACTION_INSERT, DiveLog.Dives.CONTENT_URI));
          }
        });
    // Sort list
    ImageButton sortListButton = (ImageButton) findViewById(R.id.divesListSortListButton);
    sortListButton.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            showDialog(DIALOG_LIST_SORT);
          }
        });
    // Goto home screen
    ImageButton homeButton = (ImageButton) findViewById(R.id.divesListHomeButton);
    homeButton.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), Home.class);
            startActivity(intent);
          }
        });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(0, MENU_ITEM_GOTO, 0, R.string.show_dive_on_map)
      .setShortcut('5', 'm')
      .setIcon(android.R.drawable.ic_menu_compass);
    menu.add(0, MENU_ITEM_INSERT, 0, R.string.add_new_dive)
      .setShortcut('3', 'a')
      .setIcon(android.R.drawable.ic_menu_add);
    menu.add(0, MENU_ITEM_SEARCH, 0, R.string.search_menuitem)
      .setShortcut('1', 'f')
      .setIcon(android.R.drawable.ic_menu_search);
    menu.add(0,MENU_ITEM_FIRST, 0, R.string.start_menuitem)
      .setShortcut('6', 'b')
      .setIcon(R.drawable.first);
    menu.add(0, MENU_ITEM_LAST, 0, R.string.end_menuitem)
      .setShortcut('7', 'l')
      .setIcon(R.drawable.last);
    menu.add(0, MENU_ITEM_SORT, 0, R.string.sort_menuitem)
      .setShortcut('2', 's')
      .setIcon(android.R.drawable.ic_menu_sort_by_size);
    menu.add(0, MENU_ITEM_DELETE_ALL, 0, R.string.delete_all_menuitem)
    .setShortcut('4', 'd')
    .setIcon(android.R.drawable.ic_menu_delete);

    // If in pro-mode we allow sharing the dive info.
    if(Preferences.isProModeEnabled(this)) {
      menu.add(0, MENU_ITEM_SHARE, 0, R.string.share_dive)
        .setShortcut('8', 't')
        .setIcon(android.R.drawable.ic_menu_share);
    }
    
    // If FishId is installed add a menu entry to show pics for contained species
    if(fishIdInstalled) {
      menu.add(0, MENU_ITEM_PICTURES, 0, R.string.show_dive_pictures)
        .setShortcut('9', 'p')
        .setIcon(android.R.drawable.ic_menu_gallery);
    }
    
    // Generate any additional actions that can be performed on the overall list. This allows other
    // applications to extend our menu with their own actions.
    Intent intent = new Intent(null, getIntent().getData());
    intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
    menu.addIntentOptions(
        Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, DivesList.class), null, intent, 0, null);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Find out if we have any entries in the list to work on, and also the state of our list
    final boolean haveItems = getListAdapter() == null ? false : getListAdapter().getCount() > 0;
    // getSelectedItemId is negative when nothing is selected, as in touch mode. Per-item actions
    // are then disabled, because the uri would need a valid row id.
    if (haveItems && getSelectedItemId() >= 0) {
      Uri uri = ContentUris.withAppendedId(getIntent().getData(), getSelectedItemId());
      menu.findItem(MENU_ITEM_GOTO).setEnabled(true);
      // The share and pictures entries are added only in pro mode or when FishId is installed, so
      // findItem may return null here.
      MenuItem mi = menu.findItem(MENU_ITEM_SHARE);
      if(mi!=null) {
        mi.setEnabled(true);
      }
      mi = menu.findItem(MENU_ITEM_PICTURES);
      if(mi!=null) {
        mi.setEnabled(true);
      }
      // Both intents use ACTION_EDIT on the same uri, and only CREATE_COPY differs. true makes a
      // copy and false edits in place. Their order fixes which entry items[0] and items[1] refer
      // to below.
      Intent[] specifics = new Intent[2];
      specifics[0] = new Intent(Intent.ACTION_EDIT, uri); 
      specifics[0].putExtra("CREATE_COPY", true);
      specifics[1] = new Intent(Intent.ACTION_EDIT, uri);
      specifics[1].putExtra("CREATE_COPY", false);
      MenuItem[] items = new MenuItem[2];
      // Add the copy and edit intents for the selected dive, followed by any alternative actions for it
      Intent intent = new Intent(null, uri);
      intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
      // The menu fills "items" with the MenuItem created for each specific intent, in the same
      // order as "specifics". An entry stays null if no activity resolves that intent.
      menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);
      // Assure first menu entry (the copy dive intent) has the correct text and icon
      if (items[0] != null) {
        items[0].setTitle(R.string.copy_dive);
        items[0].setIcon(android.R.drawable.ic_menu_add);
        items[0].setShortcut('2', 'c');
      }
      // Assure second menu entry (the edit dive intent) has the correct text and icon
      if (items[1] != null) {
        items[1].setTitle(R.string.edit_dive);
        items[1].setIcon(android.R.drawable.ic_menu_edit);
        items[1].setShortcut('1', 'e');
      }
    } else {
      // Update menu items, makes no sense for these to be enabled when the list is empty
      menu.findItem(MENU_ITEM_GOTO).setEnabled(false);
      MenuItem mi = menu.findItem(MENU_ITEM_SHARE);
      if(mi!=null) {
        mi.setEnabled(false);
      }
      mi = menu.findItem(MENU_ITEM_PICTURES);
      if(mi!=null) {
        mi.setEnabled(false);
      }
      // Get rid of any entries that are present from the last time the list contained some items
      menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The uri is built before the switch, even for actions that ignore it. With no selection the
    // id may be invalid, so only actions enabled in onPrepareOptionsMenu should rely on it.
    Uri diveUri = ContentUris.withAppendedId(getIntent().getData(), getSelectedItemId()); 
    switch (item.getItemId()) {
      case MENU_ITEM_INSERT: {
        startActivity(new Intent(Intent.ACTION_INSERT, getIntent().getData()));
        return true;
      }
      case MENU_ITEM_SEARCH: {
        onSearchRequested();
        return true;
      }
      case MENU_ITEM_GOTO: {
        Intent intent = new Intent(Intent.ACTION_VIEW, diveUri).setClass(DivesList.this, DivesMap.class);
        startActivity(intent);
        return true;        
      }
      case MENU_ITEM_FIRST:
        getListView().setSelection(0);
        return true;
      case MENU_ITEM_LAST:
        // On an empty list this selects position -1.
        getListView().setSelection(getListAdapter().getCount() - 1);
        return true;
      case MENU_ITEM_SORT:
        showDialog(DIALOG_LIST_SORT);
        return true;
      case MENU_ITEM_DELETE_ALL:
        confirmedAllDivesDelete();
        return true;
      case MENU_ITEM_SHARE:
        Dialog dialog = createShareDiveDialog(diveUri);
        dialog.show();
        return true;
      case MENU_ITEM_PICTURES:
        startFishIdSearchActivity(diveUri);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info;
    try {
      info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    } catch (ClassCastException e) {
      Log.e(TAG, "bad menuinfo", e);
      return;
    }
    ListAdapter adapter = getListAdapter();
    // The cursor adapter returns its cursor positioned at the row. The site column index depends
    // on the order of PROJECTION.
    Cursor c = (Cursor) adapter.getItem(info.position);
    if (c != null) {
      menu.setHeaderTitle(c.getString(COLUMN_INDEX_SITE));
      menu.add(0, MENU_ITEM_GOTO, 0, R.string.show_dive_on_map);
      menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit_dive);
      menu.add(0, MENU_ITEM_COPY, 0, R.string.copy_dive);
      if(fishIdInstalled) {
        menu.add(0, MENU_ITEM_PICTURES, 0, R.string.show_dive_pictures);
      }
      if(Preferences.isProModeEnabled(this)) {
        menu.add(0, MENU_ITEM_SHARE, 0, R.string.share_dive);
      }
      menu.add(0, MENU_ITEM_DELETE, 0, R.string.remove_dive);
    }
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
    // info.id is the row's _id taken from the adapter, so it does not depend on the list's focus
    // selection as the options menu does.
    Uri diveUri = ContentUris.withAppendedId(getIntent().getData(), info.id);
    switch (item.getItemId()) {
      case MENU_ITEM_GOTO:
        Intent intent = new Intent(Intent.ACTION_VIEW, diveUri).setClass(DivesList.this, DivesMap.class);
        startActivity(intent);
        return true;
      case MENU_ITEM_DELETE:
        confirmedDiveDelete(diveUri);
        return true;
      case MENU_ITEM_EDIT:
        Intent editIntent = new Intent(Intent.ACTION_EDIT, diveUri);
        editIntent.putExtra("CREATE_COPY", false);
        startActivity(editIntent);
        return true;
      case MENU_ITEM_COPY:
        Intent copyIntent = new Intent(Intent.ACTION_EDIT, diveUri);
        copyIntent.putExtra("CREATE_COPY", true);
        startActivity(copyIntent);
        return true;
      case MENU_ITEM_PICTURES:
        startFishIdSearchActivity(diveUri);
        return true;
      case MENU_ITEM_SHARE:
        Dialog dialog = createShareDiveDialog(diveUri);
        dialog.show();
        return true;
      default:
      return false;
    }
  }
  
  /** 
   * Starts the FishId app with search params from this dive
   * @param diveUri - Link to the dive that is of interest to do the lookup against 
   */
  private void startFishIdSearchActivity(Uri diveUri) {  
    // Make sure fishid is installed
    if(fishIdInstalled) {
      // Get dive data
      Dive dive = null;
      Cursor c = getContentResolver().query(diveUri, Dive.PROJECTION, null, null, null);
      if(c!=null) {
        try {
          // Only the first row is read. If the uri matches no dive, dive stays null and nothing is
          // launched.
          if (c.moveToFirst()) {
            dive = new Dive();
            dive.readFromCursor(c);
          }
        } catch (Exception e) {
          // A read failure is reported with a toast, and no search is started.
          Log.e(TAG, "Reading the dive failed", e);
          dive = null;
          Toast.makeText(DivesList.this, R.string.dive_read_error_message, Toast.LENGTH_LONG).show();
        } finally {
          c.close();
        }
      }
      if(dive != null) {
        try {
          // Create intent and launch the activity. Fill intent with required extra parameters,
          // this includes, country, site, year, month, day, hour and minutes.
          Intent i = new Intent(Intent.ACTION_SEARCH, Uri.parse(FISHID_CONTENT_URI));
          i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_SITE, dive.getSite());
          i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_COUNTRY, dive.getCountry());
          i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_YEAR, dive.getDateYear());
          i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_MONTH, dive.getDateMonth());
          i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_DAY, dive.getDateDayOfMonth());
          i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_HOUR, dive.getTimeHour());
          i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_MINUTES, dive.getTimeMinutes());
          startActivity(i);
        } catch (Exception e) {
          Toast.makeText(DivesList.this, R.string.failed_to_start_fishid_app_msg, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Delete the specified dive, asks for confirmation before deleting. The delete dive uri should point to an existing dive.
   */
  private void confirmedDiveDelete(final Uri diveUri) {
    // The dive is loaded first so the confirmation can name its site and country. If the uri
    // matches no row, no dialog is shown and nothing is deleted.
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
      String msg = String.format(getText(R.string.confirm_remove_dive_at_STRING_in_STRING_msg).toString(), dive.getSite(), dive.getCountry());
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.remove_dive)
        .setMessage(msg)
        .setCancelable(true)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Delete the dive and refresh the statistics
            getContentResolver().delete(diveUri, null, null);
            updateDiveStatistics();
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
   * Delete all dives in the log. Asks for confirmation before deleting.
   */
  private void confirmedAllDivesDelete() {
    String msg = String.format(getText(R.string.confirm_remove_all_dives_msg).toString());
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.remove_all_dives)
      .setMessage(msg)
      .setCancelable(true)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Delete all dives and refresh the statistics
          getContentResolver().delete(DiveLog.Dives.CONTENT_URI, null, null);
          updateDiveStatistics();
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
  
  /**
   * Share the contents of the given log entry as plain text.
   * @param diveUri Link to the dive to share
   * @param messageFormat Type of format of the messages sent
   */
  private void shareDiveInfo(Uri diveUri, int messageFormat) {
    // Get dive data
    Dive dive = null;
    Cursor c = getContentResolver().query(diveUri, Dive.PROJECTION, null, null, null);
    if(c != null) {
      try {
        if (c.moveToFirst()) {
          dive = new Dive(c);
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        c.close();
      }
    }
    
    // Format as text and send to intent if dive exists
    if(dive != null) {
      TextExporter exporter = new TextExporter(DivesList.this);
      
      // Format message with dive info and start an intent for share
      Intent intent = new Intent(Intent.ACTION_SEND);
      // Format 0 uses a fixed tag subject, and any other format puts the dive site in the subject.
      // The same index selects the body layout in the exporter.
      if(messageFormat == 0)
        intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.share_dive_subject_tag).toString());
      else
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getText(R.string.share_dive_subject_site).toString(), dive.getSite()));
      intent.putExtra(Intent.EXTRA_TEXT, exporter.diveAsPlainText(dive, messageFormat));
      intent.setType("text/plain");
      startActivity(Intent.createChooser(intent, getText(R.string.share_dive)));
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);
    String action = getIntent().getAction();
    // For PICK or GET_CONTENT the chosen dive uri is returned to the caller and this activity
    // closes. Otherwise the dive is opened for viewing.
    if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
      // The caller is waiting for us to return a dive selected by the user.  They have clicked on the one
      // they want.  Just return the information about it to the caller.
      setResult(RESULT_OK, new Intent().setData(uri));
      finish();
    } else {
      // Launch activity to view/edit the currently selected item
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
  }

}
