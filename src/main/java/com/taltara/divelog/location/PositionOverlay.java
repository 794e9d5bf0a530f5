/*
 * Draws a translucent blue halo with a solid blue centre at the stored location, on the non-shadow
 * pass only; setLocation and setVisible change what the next draw shows, and a null location draws
 * nothing.
 */
package com.taltara.divelog.location;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Marks the current position on the map while visible; it consumes no touches.
 */
public class PositionOverlay extends Overlay
{
    private Location mLocation;
    private boolean mVisible = true;

    public PositionOverlay(Location location)
    {
        mLocation = location;
    }

    public void setVisible(boolean visible)
    {
        mVisible = visible;
    }

    public void setLocation(Location location)
    {
        mLocation = location;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if (!shadow && mVisible && mLocation != null)
        {
            // GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated: latitude
            // 43.2965 becomes 43296500.
            GeoPoint point = new GeoPoint((int) (mLocation.getLatitude()*1E6), (int) (mLocation.getLongitude()*1E6));
            Point p = mapView.getProjection().toPixels(point, null);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The alpha of 80 out of 255 makes the 20-pixel halo translucent; the opaque 6-pixel
            // dot is drawn over it.
            paint.setARGB(80, 0, 0, 255);
            canvas.drawCircle(p.x, p.y, 20f, paint);
            paint.setARGB(255, 0, 0, 255);
            canvas.drawCircle(p.x, p.y, 6f, paint);
        }
    }
}
