/*
 * Screen for picking dive coordinates, either by geocoding a typed address or by following live
 * positions from the LocationTracker singleton. An ACTION_EDIT intent pre-fills the address and
 * coordinates. Save and back both return the current latitude and longitude as RESULT_OK; cancel
 * returns RESULT_CANCELED. Tracking registers this activity as an Observer of LocationTracker,
 * whose update callback copies each new fix into the coordinate view. onPause stops tracking but
 * remembers the choice, and onResume restarts it with a fresh registration.
 */
package com.taltara.divelog.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.taltara.divelog.R;
import com.taltara.divelog.location.LocationTracker;
import com.taltara.divelog.view.EditCoordinatesView;

import java.util.Observable;
import java.util.Observer;

public class Locator extends Activity implements Observer {
    
    private static final String TAG = "DiveLogExchange";
    
    private static final boolean D = false;
    
    public static final String INTENT_EXTRA_KEY_ADDRESS = "ADDRESS";
    public static final String INTENT_EXTRA_KEY_LATITUDE = "LATITUDE";
    public static final String INTENT_EXTRA_KEY_LONGITUDE = "LONGITUDE";
    
    /**
     * Updates are requested at most every 30000 ms (30 s) and after a move of at least 1 meter.
     */
    private static final long LOCATION_UPDATE_MIN_TIME_MSEC = 30000;
    private static final float LOCATION_UPDATE_MIN_DISTANCE_METER = 1;

    private TextView _addressEdit;
    private EditCoordinatesView _coordinatesEdit;
    private Button _positioningButton;

