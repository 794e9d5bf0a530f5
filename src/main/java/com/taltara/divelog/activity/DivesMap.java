/*
 * Shows every logged dive that has a displayable position as a marker on a Google map, and lets
 * the user step through the markers, open, copy, move or create dives, and optionally follow their
 * own position. Each resume, updateMarkers clears the map's overlays, builds a fresh DivesOverlay
 * with a focus listener and hands it to UpdateMarkersTask, which reads the dive provider off the
 * UI thread and then attaches that overlay plus a PositionOverlay. focussedItemId is the shared
 * state tying marker focus, the footer title button, menu enablement and the dive actions
 * together; -1 means no dive has focus. Location tracking registers the activity as an Observer of
 * LocationTracker, whose notifications move the map and refresh the coordinate texts.
 */
package com.taltara.divelog.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.taltara.divelog.R;
import com.taltara.divelog.location.DiveOverlayData;
import com.taltara.divelog.location.DiveOverlayItem;
import com.taltara.divelog.location.DivesOverlay;
import com.taltara.divelog.location.LocationTracker;
import com.taltara.divelog.location.PositionOverlay;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.model.Markers;
import com.taltara.divelog.provider.DiveLog;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so LocationTracker can notify it of new fixes through update.
 */
public class DivesMap extends MapActivity implements Observer {
	/**
	 * Fills the first overlay passed to execute with one item per displayable dive on a background
	 * thread, then attaches it to the map on the UI thread; any further overlay arguments are
	 * ignored.
	 */
	private class UpdateMarkersTask extends AsyncTask<DivesOverlay, Void, DivesOverlay> {
		private Context context;
		private Markers markers;
		
		public UpdateMarkersTask(Context context) {
			this.context = context;
			// Read once on the UI thread at construction and shared by every DiveOverlayData built
			// in the background.
			markers = Markers.readFromPreferences(context);
		}

		@Override
		protected DivesOverlay doInBackground(DivesOverlay... overlays) {
			if(overlays.length>0) {
				// Rows come newest first, sorted by date then time descending, so items enter the
				// overlay in that order, the same index order the focus search in onPostExecute
				// walks.
				Cursor c = getContentResolver().query(DiveLog.Dives.CONTENT_URI, 
						DiveOverlayData.PROJECTION, null, null, 
						"year DESC, month DESC, day DESC, hour DESC, minutes DESC");
				try {
					// A null, closed or empty cursor skips the loop, so the overlay comes back
					// with no items and onPostExecute shows the no-markers toast.
					if((c!=null) && !c.isClosed() && c.moveToFirst()) {
						while(!c.isAfterLast()) {
							DiveOverlayData overlayData = new DiveOverlayData(c, context, markers);
							// Dives failing canBeDisplayedOnMap are skipped, so the overlay can
							// hold fewer items than the cursor has rows.
							if(overlayData.canBeDisplayedOnMap())
								overlays[0].addOverlay(new DiveOverlayItem(getApplicationContext(), overlayData));
							c.moveToNext();
						}
					}
				} finally {
					// The finally block closes the cursor even when building an item throws.
					if(c!=null)
						c.close();
				}
				return overlays[0];
			}
			// Reached only when execute was called with no overlay.
			return null;
		}

		@Override
		protected void onPostExecute(DivesOverlay result) {
			super.onPostExecute(result);
			// progressDialog can already be null here because onPause dismisses and clears it.
			if(progressDialog!=null) 
				progressDialog.dismiss();
			
			// The dives overlay goes into the list before the position overlay; getDivesOverlay
			// later finds it by type, not by index.
			List<Overlay> mapOverlays = mapView.getOverlays();
			mapOverlays.add(result);
			if(result.size()==0)
				Toast.makeText(getApplicationContext(), R.string.divesmap_no_markers_to_display, Toast.LENGTH_SHORT).show();
			// A new PositionOverlay per load, stored in the field so switchTrackingOn and
			// switchTrackingOff can show or hide it; its starting visibility follows tracking, so
			// a reload while tracking shows the position marker at once.
			positionOverlay = new PositionOverlay(null);
			positionOverlay.setVisible(tracking);
			mapOverlays.add(positionOverlay);
			mapView.invalidate();
			
			// find focussed item (if any) from overlay and set it in focus
			if(focussedItemId!=-1) {
				for(int i=0; i<result.size(); i++) {
					if(result.getItem(i).getData().getId() == focussedItemId) {
						result.setFocus(result.getItem(i));
						break;
					}
				}
			}
		}		
	}
	
