/*
 * A numeric input widget: an EditText between up and down buttons, backed by a double that is kept
 * inside a min/max range. Styled attributes set the format, bounds, start value, step and group
 * divider when it is built, and the child views are inflated in onFinishInflate. Typed text is
 * parsed back into the value when focus leaves, and the buttons add or subtract the step. With a
 * group divider above one, the value is shown and read as two whole parts, so the format must take
 * two integers; otherwise it takes one double.
 */
package com.taltara.divelog.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.taltara.divelog.R;

import java.util.Scanner;

public class EditUpDownView extends LinearLayout {

	private static final String TAG = "EditUpDownView";
	private static final boolean D = false;

	private EditText _valueEdit;

	private ImageButton _upButton;
	private ImageButton _downButton;

	private String _format;	
	private double _value;
	private double _minValue;
	private double _maxValue;
	private double _stepSize;
	/**
	 * Above one, the value is split into value / divider and the remainder; for example 65 with
	 * divider 60 gives the parts 1 and 5.
	 */
	private int _groupDivider;

	public EditUpDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.EditUpDownView);
		setFormat(attributes.getString(0));
		// bounds must be known before the initial value is clamped
		setMinValue(attributes.getFloat(2, 0f));
		setMaxValue(attributes.getFloat(3, 100f));
		// _valueEdit is still null here, so setValue only clamps; the text is first written in
		// onFinishInflate, after the group divider has been set.
		setValue(attributes.getFloat(1, 50f));
		setStepSize(attributes.getFloat(4, 5f));
		setGroupDivider(attributes.getInt(5, 1));
		attributes.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The context must be an Activity, or this cast throws ClassCastException.
		LayoutInflater li = ((Activity) getContext()).getLayoutInflater();
		li.inflate(R.layout.lt_edit_up_down, this);

		_valueEdit = (EditText) findViewById(R.id.editUpDownValueEditText);
		// Passes the container's next-focus-down id to the inner EditText so keyboard navigation
		// leaves the widget in the intended direction.
		_valueEdit.setNextFocusDownId(this.getNextFocusDownId());
		_valueEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The text is parsed and clamped, then rewritten in the canonical format;
				// unparsable text keeps the old value and is replaced by it.
				if(!hasFocus) {
					checkInput();
					updateValue();
				}
			}
		});
		
		_upButton = (ImageButton) findViewById(R.id.editUpDownUpButton);
		_upButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				stepUp();
			}
		});

		_downButton = (ImageButton) findViewById(R.id.editUpDownDownButton);
		_downButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				stepDown();
			}
		});
	

		// Takes any text the layout already gave the field, then shows the value clamped in the
		// constructor.
		checkInput();
		updateValue();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	
		updateState(enabled);
	}

	public void setClickable(boolean enabled) {
		super.setClickable(enabled);

		updateState(enabled);
	}
	
	/**
	 * The null checks cover calls made before inflation; disabled buttons are GONE, so they also
	 * give up their space.
	 */
	private void updateState(boolean enabled) {
		if (_valueEdit != null) {
			_valueEdit.setClickable(enabled);
			_valueEdit.setFocusable(enabled);   
			_valueEdit.setFocusableInTouchMode(enabled); 
		}
		if (_upButton != null) {
			_upButton.setClickable(enabled);
			_upButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
		if (_downButton != null) {
			_downButton.setClickable(enabled);
			_downButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}


	private double checkBounds(double value) {
		if (D) Log.d(TAG, "checkBounds("+value+")");
		// Max is applied last, so it wins if min exceeds max; with range 0 to 100, 120 becomes
		// 100.
		if (value < _minValue) {value = _minValue;}
		if (value > _maxValue) {value = _maxValue;}
		return value;						
	}
	
	private void checkInput() {
		if (_valueEdit != null && _valueEdit.getText() != null) {
			String str = _valueEdit.getText().toString();  
			if (str.length() > 0) {
				try {
					Scanner s = new Scanner(str);
					double newValue;
					if (_groupDivider > 1) {
						// Grouped text such as "1:05 h" is read back as 1 * divider + 5; a single
						// number is taken as is.
						s.useDelimiter("\\D+");
						newValue = s.nextInt();
						if (s.hasNextInt()) {
							newValue = newValue * _groupDivider + s.nextInt();
						}
					} else {
						newValue = s.nextDouble();
					}
					_value = checkBounds(newValue);
				} catch(Exception e) {
					Log.e(TAG, "Error converting string '"+str+"' to a double value");
				}
			} else {
				if (D) Log.d(TAG, "no input");								
			}
		}
	}	

	private void updateValue() {
		if (D) Log.d(TAG, "updateValue()");
		if (_valueEdit != null) {
			if(_groupDivider > 1) {
				// The int cast drops any fraction, so 65.9 with divider 60 gives the parts 1 and
				// 5.
				int quotient = (int) (_value / _groupDivider);
				int remainder = (int) (_value - (_groupDivider * quotient));
				_valueEdit.setTextKeepState(String.format(getFormat(), quotient, remainder));
			} else {
				_valueEdit.setTextKeepState(String.format(getFormat(), _value));
			}
		}

	}



	private void stepUp() {
		if (D) Log.d(TAG, "stepUp()");
		// The result is clamped, so 98 plus a step of 5 with max 100 gives 100.
		_value = _value + _stepSize;
		_value = checkBounds(_value);
		updateValue();
	}

	private void stepDown() {
		if (D) Log.d(TAG, "stepDown()");
		_value = _value - _stepSize;
		_value = checkBounds(_value);
		updateValue();
	}

	public int getIntValue() {
		checkInput();
		// Reparses unsaved edits first, then truncates toward zero, so 12.7 gives 12.
		return Double.valueOf(_value).intValue();
	}

	public String getFormat() {
		return _format;
	}

	public void setFormat(String format) {
		this._format = format;
	}

	public double getValue() {
		checkInput();

		return _value;
	}
	
	public void setValue(double value) {
		// Clamps against the current bounds; later calls to setMinValue or setMaxValue do not
		// reclamp or redraw this value.
		this._value = checkBounds(value);
		updateValue();
	}

	public double getStepSize() {
		return _stepSize;
	}

	public void setStepSize(double stepSize) {
		this._stepSize = stepSize;
	}
	
	public void setGroupDivider(int groupDivider) {
		this._groupDivider = groupDivider;
	}
	
	public int getGroupDivider() {
		return _groupDivider;
	}
	
	public double getMinValue() {
		return _minValue;
	}

	public void setMinValue(double minValue) {
		this._minValue = minValue;
	}

	public double getMaxValue() {
		return _maxValue;
	}

	public void setMaxValue(double maxValue) {
		this._maxValue = maxValue;
	}




}
