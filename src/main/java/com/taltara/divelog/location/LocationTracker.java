package com.taltara.divelog.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.taltara.divelog.R;

import java.util.List;
import java.util.Locale;
import java.util.Observable;

public class LocationTracker extends Observable {
	/** DEBUG_TAG */
	private static final String TAG = "LocationTracker";
	
	/** Singleton */
	private static LocationTracker singleton = null;
	
	/**
	 * Empty constructor.
	 * <p>Use singleton.</p>
	 */
	private LocationTracker () { }
	
	/**
	 * Returns the instance of the LocationTracker singleton.
	 * @return The instance of the LocationTracker singleton.
	 */
	public static LocationTracker instance() {
		// Lazy and unsynchronized, so it expects calls from one thread, such as the UI thread.
		if (singleton==null)
			singleton = new LocationTracker();
		return singleton;
	}
	
	/** Is a fixed location in effect? */
	private boolean fixedLocation = false; 
	
	/**
	 * Is the location tracker set to fixed location mode?
	 * @return Is a fixed location in effect?
	 */
	public boolean isFixedLocation() {
		return fixedLocation;
	}
	
	/**
	 * Set fixed location mode. In fixed location, the last known location will not be updated with new locations.
	 * @param fixedLocation Set to <code>true</code> if the location shall not be updated any more, <code>false</code> to return to "normal" location tracking.
	 */
	public void setFixedLocation(boolean fixedLocation) {
		this.fixedLocation = fixedLocation;
	}
	
	/** Context. */
	private Context context;
	
	/** LocationManager of the system. */
	private LocationManager locationManager;
	
	/** Selected location provider. */
	private String locationProvider;
	
	/** Geocoder to convert geographic coordinates to Address objects and the other way around. */
	private Geocoder geocoder;
	
