/*
 * Plain stand-in for the Google Maps v1 add-on library (com.google.android.maps), which cannot
 * run here. Written from the app's callers; only the members the app uses.
 */
package com.google.android.maps;

/** A point on the map in microdegrees (degrees * 1E6). */
public class GeoPoint
{
    private final int mLatitudeE6;
    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6)
    {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6()
    {
        return mLatitudeE6;
    }

    public int getLongitudeE6()
    {
        return mLongitudeE6;
    }
}
