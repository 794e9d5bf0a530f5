/*
 * Plain stand-in for the Google Maps v1 add-on library (com.google.android.maps), which cannot
 * run here. Written from the app's callers; only the members the app uses.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** One item of an ItemizedOverlay: a point with a title, a snippet and an optional marker. */
public class OverlayItem
{
    /** Bit of the state passed to getMarker when the item has the focus. */
    public static final int ITEM_STATE_FOCUSED_MASK = 4;

    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet)
    {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint()
    {
        return mPoint;
    }

    /** @return the item's own marker, or null to use the overlay's default marker. */
    public Drawable getMarker(int stateBitset)
    {
        return mMarker;
    }

    public void setMarker(Drawable marker)
    {
        mMarker = marker;
    }
}
