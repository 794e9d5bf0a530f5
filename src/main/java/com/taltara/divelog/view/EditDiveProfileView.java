/*
 * Shows a dive profile as formatted text in an edit field, with a select button beside it. The
 * view owns one DiveProfile, and setters refill it by parsing string data as metric. updateProfile
 * then writes the profile's text form, for the current unit system, format and separator, into the
 * field. Values given before inflation, including those read from XML attributes, are held and
 * first shown in onFinishInflate.
 */
package com.taltara.divelog.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.taltara.divelog.R;
import com.taltara.divelog.model.DiveProfile;
import com.taltara.divelog.provider.UnitConverter;

public class EditDiveProfileView extends LinearLayout {
    private static final boolean D = false;
    private static final String TAG = "EditDiveProfileView";

    private EditText _profileEdit;
    private ImageButton _selectButton;
    private View.OnClickListener _selectListener;
    private int _unitSystem = 0;
    private String _format;
    private String _separator;
    /**
     * Created by the field initializer, so it already exists when the constructor parses attribute
     * data into it; setters replace its contents, never the object.
     */
    private DiveProfile _diveProfile = new DiveProfile();
	
	public EditDiveProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditDiveProfileView );
        // The edit field does not exist yet, so updateProfile does nothing here and the text is
        // first written in onFinishInflate, after format and separator are also set.
        setDiveProfileData( a.getString( 0 ) );
        setFormat( a.getString( 1 ) );
        setSeparator( a.getString( 2 ) );
        a.recycle();
    }
	
	
	@Override
	protected void onFinishInflate() {
	    super.onFinishInflate();
	    ((Activity)getContext()).getLayoutInflater().inflate(R.layout.lt_edit_dive_profile, this);
        // The line above needs an Activity context and appends the layout's children to this view,
        // so the lookups must follow it.
        _profileEdit = (EditText)findViewById(R.id.editDiveProfileEditText);
        updateProfile();
        _selectButton = (ImageButton)findViewById(R.id.editDiveProfileSelectButton);
        _selectButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                // Checked at click time, so a listener set after inflation still receives the
                // click.
                if (_selectListener != null)
                    _selectListener.onClick(v);
            }
        });
    }

    private void updateProfile() {
        if (_profileEdit != null && _diveProfile != null) {
            // setTextKeepState replaces the text while keeping the field's cursor and selection
            // state where possible.
            _profileEdit.setTextKeepState(_diveProfile.assignToString( _unitSystem, _format, _separator ));            
        }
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
        if (_profileEdit != null) {
            _profileEdit.setClickable(enabled);
            _profileEdit.setFocusable(enabled);
            _profileEdit.setFocusableInTouchMode(enabled);
        }
    }

    public View.OnClickListener getSelectListener() {
        return _selectListener;
    }


    public void setSelectListener( View.OnClickListener selectListener ) {
        _selectListener = selectListener;
    }


    public String getDiveProfileData() {
        return _diveProfile.assignToString();
    }

    public DiveProfile getDiveProfile() {
        return _diveProfile;
    }
    
    public void setDiveProfile(DiveProfile diveProfile) {
        // Copies by round-tripping through the string form, so later changes to the caller's
        // object do not reach this view.
        _diveProfile.assignFromString(UnitConverter.METRIC_UNITS, diveProfile.assignToString());
        updateProfile();
    }
    
    public void setDiveProfileData( String diveProfileData ) {
        _diveProfile.assignFromString(UnitConverter.METRIC_UNITS, diveProfileData);
        updateProfile();
    }


    public String getFormat() {
        return _format;
    }


    public void setFormat( String format ) {
        // Takes effect only on the next updateProfile call, for example through setDiveProfileData
        // or setUnitSystem.
        this._format = format;
    }
    
    public String getSeparator() {
        return _separator;
    }

    public void setSeparator( String separator ) {
        this._separator = separator;
    }

    public int getUnitSystem() {
        return _unitSystem;
    }
    
    public void setUnitSystem( int unitSystem ) {
        _unitSystem = unitSystem;
        updateProfile();
    }
}
