/*
 * Plain stand-in for the Google Maps v1 add-on library (com.google.android.maps), which cannot
 * run here. Written from the app's callers; only the members the app uses.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something drawn on top of a MapView that may take its touches. By default it does nothing. */
public abstract class Overlay
{
    /** Called twice per frame: first with shadow true, then with shadow false. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
    }

    /** @return true if the event is consumed, so no overlay below and no tap gets it. */
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
        return false;
    }

    /** @return true if the tap at the point is consumed. */
    public boolean onTap(GeoPoint point, MapView mapView)
    {
        return false;
    }
}
