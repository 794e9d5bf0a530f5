/*
 * Plain stand-in for the Google Maps v1 add-on library (com.google.android.maps), which cannot
 * run here. Written from the app's callers; only the members the app uses.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController
{
    private final MapView mMapView;

    MapController(MapView mapView)
    {
        mMapView = mapView;
    }

    public int setZoom(int zoomLevel)
    {
        return mMapView.setZoom(zoomLevel);
    }

    /** Moves the centre of the map to the point at once (no animation in the stand-in). */
    public void animateTo(GeoPoint point)
    {
        mMapView.setCenter(point);
    }
}