	/**
	 * Initialize the LocationTracker object. Get access to the LocationManager object and
	 * check if the location services are available. 
	 * @param c Current context.
	 * @return <code>true</code> if the location services are available, <code>false</code> otherwise.
	 */
	public boolean init(Context c) {
		boolean r;
		
		// Clear current configuration
		if (locationManager!=null) {
			// A repeated init must detach the listener from the old manager first, or that manager
			// would keep delivering updates.
			stopLocationUpdates();
			locationManager = null;
			locationProvider = null;
		}
		
		context = c;
		
		// Prepare Geocoder
		geocoder = new Geocoder(context, Locale.getDefault()); 
		
		// Get all we need from the system to track location
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager==null) {
			Toast.makeText(c, R.string.locationtracker_no_location_service, Toast.LENGTH_SHORT).show();
			r = false;
		} else {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(false);
			criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			// Only an enabled provider is chosen, and it must be free and fine-grained. A null
			// result means no such provider is active right now.
			locationProvider = locationManager.getBestProvider(criteria, true);
			if (locationProvider==null) {
				Toast.makeText(c, R.string.locationtracker_no_signal, Toast.LENGTH_SHORT).show();
				r = false;
			} else {
				r = true;
			}
		}
		return r;
	}
	
	/** Last known location. */
	private Location lastLocation;
	
	/**
	 * Get the last known location.
	 * @return The last know location.
	 */
	public Location getLastLocation() {
		return lastLocation;
	}
	
	/** 
	 * Our LocationListener implementation to track location changes. 
	 */
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			// A disabled provider clears lastLocation and notifies observers, unless fixed mode is
			// on.
			updateWithNewLocation(null);
		}
		
		@Override
		public void onLocationChanged(Location location) {
			updateWithNewLocation(location);
		}
	};

	/**
	 * Inform all observers of the LocationTracker object if the location information changed.
	 * @param location Null if no location information is available.
	 */
	private void updateWithNewLocation(Location location) {
		// In fixed mode every update, including a lost provider, is ignored, so lastLocation keeps
		// the fixed value.
		if (!fixedLocation) {
			// A null location means the provider is gone. Observers are told only once, on the
			// change from a known location to none.
			if (location==null) {
				if (lastLocation!=null) {
					lastLocation = null;
					setChanged();
					notifyObservers();
				}
			} else {
				// Repeats of an equal location are dropped, so observers see only real changes.
				if (!location.equals(lastLocation)) {
					lastLocation = location;
					setChanged();
					notifyObservers();
				}
			}
		}
	}

	/**
	 * Gets the last known location without starting location updates.
	 */
	public void gotoLastKnownLocation() {
		// Without a manager or provider, which happens when init was never called or failed, this
		// only shows a toast, and only if a context exists.
		if (locationManager==null||locationProvider==null) {
			if (context!=null)
				Toast.makeText(context, R.string.locationtracker_lost_signal, Toast.LENGTH_SHORT).show();
		} else {
			// Leaves fixed mode first, or updateWithNewLocation would drop the cached fix.
			fixedLocation = false;
			Location l = locationManager.getLastKnownLocation(locationProvider);
			updateWithNewLocation(l);
		}
	}
	
	/**
	 * Start periodic location updates. Always remove any outstanding location update 
	 * request before starting new requests. 
	 * @param minTime Minimum time between position updates in milliseconds.
	 * @param minDistance Minimum distance between position updates in meters.
	 */
	public void startLocationUpdates(long minTime, float minDistance) {
		if (locationManager!=null&&locationProvider!=null) {
			// Removing first keeps a single registration, so calling this again with new intervals
			// replaces the old request.
			locationManager.removeUpdates(listener);
			locationManager.requestLocationUpdates(locationProvider, minTime, minDistance, listener);
		}
	}
	
	/**
	 * Stop all previously requested location updates.
	 */
	public void stopLocationUpdates() {
		if (locationManager!=null) {
			locationManager.removeUpdates(listener);
		}
	}
	
	/**
	 * Lookup latitude, longitude. 
	 * @param latitude Latitude.
	 * @param longitude Longitude.
	 * @return String array containing in index 0 the address and in index 1 the country. 
	 * <code>null</code> if no address could be resolved.
	 */
	public String[] geocodeToAddress(double latitude, double longitude) {
		String[] result = new String[2];
		try {
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses!=null&&addresses.size()>0) {
                Address address = addresses.get(0);
                result[0] = address.getFeatureName(); 
                // The first address line is the fallback when there is no feature name. It is used
                // if the address has at least one line (max line index 0).
                if (result[0]==null&&address.getMaxAddressLineIndex()>=0) {
                	result[0] = address.getAddressLine(0);
                }
                result[1] = address.getCountryName(); 
            } else {
            	result = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get address from lat,lon coordinates", e);
            result = null;
        }
		return result;
	}
	
	/**
	 * Lookup a longitude, latitude location from an address/city/name.
	 * @param search The name of the location we are looking for.
	 * @return The location found or <code>null</code> if the location could not be found.
	 */
	public Location lookupLocationName(String search) {
        Location location = null;
		try {
            List<Address> addresses = geocoder.getFromLocationName(search, 1);
            if (addresses!=null&&addresses.size()>0) {
                Address address = addresses.get(0);
                if (address.hasLatitude()&&address.hasLongitude()) {
                	// locationProvider may be null here if init found no provider. The Location is
                	// then built with a null provider name.
                	location =  new Location(locationProvider);
                	location.setLatitude(address.getLatitude());
                	location.setLongitude(address.getLongitude());
        			// Fixed mode is cleared just long enough for the found location to reach
        			// observers, then set again so later GPS fixes cannot overwrite the looked-up
        			// place.
        			fixedLocation = false;
                	updateWithNewLocation(location);
                	fixedLocation = true;
                } else {
                	Log.e(TAG, "Address found, but missing longitude or latitude coordinate(s).");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get valid location from specified search input", e);
            location = null;        
        }
        return location;
	}
}
