/*
 * Map overlay with one DiveOverlayItem per dive, offering tap-to-focus and a drag mode. After
 * startDragging, the overlay takes over the next touch sequence: a translucent red circle follows
 * the finger. On release, the point under the finger either moves the focused dive, storing it
 * through the content provider and re-adding it to the map, or, after startPicking, opens a
 * new-dive insert screen with that position. Both flags are cleared on release, so each drag
 * handles one drop.
 */
package com.taltara.divelog.location;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.taltara.divelog.R;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.provider.DiveLog;

import java.util.ArrayList;

public class DivesOverlay extends ItemizedOverlay<DiveOverlayItem>
{
    /**
     * Backing list for createItem and size; populate has to run after each change so the base
     * class reads the list again.
     */
    private ArrayList<DiveOverlayItem> mOverlays = new ArrayList<DiveOverlayItem>();

    private Context mContext;
    private boolean mDragging = false;
    private boolean mPicking = false;
    private int mDragX;
    private int mDragY;

    public DivesOverlay(Context context, Drawable defaultMarker)
    {
        // populate runs straight away so the base class knows the empty item list before the first
        // draw.
        super(boundCenterBottom(defaultMarker));
        mContext = context;
        populate();
    }

    public void addOverlay(DiveOverlayItem overlay)
    {
        // getMarker(0) returns the item's unfocused drawable; boundCenterBottom places its bottom
        // centre on the dive's point, and setMarker copies those bounds to the selected pin.
        overlay.setMarker(boundCenterBottom(overlay.getMarker(0)));
        mOverlays.add(overlay);
        populate();
    }

    @Override
    protected DiveOverlayItem createItem(int i)
    {
        return mOverlays.get(i);
    }

    @Override
    public int size()
    {
        return mOverlays.size();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        super.draw(canvas, mapView, shadow);

        if (!shadow)
        {
            if (mDragging)
            {
                // An 80-pixel circle centred on the last touch point, at alpha 100 of 255 so the
                // map stays visible underneath.
                RectF oval = new RectF(mDragX - 40f, mDragY - 40f, mDragX + 40f, mDragY + 40f);

                Paint paint = new Paint();
                paint.setARGB(100, 255, 0, 0);
                paint.setAntiAlias(true);
                paint.setFakeBoldText(true);

                canvas.drawOval(oval, paint);
            }
        }
    }

    @Override
    protected boolean onTap(int index)
    {
        // Focusing the tapped item makes the next non-picking drag move that dive; returning true
        // marks the tap as handled.
        if (index >=0 && index < size())
        {
            final DiveOverlayItem item = mOverlays.get(index);
            if (item != null)
            {
                setFocus(item);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
        boolean handled; 

        int action = event.getAction();

        // While dragging, down, move and up are all consumed here so the map does not pan; other
        // actions still go to the base class.
        if (mDragging)
        {
            if (action == MotionEvent.ACTION_DOWN)
            {
                handled = true;
                mDragX = (int) event.getX();
                mDragY = (int) event.getY();
            }
            else if (action == MotionEvent.ACTION_MOVE) 
            {
                handled = true;
                mDragX = (int) event.getX();
                mDragY = (int) event.getY();
            }
            else if (action == MotionEvent.ACTION_UP) 
            {
                handled = true;
                // The drop decides the outcome: a new dive at this point when picking, otherwise
                // the focused dive moves here.
                if (mPicking)
                {
                    startNewDiveIntent(event, mapView);
                }
                else
                {
                    updateDiveLocation(event, mapView);
                }
                // Picking ends with the drag, so a later drag moves the focused dive again.
                mPicking = false;
                mDragging = false;
            }
            else
            {
                handled = super.onTouchEvent(event, mapView);
            }
        }
        else
        {
            handled = super.onTouchEvent(event, mapView);
        }
        
        return handled;
    }

    private void startNewDiveIntent(MotionEvent event, MapView mapView)
    {
        // The projection turns the screen pixel into integer microdegrees, and dividing by 1E6
        // gives the degrees the dive editor receives, so 32500000 becomes 32.5.
        GeoPoint point = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());

        Intent intent = new Intent(Intent.ACTION_INSERT, DiveLog.Dives.CONTENT_URI);
        intent.putExtra("DIVE_LAT", point.getLatitudeE6() / 1E6);
        intent.putExtra("DIVE_LON", point.getLongitudeE6() / 1E6);
        intent.putExtra("DIVE_SITE", "");
        intent.putExtra("DIVE_COUNTRY", "");

        mContext.startActivity(intent);
    }

    private void updateDiveLocation(MotionEvent event, MapView mapView)
    {
        // With no focused item the drop does nothing.
        DiveOverlayItem item = getFocus();
        if (item != null)
        {
            DiveOverlayData data = item.getData();

            GeoPoint point = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
            data.lat = point.getLatitudeE6() / 1E6;
            data.lon = point.getLongitudeE6() / 1E6;
            Uri diveUri = ContentUris.withAppendedId(DiveLog.Dives.CONTENT_URI, data.getId());

            // The full row is read and only lat and lon are changed, so the update writes every
            // other field back as it was.
            Cursor c = mContext.getContentResolver().query(diveUri, Dive.PROJECTION, null, null, null);
            try
            {
                c.moveToFirst();
                Dive dive = new Dive();
                dive.readFromCursor(c);
                dive.setLat(data.lat);
                dive.setLon(data.lon);

                ContentValues  values = dive.createContentValues();
                mContext.getContentResolver().update(diveUri, values, null, null);
            }
            finally
            {
                c.close();
            }

            // Re-add the overlay to clear the previous location.
            mOverlays.remove(item);
            // A new item is built from the updated data because an item's GeoPoint is fixed in its
            // constructor; addOverlay also calls populate.
            addOverlay(new DiveOverlayItem(mContext, data));

            Toast.makeText(mContext, R.string.divesoverlay_location_stored_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing while a drag is already pending; the toast wording depends on mPicking, which
     * is why startPicking sets that flag first.
     */
    public void startDragging()
    {
        if (!mDragging)
        {
            if (mPicking)
            {
                Toast.makeText(mContext, mContext.getText(R.string.divesoverlay_drag_to_pick_msg), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(mContext, mContext.getText(R.string.divesoverlay_drag_to_move_msg), Toast.LENGTH_SHORT).show();
            }

            mDragging = true;
        }
    }

    /**
     * If a drag is already pending, this only turns it into a pick, without a new toast.
     */
    public void startPicking()
    {
        if (!mPicking)
        {
            mPicking = true;
            startDragging();
        }
    }
}
