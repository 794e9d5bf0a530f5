/*
 * Plain stand-in for the Google Maps v1 add-on library (com.google.android.maps), which cannot
 * run here. Written from the app's callers; only the members the app uses. The map tiles are
 * not drawn: the view shows a plain background (lighter for the map, darker for satellite) with
 * its overlays on top.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A map centred on a point at a zoom level, with overlays that draw on it and take touches. */
public class MapView extends View
{
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final MapController mController = new MapController(this);
    private final Projection mProjection = new Projection(this);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoomLevel = MIN_ZOOM;
    private boolean mSatellite;
    private boolean mStreetView;
    private boolean mBuiltInZoomControls;

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MapController getController()
    {
        return mController;
    }

    /** The live list of overlays, drawn in order; the last one is on top. */
    public List<Overlay> getOverlays()
    {
        return mOverlays;
    }

    public int getZoomLevel()
    {
        return mZoomLevel;
    }

    int setZoom(int zoomLevel)
    {
        mZoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        invalidate();
        return mZoomLevel;
    }

    public GeoPoint getMapCenter()
    {
        return mCenter;
    }

    void setCenter(GeoPoint center)
    {
        mCenter = center;
        invalidate();
    }

    public Projection getProjection()
    {
        return mProjection;
    }

    public void setBuiltInZoomControls(boolean on)
    {
        mBuiltInZoomControls = on;
    }

    public void setSatellite(boolean on)
    {
        mSatellite = on;
        invalidate();
    }

    public void setStreetView(boolean on)
    {
        mStreetView = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(mSatellite ? 0xFF35506A : 0xFFE6E2D3);
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays))
        {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Passes the event to the overlays, topmost first, until one consumes it. A release that no
     * overlay consumed is a tap at that point, again offered topmost first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
        for (int i = overlays.size() - 1; i >= 0; i--)
        {
            if (overlays.get(i).onTouchEvent(event, this))
            {
                invalidate();
                return true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            GeoPoint point = mProjection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--)
            {
                if (overlays.get(i).onTap(point, this))
                {
                    break;
                }
            }
            invalidate();
        }
        return true;
    }
}
