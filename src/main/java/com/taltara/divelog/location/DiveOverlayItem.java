/*
 * Map item for one dive that draws the dive's marker drawable normally and a selected pin while it
 * has focus. Its position is converted from the data's degrees to the integer microdegrees that
 * GeoPoint uses, and the pin's bounds are kept equal to the marker's so both appear at the same
 * spot.
 */
package com.taltara.divelog.location;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.taltara.divelog.R;

public class DiveOverlayItem extends OverlayItem
{
    private DiveOverlayData data;
    private Drawable focussedDrawable;

    public DiveOverlayItem(Context context, DiveOverlayData data)
    {
        // Example: a latitude of 32.5 becomes 32500000; the int cast drops anything past the sixth
        // decimal.
        super(new GeoPoint((int) (data.lat*1E6), (int) (data.lon*1E6)), data.site, data.details);

        this.data = data;

        focussedDrawable = context.getResources().getDrawable(R.drawable.ic_pin_selected);

        if (data.drawable != null)
        {
            // The intrinsic size gives the drawable a box with its top-left corner at the point;
            // DivesOverlay.addOverlay later re-bounds it with boundCenterBottom.
            int w = data.drawable.getIntrinsicWidth();
            int h = data.drawable.getIntrinsicHeight();

            // Set the bounds of the regular drawable - this needs to be done here (and not in DiveOverlayData) 
            // because the selected version has already been initialized above.
            data.drawable.setBounds(0, 0, w, h);

            focussedDrawable.setBounds(data.drawable.getBounds());
        }
    }

    @Override
    public Drawable getMarker(int state)
    {
        // Any state with the focused bit set shows the selected pin; every other state, including
        // the 0 that addOverlay passes, gets the dive's own drawable.
        if ((state & ITEM_STATE_FOCUSED_MASK) > 0)
        {
            return focussedDrawable;
        }
        else
        {
            return data.drawable;
        }
    }

    @Override
    public void setMarker(Drawable marker)
    {
        super.setMarker(marker);
        // Keeps the selected pin in the same bounds as the newly bounded marker, so focusing an
        // item does not shift its pin.
        focussedDrawable.setBounds(marker.getBounds());
    }

    public DiveOverlayData getData()
    {
        return data;
    }

    public void setData(DiveOverlayData data)
    {
        this.data = data;
    }
}