    /**
     * True only while this activity is registered with an initialised tracker; switchTrackingOff
     * clears it, so the next switchTrackingOn initialises again.
     */
    private boolean _trackingInitialised = false;
    /**
     * The user's on/off choice; kept across onPause so onResume can restart tracking.
     */
    private boolean _tracking = false;
    /**
     * Defaults used when the intent is not ACTION_EDIT, giving an empty address and coordinates
     * 0.0, 0.0.
     */
    private String _oldAddress = "";
    private double _oldLatitude = 0.0;
    private double _oldLongitude = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_EDIT.equals(action)) {
            _oldAddress = intent.getStringExtra(INTENT_EXTRA_KEY_ADDRESS);
            // Missing extras fall back to 0.0.
            _oldLatitude = intent.getDoubleExtra(INTENT_EXTRA_KEY_LATITUDE, 0.0);
            _oldLongitude = intent.getDoubleExtra(INTENT_EXTRA_KEY_LONGITUDE, 0.0);
        }

        setContentView(R.layout.lt_locator);

        _addressEdit = (TextView) findViewById(R.id.locatorSearchAddressEdit);
        _addressEdit.setText(_oldAddress);
        
        _coordinatesEdit = (EditCoordinatesView) findViewById(R.id.locatorCoordinatesEdit);
        _coordinatesEdit.setLat(_oldLatitude);
        _coordinatesEdit.setLon(_oldLongitude);

        _positioningButton = (Button) findViewById(R.id.locatorGPSButton);
        initFunctionButtons();

        // Initialises the tracker without registering as observer; _trackingInitialised stays
        // false, so the first switch-on initialises again and adds the observer.
        LocationTracker.instance().init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Preferences.setPreferredTheme(findViewById(R.id.locatorRootLayout));
        if (_tracking) {
            // onPause already cleared _trackingInitialised through switchTrackingOff, so this call
            // always re-initialises and re-registers.
            switchTrackingOn(!_trackingInitialised);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // switchTrackingOff clears _tracking, so the user's choice is saved first and restored
        // afterwards for onResume to act on.
        boolean trackingChoice = _tracking;
        switchTrackingOff();
        _tracking = trackingChoice;
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(INTENT_EXTRA_KEY_LATITUDE, _coordinatesEdit.getLat());
        resultIntent.putExtra(INTENT_EXTRA_KEY_LONGITUDE, _coordinatesEdit.getLon());
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void initFunctionButtons() {
        ImageButton ib = (ImageButton) findViewById(R.id.locatorSaveButton);
        ib.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(INTENT_EXTRA_KEY_LATITUDE, _coordinatesEdit.getLat());
                resultIntent.putExtra(INTENT_EXTRA_KEY_LONGITUDE, _coordinatesEdit.getLon());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        ib = (ImageButton) findViewById(R.id.locatorCancelButton);
        ib.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        Button b = (Button) findViewById(R.id.locatorSearchAddressButton);
        b.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String searchStr = _addressEdit.getText().toString();
                // Empty text is ignored; a null lookup result means no match, and then only a
                // toast is shown.
                if (searchStr != null && searchStr.length() > 0) {
                    Location loc = LocationTracker.instance().lookupLocationName(searchStr);
                    if (loc != null) {
                        displayCoordinates(loc.getLatitude(), loc.getLongitude());
                        Toast.makeText(getApplicationContext(), R.string.lt_locator_new_coordinates_found, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.lt_locator_no_coordinates_found, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        _positioningButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (_tracking) {
                    switchTrackingOff();
                } else {
                    switchTrackingOn(!_trackingInitialised);
                }
            }
        });
    }

    /**
     * Observer callback from LocationTracker. A null last location counts as lost positioning, so
     * tracking is switched off and the initialised flag cleared.
     */
    public void update(Observable observable, Object data) {
        Location location = LocationTracker.instance().getLastLocation();
        if (location == null) {
            Toast.makeText(this, R.string.locator_positioning_off, Toast.LENGTH_SHORT).show();
            _trackingInitialised = false;
            switchTrackingOff();
        } else {
            updateWithNewLocation(location);
        }
    }

    /**
     * Returns false with tracking left off when initialisation fails or throws. With init false it
     * goes straight to requesting updates and relies on an earlier registration.
     */
    private boolean switchTrackingOn(boolean init) {
        if (init) {
            try {
                // Removes any earlier registration before re-initialising, so this activity is not
                // added as an observer twice.
                if (_trackingInitialised) {
                    LocationTracker.instance().deleteObserver(this);
                }
                _trackingInitialised = LocationTracker.instance().init(this);
                if (!_trackingInitialised) {
                    return false;
                }
                LocationTracker.instance().addObserver(this);
            } catch (Exception e) {
                Log.e(TAG, "Initialisation failed!", e);
                return false;
            }
        }
        LocationTracker.instance().startLocationUpdates(LOCATION_UPDATE_MIN_TIME_MSEC, LOCATION_UPDATE_MIN_DISTANCE_METER);
        LocationTracker.instance().gotoLastKnownLocation();
        _tracking = true;
        // The button label now offers switching tracking off.
        _positioningButton.setText(R.string.lt_locator_positioning_off_btn);
        Toast.makeText(getApplicationContext(), R.string.locator_positioning_on, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void switchTrackingOff() {
        LocationTracker.instance().stopLocationUpdates();
        // Unregistered and cleared, so the next switch-on registers with LocationTracker again.
        LocationTracker.instance().deleteObserver(this);
        _trackingInitialised = false;
        _tracking = false;
        _positioningButton.setText(R.string.lt_locator_positioning_on_btn);
    }

    private void updateWithNewLocation(Location location) {
        if (location != null) {
            // Redraws only when the fix differs from what is shown, compared by exact double
            // equality.
            if (_coordinatesEdit.getLat() != location.getLatitude() || _coordinatesEdit.getLon() != location.getLongitude()) {
                displayCoordinates(location.getLatitude(), location.getLongitude());
            }
        }
    }
    
    private void displayCoordinates(double lat, double lon) {
        // Guards calls that arrive before onCreate has found the view.
        if (_coordinatesEdit != null) {
            _coordinatesEdit.setLat(lat);
            _coordinatesEdit.setLon(lon);
        }
    }
}
