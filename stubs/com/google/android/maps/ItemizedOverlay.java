/*
 * Plain stand-in for the Google Maps v1 add-on library (com.google.android.maps), which cannot
 * run here. Written from the app's callers; only the members the app uses.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of items, each drawn as its marker at its point. The subclass supplies the items
 * through size() and createItem(int); populate() reads them in. One item may have the focus.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
    public interface OnFocusChangeListener
    {
        void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
    }

    private final Drawable mDefaultMarker;
    private final ArrayList<Item> mItems = new ArrayList<Item>();
    private Item mFocus;
    private OnFocusChangeListener mOnFocusChangeListener;

    public ItemizedOverlay(Drawable defaultMarker)
    {
        mDefaultMarker = defaultMarker;
    }

    /** Sets the bounds so that the bottom centre of the drawable lies on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker)
    {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads all items from createItem; a focused item that is gone loses the focus. */
    protected final void populate()
    {
        mItems.clear();
        for (int i = 0; i < size(); i++)
        {
            mItems.add(createItem(i));
        }
        if (!mItems.contains(mFocus))
        {
            mFocus = null;
        }
    }

    public final Item getItem(int position)
    {
        return mItems.get(position);
    }

    public Item getFocus()
    {
        return mFocus;
    }

    /** Focuses the item (null for none) and tells the listener if the focus changed. */
    public void setFocus(Item item)
    {
        if (item != mFocus)
        {
            mFocus = item;
            if (mOnFocusChangeListener != null)
            {
                mOnFocusChangeListener.onFocusChanged(this, item);
            }
        }
    }

    /**
     * @return the item after (forward) or before the focused one in item order, null at either
     *         end; with no focus the first or the last item.
     */
    public Item nextFocus(boolean forward)
    {
        if (mItems.isEmpty())
        {
            return null;
        }
        int i = mItems.indexOf(mFocus);
        if (i < 0)
        {
            return mItems.get(forward ? 0 : mItems.size() - 1);
        }
        i += forward ? 1 : -1;
        return (i >= 0 && i < mItems.size()) ? mItems.get(i) : null;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener)
    {
        mOnFocusChangeListener = listener;
    }

    /** Called when the item at index was tapped. */
    protected boolean onTap(int index)
    {
        return false;
    }

    /** Hit-tests the markers, topmost first, and hands a hit to onTap(int). */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView)
    {
        Point tap = mapView.getProjection().toPixels(point, null);
        Point at = new Point();
        for (int i = mItems.size() - 1; i >= 0; i--)
        {
            Item item = mItems.get(i);
            mapView.getProjection().toPixels(item.getPoint(), at);
            Rect bounds = getMarker(item).getBounds();
            if (bounds.contains(tap.x - at.x, tap.y - at.y))
            {
                return onTap(i);
            }
        }
        return false;
    }

    /** Draws each marker at its point, the focused one last and in its focused state. */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if (shadow)
        {
            return;
        }
        Point at = new Point();
        for (Item item : mItems)
        {
            if (item != mFocus)
            {
                drawMarker(canvas, mapView, item, at);
            }
        }
        if (mFocus != null)
        {
            drawMarker(canvas, mapView, mFocus, at);
        }
    }

    private void drawMarker(Canvas canvas, MapView mapView, Item item, Point at)
    {
        mapView.getProjection().toPixels(item.getPoint(), at);
        canvas.save();
        canvas.translate(at.x, at.y);
        getMarker(item).draw(canvas);
        canvas.restore();
    }

    private Drawable getMarker(Item item)
    {
        Drawable marker = item.getMarker(item == mFocus ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0);
        return marker != null ? marker : mDefaultMarker;
    }
}
