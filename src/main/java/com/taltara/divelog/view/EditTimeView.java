/*
 * Shows a time of day, built from hour and minute fields, as short locale-formatted text in an
 * edit field with a select button. The fields start from XML attributes, defaulting to 12:00. The
 * text is written when the layout is inflated and again whenever updateTime is called. setHour and
 * setMinutes only store values, so updateTime has to follow them to refresh the text.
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

import java.text.DateFormat;
import java.util.Date;

public class EditTimeView extends LinearLayout {
    private static final boolean D = false;
	private static final String TAG = "EditTimeView";

	private EditText _timeEdit;
	private ImageButton _selectButton;
	private int _hour;
	private int _minutes;
	private View.OnClickListener _selectTimeListener;
	
	public EditTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTimeView );
        setHour( a.getInt( 0, 12 ) );
        setMinutes( a.getInt( 1, 0 ) );
        a.recycle();
    }
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		((Activity)getContext()).getLayoutInflater().inflate(R.layout.lt_edit_time, this);
		// Follows the inflate call above, which needs an Activity context.
		_timeEdit = (EditText)findViewById(R.id.editTimeEditText);
		// Copies this container's next-focus-down target to the inner field.
		_timeEdit.setNextFocusDownId( getNextFocusDownId());
		updateTime();
		_selectButton = (ImageButton)findViewById(R.id.editSelectTimeButton);
		_selectButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (_selectTimeListener != null)
					_selectTimeListener.onClick(v);
			}
		});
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
        if (_timeEdit != null) {
            _timeEdit.setClickable(enabled);
            _timeEdit.setFocusable(enabled);
            _timeEdit.setFocusableInTouchMode(enabled);
        }
        if (_selectButton != null) {
            _selectButton.setClickable(enabled);
            // Disabling hides the button entirely.
            _selectButton.setVisibility( enabled ? View.VISIBLE : View.GONE );
        }
	}
	
	public void updateTime() {
		if (_timeEdit != null) {
		    _timeEdit.setTextKeepState(getTimeString());			
		}
	}
	
	public String getTimeString() {
		// Starts from the current date and replaces only hour, minute and second, then formats in
		// the default locale's short time style, e.g. hour 14 and minutes 5 give "2:05 PM" in a US
		// locale and "14:05" in many others.
		Date d = new Date();
		d.setHours( _hour );
		d.setMinutes( _minutes );
		d.setSeconds( 0 );
		return DateFormat.getTimeInstance( DateFormat.SHORT ).format( d );
	}

	public View.OnClickListener getSelectTimeListener() {
		return _selectTimeListener;
	}

	public void setSelectTimeListener( View.OnClickListener selectTimeListener ) {
		_selectTimeListener = selectTimeListener;
	}

	public int getHour() {
		return _hour;
	}

	public void setHour( int hour ) {
		this._hour = hour;
	}

	public int getMinutes() {
		return _minutes;
	}

	public void setMinutes( int minutes ) {
		this._minutes = minutes;
	}
}
