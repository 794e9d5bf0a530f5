/*
 * Wraps a Spinner and an optional edit button, filling the spinner from a string-array resource or
 * from a cursor adapter. XML attributes give the initial selection, whether the edit button is
 * shown, and the array resource, which falls back to R.array.default_options. onFinishInflate
 * inflates the layout, forwards item selection to the select listener and loads the array, so the
 * spinner is filled from the resource even if a cursor adapter replaces it later. The initial
 * value is used as a position for the resource array but as a row id for a cursor adapter.
 */
package com.taltara.divelog.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.taltara.divelog.R;

public class EditSelectionView extends LinearLayout {

    private Spinner spinner;
    private ImageButton editButton;
    private View.OnClickListener selectListener;

    private int initSelection;
    private boolean editable;
    private int textArrayResId;

    public EditSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditSelectionView );
        initSelection = a.getInt( 0, 0 );
        editable = a.getBoolean( 1, false );
        textArrayResId = a.getResourceId( 2, R.array.default_options );
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity)getContext()).getLayoutInflater().inflate(R.layout.lt_edit_selection, this);
        // Follows the inflate call above, which needs an Activity context.
        spinner = (Spinner)findViewById(R.id.editSelectionSpinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                // Passes the AdapterView, not the item's view, so the listener can read the
                // selection from it.
                if (selectListener != null)
                    selectListener.onClick(adapterView);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        editButton = (ImageButton)findViewById(R.id.editSelectionEditButton);
        if (!editable) {
            // Hidden rather than disabled; updateState also keeps it unclickable whenever the view
            // is not editable.
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }
        initSpinnerFromResource();
    }

    public void setEnabled (boolean enabled) {
        super.setEnabled(enabled);
        updateState(enabled);
    }

    public void setClickable (boolean enabled) {
        super.setClickable(enabled);
        updateState(enabled);
    }

    private void updateState(boolean enabled) {
        spinner.setClickable(enabled);
        spinner.setFocusable(enabled);
        spinner.setFocusableInTouchMode(enabled);
        if (editable) {
            editButton.setClickable(enabled);
        } else {
            editButton.setClickable(false);
        }
    }

    private void initSpinnerFromResource() {
        if (spinner != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getContext(), getTextArrayResId(), android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Returns to the initial selection each time the array is reloaded, including after
            // setTextArrayResId.
            spinner.setSelection(initSelection);
        }
    }

    public void initSpinnerFromCursorAdapter(SimpleCursorAdapter adapter) {
        if (spinner != null) {
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // initSelection is matched against row ids here, not positions.
            setSelectedId(initSelection);
        }
    }

    public void setSelectedId(int id) {
        if (spinner != null) {
            SpinnerAdapter sa = spinner.getAdapter();
            // Linear scan over the adapter; if no row has the id the current selection stays, e.g.
            // id 7 with rows 3, 5 and 9 changes nothing.
            for (int i = 0; i < sa.getCount(); i++) {
                if (sa.getItemId(i) == id) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }
    }

    public long getSelectedId() {
        // -1 only before inflation; with nothing selected the Spinner itself gives
        // AdapterView.INVALID_ROW_ID.
        return spinner != null ? spinner.getSelectedItemId() : -1;
    }

    public int getSelection() {
        return spinner != null ? spinner.getSelectedItemPosition() : -1;
    }

    public void setSelection(int selection) {
        // Positions outside 0 to count minus one are ignored instead of passed to the Spinner.
        if (spinner != null && selection >= 0 && selection < spinner.getCount())
            spinner.setSelection(selection);
    }

    public int getTextArrayResId() {
        return textArrayResId;
    }

    public void setTextArrayResId(int textArrayResId) {
        this.textArrayResId = textArrayResId;
        // Rebuilds the adapter at once if the spinner exists; before inflation the id is only
        // stored and used in onFinishInflate.
        initSpinnerFromResource();
    }

    public void setSelectListener(View.OnClickListener selectListener) {
        this.selectListener = selectListener;
    }


}
