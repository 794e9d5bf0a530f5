/*
 * Plain stand-in for the Google Maps v1 add-on library (com.google.android.maps), which cannot
 * run here. Written from the app's callers; only the members the app uses.
 */
package com.google.android.maps;

import android.app.Activity;

/** An activity that shows a MapView. */
public abstract class MapActivity extends Activity
{
    protected abstract boolean isRouteDisplayed();
}