	// TAG and Constants
	private static final String TAG = "DivesMap";
	/**
	 * Saved-state keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVED_CONTENT_SATELLITEVIEW = "savedContentSatelliteView";
	private static final String SAVED_CONTENT_TRACKING_STATE = "savedContentTrackingState";
	private static final String SAVED_CONTENT_MAPZOOMLEVEL = "savedContentMapZoomLevel";
	private static final String SAVED_CONTENT_FOCUSSED_ITEM_ID = "savedContentFocussedItemId";
	/**
	 * Menu item ids, also used by onPrepareOptionsMenu to look items up.
	 */
	private static final int MENU_ITEM_MAPVIEW = 1;
	private static final int MENU_ITEM_NEW = 2;
	private static final int MENU_ITEM_MOVE = 3;
	private static final int MENU_ITEM_EDIT = 4;
	private static final int MENU_ITEM_COPY = 5;
	private static final int MENU_ITEM_TOGGLE_GPS = 6;
	private static final int MENU_ITEM_PICTURES = 7;
	private static final String FISHID_CONTENT_URI = "content://com.taltara.fishid.provider.FishId/Fishes";
	/**
	 * Extra keys of the search intent built in startFishIdSearchActivity.
	 */
	private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_SITE = "DIVE_SITE";
	private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_COUNTRY = "DIVE_COUNTRY";
	private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_YEAR = "DIVE_YEAR";
	private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_MONTH = "DIVE_MONTH";
	private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_DAY = "DIVE_DAY";
	private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_HOUR = "DIVE_HOUR";
	private static final String FISHID_SEARCH_INTENT_EXTRA_DIVE_MINUTES = "DIVE_MINUTES";
	
