/*
 * Holds what the map needs to show one dive: its id, site, details, coordinates in degrees, and
 * the drawable chosen for its marker type. It is built from a cursor over the PROJECTION columns
 * and then paired with a drawable looked up in Markers. DiveOverlayItem reads the protected fields
 * directly, and DivesOverlay writes new coordinates into them after a drag.
 */
package com.taltara.divelog.location;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.taltara.divelog.model.Marker;
import com.taltara.divelog.model.Markers;

import java.io.Serializable;

public class DiveOverlayData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Must include every column that readFromCursor asks for, since getColumnIndexOrThrow throws
     * IllegalArgumentException for a missing one.
     */
    public static final String[] PROJECTION = { "_id", "dive_site", "latitude", "longitude", "marker", "details" };

    private int id;
    private int markerId;
    protected String site = "";
    protected String details = "";
    protected double lat;
    protected double lon;
    protected Drawable drawable;

    public DiveOverlayData()
    {
    }

    /**
     * The order matters: the marker id has to be read from the cursor before
     * selectDrawableForMarker can look up its drawable.
     */
    public DiveOverlayData(Cursor c, Context context, Markers markers)
    {
        this();

        readFromCursor(c);

        selectDrawableForMarker(context, markers);
    }

    public void readFromCursor(Cursor c)
    {
        id = c.getInt(c.getColumnIndexOrThrow("_id"));
        site = c.getString(c.getColumnIndexOrThrow("dive_site"));
        details = c.getString(c.getColumnIndexOrThrow("details"));
        lat = c.getDouble(c.getColumnIndexOrThrow("latitude"));
        lon = c.getDouble(c.getColumnIndexOrThrow("longitude"));
        markerId = c.getInt(c.getColumnIndexOrThrow("marker"));
    }

    public boolean canBeDisplayedOnMap()
    {
        // 0.0/0.0 is taken to mean no location was set, so such a dive is hidden even though that
        // point is a valid coordinate; a dive with no marker drawable or with marker 8 ("Not on
        // map") is hidden too, as in Dive.canBeDisplayedOnMap.
        return (lat != 0.0 || lon != 0.0) && drawable != null && markerId != 8;
    }

    public void selectDrawableForMarker(Context context, Markers markers)
    {
        // Cleared first, so a null context or markers, or a marker id with no entry, leaves no
        // drawable, and canBeDisplayedOnMap then returns false.
        drawable = null;

        if (context != null && markers != null)
        {
            Marker marker = markers.findById(markerId);
            if (marker != null)
            {
                drawable = context.getResources().getDrawable(marker.getDrawableId());
            }
        }
    }

    public int getId()
    {
        return id;
    }

    public String getSite()
    {
        return site;
    }

    public void setSite(String site)
    {
        this.site = site;
    }

    public double getLat()
    {
        return lat;
    }

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public double getLon()
    {
        return lon;
    }

    public void setLon(double lon)
    {
        this.lon = lon;
    }
}
