/*
 * Plain stand-in for the Google Maps v1 add-on library (com.google.android.maps), which cannot
 * run here. Written from the app's callers; only the members the app uses.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between screen pixels of a MapView and map points, from the map's centre and zoom
 * level: a plain equirectangular grid of 256 * 2^zoom pixels around the world.
 */
public class Projection
{
    private final MapView mMapView;

    Projection(MapView mapView)
    {
        mMapView = mapView;
    }

    /** Microdegrees covered by one pixel at the current zoom level. */
    private double microDegreesPerPixel()
    {
        return 360E6 / (256.0 * (1 << mMapView.getZoomLevel()));
    }

    public GeoPoint fromPixels(int x, int y)
    {
        GeoPoint center = mMapView.getMapCenter();
        double scale = microDegreesPerPixel();
        double lat = center.getLatitudeE6() - (y - mMapView.getHeight() / 2.0) * scale;
        double lon = center.getLongitudeE6() + (x - mMapView.getWidth() / 2.0) * scale;
        return new GeoPoint((int) Math.round(lat), (int) Math.round(lon));
    }

    public Point toPixels(GeoPoint in, Point out)
    {
        if (out == null)
        {
            out = new Point();
        }
        GeoPoint center = mMapView.getMapCenter();
        double scale = microDegreesPerPixel();
        out.x = (int) Math.round(mMapView.getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) / scale);
        out.y = (int) Math.round(mMapView.getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) / scale);
        return out;
    }
}