	// Member variables
    private MapController mapController;
    private MapView mapView;
    private boolean satelliteView;
    private TextView latText, lonText;    
    private ProgressDialog progressDialog;
    private UpdateMarkersTask updateMarkersTask;
	/**
	 * True only while LocationTracker.init succeeded and this activity is registered as its
	 * observer; cleared by switchTrackingOff and by update when no location is available.
	 */
	private boolean trackingInitialised = false;
	/**
	 * The user's tracking choice; saved in the instance state and kept across onPause so onResume
	 * can restart tracking.
	 */
	private boolean tracking = false;
	/**
	 * Passed to startLocationUpdates as the minimum time and distance between fixes.
	 */
	private static final long LOCATION_UPDATE_MIN_TIME_MSEC = 60000;   // one minute
	private static final float LOCATION_UPDATE_MIN_DISTANCE_METER = 10; // 10 meter
	/**
	 * Overwritten in onCreate from preferences; used as the zoom for a single viewed dive, for
	 * tracking and as the minimum zoom of the info dialog.
	 */
	private int defaultSiteZoomLevel = 12;
	private boolean defaultSatelliteViewEnabled = false;
    private PositionOverlay positionOverlay;
    private LinearLayout footerLayout;
    private ImageButton trackingButton;
    /**
     * Id of the focused dive, or -1 when none; set by the focus listener, by a view intent or by
     * saved state.
     */
    private int focussedItemId = -1;
    private ImageButton nextMarkerButton, previousMarkerButton;
    private Button diveTitleButton;
    /**
     * Refreshed on every resume; controls the pictures menu item and whether
     * startFishIdSearchActivity does anything.
     */
    private boolean fishIdInstalled = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lt_dives_map);
		
		// retrieve views
		footerLayout = (LinearLayout)findViewById(R.id.divesmapFooterLayout);
		latText = (TextView)findViewById(R.id.divesMapLatText);
		lonText = (TextView)findViewById(R.id.divesMapLonText);
	    mapView = (MapView)findViewById(R.id.locationMap);
	    mapController = mapView.getController();
	    SharedPreferences sp = getSharedPreferences("USER_PREFERENCE", MODE_PRIVATE);
    	defaultSiteZoomLevel = sp.getInt("PREF_DIVE_SITE_MAP_ZOOM_LEVEL", 12);
    	defaultSatelliteViewEnabled = sp.getBoolean("PREF_ENABLE_SATELLITE_VIEW", false);
	    int mapZoomLevel = 0;
	    if(savedInstanceState!=null) {
	    	// view will be toggled in call to toggleMapView below
	    	// so the negation of the saved value is written
	    	// into the member variable
	    	satelliteView = !savedInstanceState.getBoolean(SAVED_CONTENT_SATELLITEVIEW);
	    	// getInt returns 0 when the key is missing, as when mapView was null at save time; the
	    	// clamp below then raises it to 3.
	    	mapZoomLevel = savedInstanceState.getInt(SAVED_CONTENT_MAPZOOMLEVEL);
	    	// Only written when an item had focus; a missing key means no focus.
	    	focussedItemId = savedInstanceState.getInt(SAVED_CONTENT_FOCUSSED_ITEM_ID, -1);
	    	// Only restores the choice; onResume starts tracking when this is true.
	    	tracking = savedInstanceState.getBoolean(SAVED_CONTENT_TRACKING_STATE);
	    } else {
	    	satelliteView = !defaultSatelliteViewEnabled;	// view will be toggled below
	        mapZoomLevel = 3;
	    }

	    // do that after view was toggled
	    if(mapZoomLevel<3)
	    	mapZoomLevel = 3;
	    // Flips satelliteView, undoing the negation above: a saved true becomes false here and
	    // true again after the toggle, turning satellite mode on.
	    toggleMapView();
	    mapController.setZoom(mapZoomLevel);
	    
	    mapView.setBuiltInZoomControls(true);

	    // check if activity was called with a dive to show
	    Intent intent = getIntent();
	    String action = intent.getAction();
	    // A view intent carries one dive's URI: that dive gets focus and the map centres on it at
	    // defaultSiteZoomLevel, overriding the zoom just set, with tracking off so onResume does
	    // not pull the map away.
	    if(Intent.ACTION_VIEW.equals(action)) {
	    	// make sure, location updates are off
	    	tracking = false;
	    	// build dive from cursor
	    	Uri data = intent.getData();
	    	Cursor c = getContentResolver().query(data, Dive.PROJECTION, null, null, null);
	    	try {
	    		c.moveToFirst();
	    		Dive dive = new Dive();
	    		dive.readFromCursor(c);
	    		// Stored before the markers load so onPostExecute can give the matching marker
	    		// focus.
	    		focussedItemId = dive.getId();
	            // create geo point
	            GeoPoint gp = new GeoPoint((int)(dive.getLat()*1E6), (int)(dive.getLon()*1E6));
	            // center map to dive location and show it in the middle of the map
	            mapController.setZoom(defaultSiteZoomLevel);
	            mapController.animateTo(gp);
	    	} finally {
	    		c.close();
            }
	    }
	    
	    // Runs before the first onResume, so the buttons that the focus listener and the tracking
	    // methods use are assigned by then.
	    initFunctionButtons();
	}
	
	/**
	 * Called on every resume, so dives added or changed elsewhere show up when the map returns to
	 * the front.
	 */
	private void updateMarkers() {
		// declare progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getText(R.string.updating_markers_message));
		
		// get overlays list and add markers overlay
		List<Overlay> mapOverlays = mapView.getOverlays();
		// Removes the old dives and position overlays too; until the task finishes getDivesOverlay
		// returns null, so the new, move, next and previous actions do nothing.
		mapOverlays.clear();
		DivesOverlay divesOverlay = new DivesOverlay(this, getResources().getDrawable(R.drawable.ic_pin_darkblue_diver));
		divesOverlay.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {
			public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
		        // A null focus or an item of another type clears the selection and resets the
		        // title.
		        if(newFocus instanceof DiveOverlayItem) {
		        	DiveOverlayData overlayData = ((DiveOverlayItem)newFocus).getData();
		        	focussedItemId = overlayData.getId();
		        	diveTitleButton.setText(overlayData.getSite());
		        	GeoPoint gp = new GeoPoint((int)(overlayData.getLat()*1E6), (int)(overlayData.getLon()*1E6));
		        	mapController.animateTo(gp);
		        } else {
		        	diveTitleButton.setText(R.string.divesmap_no_dive_selected);
		        	focussedItemId = -1;
		        }

		        // Each arrow button is enabled only when the overlay has a neighbour in that
		        // direction.
		        nextMarkerButton.setEnabled(overlay.nextFocus(true)!=null);
		        previousMarkerButton.setEnabled((overlay.nextFocus(false)!=null));
			}
		});
		
		// update markers in background
		progressDialog.show();
		updateMarkersTask = new UpdateMarkersTask(DivesMap.this);
		updateMarkersTask.execute(divesOverlay);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putBoolean(SAVED_CONTENT_TRACKING_STATE, tracking);	
	    outState.putBoolean(SAVED_CONTENT_SATELLITEVIEW, satelliteView);
	    // Zoom is saved only when the map exists; otherwise onCreate reads 0 and clamps it to 3.
	    if(mapView!=null)
	    	outState.putInt(SAVED_CONTENT_MAPZOOMLEVEL, mapView.getZoomLevel());
	    // The focus key is written only when a dive has focus, matching the -1 default onCreate
	    // reads back.
	    if(focussedItemId!=-1)
	    	outState.putInt(SAVED_CONTENT_FOCUSSED_ITEM_ID, focussedItemId);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	    fishIdInstalled = Preferences.isFishIdInstalled(this);
		Preferences.setPreferredTheme(findViewById(R.id.divesMapRootLayout));
		// Null-checked because onResume can run before the buttons are wired; hidden unless pro
		// mode is on.
		if(trackingButton!=null)
			trackingButton.setVisibility(Preferences.isProModeEnabled(this) ? View.VISIBLE : View.GONE);
		updateMarkers();
		
		// After onPause trackingInitialised is false, so the tracker is set up again and the
		// observer re-registered.
		if(tracking) {
			// create adapter, if not yet done and start location fixes
			switchTrackingOn(!trackingInitialised);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// disable my location tracking; tracking keeps the user's choice for onResume and for
		// onSaveInstanceState, which runs after the pause
		boolean trackingChoice = tracking;
		switchTrackingOff();
		tracking = trackingChoice;
		
		// A load still running is cancelled, as onResume starts a new one.
		if(updateMarkersTask!=null)
			updateMarkersTask.cancel(false);
		if(progressDialog!=null)
			progressDialog.dismiss();
		progressDialog = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	menu.add(Menu.NONE, MENU_ITEM_NEW, Menu.NONE, R.string.newdive_menuitem).setShortcut('1', 'a').setIcon(android.R.drawable.ic_menu_add);
    	menu.add(Menu.NONE, MENU_ITEM_TOGGLE_GPS, Menu.NONE, R.string.togglegps_menuitem).setShortcut('2', 'g').setIcon(android.R.drawable.ic_menu_compass);
    	menu.add(Menu.NONE, MENU_ITEM_MAPVIEW, Menu.NONE, R.string.mapview_menuitem).setShortcut('3', 'm').setIcon(android.R.drawable.ic_menu_mapmode);
    	menu.add(Menu.NONE, MENU_ITEM_EDIT, Menu.NONE, R.string.viewdive_menuitem).setShortcut('4', 'v').setIcon(android.R.drawable.ic_menu_edit);
    	menu.add(Menu.NONE, MENU_ITEM_COPY, Menu.NONE, R.string.copy_dive).setShortcut('5', 'c').setIcon(android.R.drawable.ic_menu_add);
    	menu.add(Menu.NONE, MENU_ITEM_MOVE, Menu.NONE, R.string.movedive_menuitem).setShortcut('6', 'o').setIcon(android.R.drawable.ic_menu_mylocation);
    	menu.add(Menu.NONE, MENU_ITEM_PICTURES, Menu.NONE, R.string.show_dive_pictures).setIcon(android.R.drawable.ic_menu_gallery).setShortcut('7', 'p');
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Edit, copy and move need a focused dive; pictures need the search app; the GPS toggle
    	// needs pro mode.
    	menu.findItem(MENU_ITEM_EDIT).setEnabled(focussedItemId!=-1);
    	menu.findItem(MENU_ITEM_COPY).setEnabled(focussedItemId!=-1);
    	menu.findItem(MENU_ITEM_MOVE).setEnabled(focussedItemId!=-1);
       	menu.findItem(MENU_ITEM_PICTURES).setVisible(fishIdInstalled);
       	
       	menu.findItem(MENU_ITEM_TOGGLE_GPS).setVisible(Preferences.isProModeEnabled(this));
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retValue = true;
        // Looked up before the switch; null while markers are still loading, in which case new and
        // move do nothing.
        DivesOverlay divesOverlay = getDivesOverlay();
        switch(item.getItemId()) {
        case MENU_ITEM_MAPVIEW:
        	toggleMapView();
        	break;
        case MENU_ITEM_NEW:
        	if(divesOverlay!=null)
        		divesOverlay.startPicking();
        	break;
        case MENU_ITEM_MOVE:
        	if(divesOverlay!=null)
        		divesOverlay.startDragging();
        	break;
        case MENU_ITEM_EDIT:{
        	if(focussedItemId!=-1) {
        		Uri diveUri = ContentUris.withAppendedId(DiveLog.Dives.CONTENT_URI, focussedItemId);
        		Intent i = new Intent(Intent.ACTION_VIEW, diveUri);
        		startActivity(i);
        	}
        }break;
        case MENU_ITEM_COPY: {
            if(focussedItemId!=-1) {
            	// issue an edit action to open a new dive
            	// with copy flag enabled
        		Uri diveUri = ContentUris.withAppendedId(DiveLog.Dives.CONTENT_URI, focussedItemId);
        		// An edit action with the CREATE_COPY extra set to true, so the editor opens a new
        		// dive based on the focused one.
        		Intent i = new Intent(Intent.ACTION_EDIT, diveUri);
        		i.putExtra("CREATE_COPY", true);
        		startActivity(i);
        	}
        }break;
        case MENU_ITEM_TOGGLE_GPS: {
    		// Same toggle as the tracking button in initFunctionButtons.
    		if(tracking)
    			switchTrackingOff();
    		else
    			switchTrackingOn(!trackingInitialised);
        }break;
        case MENU_ITEM_PICTURES:{
            if(focussedItemId!=-1) {
            	Uri diveUri = ContentUris.withAppendedId(DiveLog.Dives.CONTENT_URI, focussedItemId);
            	startFishIdSearchActivity(diveUri);
        	}
        }break;
        default:
        	retValue = super.onOptionsItemSelected(item);
        	break;
        }
        return retValue;
    }
    
    /**
     * Reads the dive at diveUri and starts a search activity with its site, country, date and time
     * as extras; does nothing when fishIdInstalled is false.
     */
    private void startFishIdSearchActivity(Uri diveUri) {
    	if (fishIdInstalled) {
			Dive dive = null;

			Cursor c = getContentResolver().query(diveUri,
					Dive.PROJECTION, null, null, null);
			if (c != null) {
				try {
					// An empty cursor leaves dive null, so no intent is sent.
					if (c.moveToFirst()) {
						try {
							dive = new Dive();
							dive.readFromCursor(c);
						} catch (Exception e) {
							// e.getMessage() may be null, which Log.e does not accept, so the
							// exception goes as the throwable.
							Log.e(TAG, "Reading the dive failed", e);
							dive = null;
							Toast.makeText(this,
									R.string.dive_read_error_message,
									Toast.LENGTH_LONG).show();
						}
					}
				} finally {
					c.close();
				}
			}

			if (dive != null) {
				try {

					Intent i = new Intent(Intent.ACTION_SEARCH,
							Uri.parse(FISHID_CONTENT_URI));
					i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_SITE,
							dive.getSite());
					i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_COUNTRY,
							dive.getCountry());
					i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_YEAR,
							dive.getDateYear());
					i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_MONTH,
							dive.getDateMonth());
					i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_DAY,
							dive.getDateDayOfMonth());
					i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_HOUR,
							dive.getTimeHour());
					i.putExtra(FISHID_SEARCH_INTENT_EXTRA_DIVE_MINUTES,
							dive.getTimeMinutes());

					// If no activity handles the intent, startActivity throws and the catch below
					// shows a toast instead.
					startActivity(i);
				} catch (Exception e) {
					Toast.makeText(this,
							R.string.failed_to_start_fishid_app_msg,
							Toast.LENGTH_LONG).show();
				}
			}
		}
    }

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * Wires the footer buttons and assigns the button fields that the focus listener and tracking
	 * methods depend on; must run after setContentView.
	 */
	private void initFunctionButtons() {
		ImageButton newDiveButton = (ImageButton)findViewById(R.id.divesMapNewDiveButton);
		newDiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	        	DivesOverlay divesOverlay = getDivesOverlay();
	        	if(divesOverlay!=null)
	        		divesOverlay.startPicking();
            }
        });
		
		trackingButton = (ImageButton)findViewById(R.id.divesMapTrackerButton);
		trackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if(tracking)
					switchTrackingOff();
				else
					switchTrackingOn(!trackingInitialised);
            }
        });
		
		ImageButton homeButton = (ImageButton)findViewById(R.id.divesMapHomeButton);
		homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(getApplicationContext(), Home.class);
            	startActivity(i);
            }
        });
		
		nextMarkerButton = (ImageButton)findViewById(R.id.divesMapNextDiveButton);
		nextMarkerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	DivesOverlay divesOverlay = getDivesOverlay();
            	if(divesOverlay != null) {
            		// setFocus triggers the focus listener, which updates the title, the arrow
            		// buttons and the map position.
            		DiveOverlayItem item = divesOverlay.nextFocus(true);
            		if(item != null)
            			divesOverlay.setFocus(item);
            	}
            }
        });
		
		previousMarkerButton = (ImageButton)findViewById(R.id.divesMapPrevDiveButton);
		previousMarkerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	DivesOverlay divesOverlay = getDivesOverlay();
            	if(divesOverlay != null) {
            		DiveOverlayItem item = divesOverlay.nextFocus(false);
            		if(item != null)
            			divesOverlay.setFocus(item);
            	}
            }
        });
		
		diveTitleButton = (Button)findViewById(R.id.divesMapDiveTitleButton);
		diveTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(focussedItemId != -1) {
            		// createDiveInfoDialog returns null when the dive cannot be read, so nothing
            		// is shown.
            		Dialog dlg = createDiveInfoDialog();
            		if(dlg != null)
            			dlg.show();
            	}
            }
        });
	}


	/**
	 * Returns the first DivesOverlay in the map's overlay list, or null while updateMarkers has
	 * cleared it and the load is still running.
	 */
	private DivesOverlay getDivesOverlay() {
		for(Overlay overlay : mapView.getOverlays()) {
			if(overlay instanceof DivesOverlay)
				return (DivesOverlay)overlay;
		}
		return null;
	}
	
	/**
	 * Reads the focused dive, centres the map on it and builds a dialog with its site, country,
	 * date and details plus a button that opens the dive.
	 */
	private Dialog createDiveInfoDialog() {
		// create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.lt_dlg_dive_info, null);
		layout.setMinimumWidth(280);	// minimal width
		
		// fill dive data
		Uri diveUri = ContentUris.withAppendedId(DiveLog.Dives.CONTENT_URI, focussedItemId);
		Cursor c = getContentResolver().query(diveUri, Dive.PROJECTION, null, null, null);
		try {
			c.moveToFirst();
			Dive dive = new Dive();
			dive.readFromCursor(c);
			
            // create geo point
            GeoPoint gp = new GeoPoint((int)(dive.getLat()*1E6), (int)(dive.getLon()*1E6));
            // center map to dive location and show it in the middle of the map
            mapController.animateTo(gp);
            int zoomLevel = mapView.getZoomLevel();
            // Only zooms in: at level 8 with a default of 12 the map goes to 12, while at 15 it
            // stays at 15.
            if(zoomLevel<defaultSiteZoomLevel)
            	mapController.setZoom(defaultSiteZoomLevel);
			
			// set title texts
			TextView siteText = (TextView)layout.findViewById(R.id.diveInfoSiteText);
			siteText.setText(dive.getSite());
			TextView countryText = (TextView)layout.findViewById(R.id.diveInfoCountryText);
			countryText.setText(dive.getCountry());
			TextView dateText = (TextView)layout.findViewById(R.id.diveInfoDateText);
			dateText.setText(dive.getDateString(getText(R.string.format_date).toString()));
			TextView detailsText = (TextView)layout.findViewById(R.id.diveInfoDetailsText);
			detailsText.setText(dive.getDetails());
		} catch(Exception e) {
			Log.e(TAG, "Failed to retrieve dive for dive info dialog: " + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			c.close();
		}
	    builder.setView(layout);
	    builder.setCancelable(true);
	    builder.setPositiveButton(getText(R.string.divesoverlay_view_btn), new DialogInterface.OnClickListener() {
	    	   @Override
			public void onClick(DialogInterface dialog, int which) {
	    		   // Uses focussedItemId at click time, which can differ from the dive shown if
	    		   // focus changed meanwhile.
	    		   Uri diveUri = ContentUris.withAppendedId(DiveLog.Dives.CONTENT_URI, focussedItemId);
	    		   Intent i = new Intent(Intent.ACTION_VIEW, diveUri);
	    		   startActivity(i);
	    	   }
	    	});
	    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	    		   dialog.dismiss();
	           }
	       });
	    builder.setInverseBackgroundForced(true);
	    return builder.create();
	}
	
    /**
     * Flips satelliteView and applies it; street view is off in both branches. With no mapView the
     * flag is not flipped.
     */
    private void toggleMapView() {
        if(mapView!=null) {
            satelliteView = !satelliteView;
            if(satelliteView) {
                mapView.setSatellite(true);
                mapView.setStreetView(false);
            } else {
                mapView.setSatellite(false);
                mapView.setStreetView(false);
            }
        }
    }
    
    // methods for location tracking
	@Override
    public void update(Observable observable, Object data) {
		Location l = LocationTracker.instance().getLastLocation();
		if(l==null) {
			// show information about inactive location service,
			// deactivate tracking and init state
			Toast.makeText(this, R.string.divesmap_location_service_deactivated, Toast.LENGTH_SHORT).show();
			trackingInitialised = false;
			switchTrackingOff();
		} else {
			updateWithNewLocation(l);
		}
	}
	/**
	 * Returns true only when location updates were started. Without pro mode it turns tracking off
	 * and hides the footer; with init it rebuilds the tracker registration, and a failed init
	 * returns false with tracking left unchanged.
	 */
	private boolean switchTrackingOn(boolean init) {
		boolean updateStarted = false;
		if(!Preferences.isProModeEnabled(this)) {
			tracking = false;
			footerLayout.setVisibility(View.GONE);
			updateStarted = false;
		} else {
			// The off icon is set first so an init failure below leaves the button showing
			// tracking off.
			trackingButton.setImageResource(R.drawable.location_off);
			boolean initOk = false;
			if(init) {
				try {
					// Unregistering before init keeps the activity from being registered twice as
					// an observer.
					if(trackingInitialised)
						LocationTracker.instance().deleteObserver(this);
					trackingInitialised = LocationTracker.instance().init(this);
					if(trackingInitialised)
						LocationTracker.instance().addObserver(this);
					else
						return false;
				} catch (Exception e) {
					Log.e(TAG, "Initialisation failed!", e);
					return false;
				}
			}
			trackingButton.setImageResource(R.drawable.location_on);
			tracking = true;
			mapController.setZoom(defaultSiteZoomLevel);
			initOk = true;
			
			// The footer holds the latitude and longitude texts filled in updateWithNewLocation.
			footerLayout.setVisibility(View.VISIBLE);
			
			LocationTracker.instance().startLocationUpdates(LOCATION_UPDATE_MIN_TIME_MSEC, LOCATION_UPDATE_MIN_DISTANCE_METER);
			LocationTracker.instance().gotoLastKnownLocation();
			
			if(positionOverlay != null)
				positionOverlay.setVisible(true);
			updateStarted = initOk;
		}
		return updateStarted;
	}
	
	private void switchTrackingOff() {
		// Also unregisters and clears trackingInitialised, so switching on again always runs init.
		trackingButton.setImageResource(R.drawable.location_off);
		// Stops notifications before updates stop, so update is not called afterwards with stale
		// state.
		LocationTracker.instance().deleteObserver(this);
		trackingInitialised = false;
		tracking = false;
		footerLayout.setVisibility(View.GONE);
		LocationTracker.instance().stopLocationUpdates();

		if(positionOverlay != null)
			positionOverlay.setVisible(false);
	}

	private void updateWithNewLocation(Location location) {
	    // Fixes arriving before the first marker load has created positionOverlay are ignored.
	    if((location!=null) && (positionOverlay!=null)) {
	    	// update overlay
	    	positionOverlay.setLocation(location);
	    	
	    	// make that location visible to the user
            Double geoLat =   location.getLatitude()*1E6;
            Double geoLng =   location.getLongitude()*1E6;
            GeoPoint point =  new GeoPoint(geoLat.intValue(),
            							   geoLng.intValue());           
            mapController.animateTo(point);
	        
	        // update common location information
	        if((latText!=null) && (lonText!=null)) {
	        	// Format patterns come from resources so the coordinate display can be localised.
	        	latText.setText(String.format(getText(R.string.format_latitude).toString(), location.getLatitude()));
	        	lonText.setText(String.format(getText(R.string.format_longitude).toString(), location.getLongitude()));
	        }
	    }
	}
	
}
