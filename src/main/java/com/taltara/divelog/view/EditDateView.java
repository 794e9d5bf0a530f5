/*
 * Shows a date, held as separate year, month and day values, in an edit field, formatted with the
 * pattern in R.string.format_date. The values come from XML attributes or today's date and can be
 * changed with the setters. The field itself changes only when updateDate runs, which
 * onFinishInflate does once after inflating the layout. The select button forwards clicks to the
 * listener given to setSelectDateListener, and setEnabled or setClickable switches the field and
 * the button together.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A custom view for displaying and editing a date.
 * Includes a select button which invokes an on click listener.
 *
 */
public class EditDateView extends LinearLayout {
	private static final String TAG = "EditDateView";
	
	private static final boolean D = false;
	
	private EditText _dateEdit;
	private ImageButton _selectButton;
	
	private View.OnClickListener _selectDateListener;
	/**
	 * _month is zero-based, as Calendar.MONTH is, and _year is the full year.
	 */
	private int _year, _month, _day;
	private SimpleDateFormat dateFormatter;
	
	public EditDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dateFormatter = new SimpleDateFormat(context.getText(R.string.format_date).toString());
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditDateView);
		Calendar today = Calendar.getInstance();
		// Attributes 0, 1 and 2 give the year, month and day; each missing one falls back to
		// today's value.
		setYear(a.getInt(0, today.get(Calendar.YEAR)));
		setMonth(a.getInt(1, today.get(Calendar.MONTH)));
		setDay(a.getInt(2, today.get(Calendar.DAY_OF_MONTH)));
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Activity a = (Activity)getContext();
		a.getLayoutInflater().inflate(R.layout.lt_edit_date, this);
		
		_dateEdit = (EditText)this.findViewById(R.id.editDateEditText);
		// The inner field takes over the next-focus-down id set on this view, so moving focus down
		// from the field goes where the layout pointed the composite.
		_dateEdit.setNextFocusDownId(getNextFocusDownId());
		updateDate();
		
		_selectButton = (ImageButton)this.findViewById(R.id.editSelectDateButton);
		_selectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_selectDateListener != null) {
					_selectDateListener.onClick(v);
				}
			}
		});
	}

	/*
	 * Overridden setter methods which delegate to the child views
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateState(enabled);
	}
	
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		updateState(clickable);
	}
	
	/**
	 * Disabling stops both children from taking clicks or focus and also hides the select button.
	 */
	private void updateState(boolean enabled) {
		if (_dateEdit != null) {
			_dateEdit.setClickable(enabled);
			_dateEdit.setFocusable(enabled);
			_dateEdit.setFocusableInTouchMode(enabled);
		}
		if (_selectButton != null) {
			_selectButton.setClickable(enabled);
			_selectButton.setFocusable(enabled);
			_selectButton.setFocusableInTouchMode(enabled);
			_selectButton.setVisibility(enabled ? VISIBLE : GONE);
		}
	}
	
	public void updateDate() {
		if (_dateEdit != null) {
			_dateEdit.setTextKeepState(getDateString());
		}
	}
	
	public String getDateString() 
	{
		// The deprecated Date constructor counts years from 1900 and months from zero, so the year
		// is offset while the month is passed unchanged. The date is built in the default time
		// zone.
		Date d = new Date(_year - 1900, _month, _day);
		return dateFormatter.format(d);
	}

	public View.OnClickListener getSelectDateListener() {
		return _selectDateListener;
	}

	public void setSelectDateListener(View.OnClickListener selectDateListener) {
		this._selectDateListener = selectDateListener;
	}

	public int getYear() {
		return _year;
	}

	/**
	 * The setters only store values; call updateDate afterwards to refresh the field.
	 */
	public void setYear(int year) {
		this._year = year;
	}

	public int getMonth() {
		return _month;
	}

	public void setMonth(int month) {
		this._month = month;
	}

	public int getDay() {
		return _day;
	}

	public void setDay(int day) {
		this._day = day;
	}
	
}
