/*
 * Holds a latitude and a longitude in two edit fields and checks what the user typed whenever a
 * field loses focus. When a field gains focus, its text is stored. When it loses focus, the text
 * goes to convertInputToDecimalDegrees: a number is clamped and rewritten with four decimals by
 * setLat or setLon, while NaN shows the configured error dialog and restores the stored text.
 * Number parsing and the decimal separator follow the default locale's NumberFormat. An optional
 * select button, switched on by an XML attribute, forwards its clicks to the listener given to
 * setSelectCoordinatesListener.
 */
package com.taltara.divelog.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.taltara.divelog.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * A custom view for displaying and editing latitude and longitude coordinates.
 * Includes a select button which invokes an on click listener. The select
 * button is optional, and can be shown or hidden by an attribute in the
 * XML layout.
 *
 */
public class EditCoordinatesView extends LinearLayout {
	private static final String TAG = "EditCoordinatesView";
	
	private static final boolean D = false;
	
	private EditText _latEdit;
	private EditText _lonEdit;
	private ImageButton _selectButton;
	/**
	 * Text of the input error dialog. When the attribute is absent it stays null, and invalid
	 * input is reverted with no dialog.
	 */
	private CharSequence _coordinateErrorMsg;
	private NumberFormat _nf;
	/**
	 * The decimal separator of the locale's NumberFormat, or '.' when that format is not a
	 * DecimalFormat. The parser uses the other of '.' and ',' as its group separator.
	 */
	private char _decimalSeparator;
	
	private View.OnClickListener _selectCoordinatesListener;
	private boolean _selectButtonEnabled;
	
	/**
	 * Text the field held when it gained focus; it is restored when the new input cannot be
	 * converted.
	 */
	private String _previousLatText = "0.0";
	private String _previousLonText = "0.0";
	
	public EditCoordinatesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditCoordinatesView);
		// Attribute 0 switches the select button on (default off); attribute 1 is the error
		// message.
		_selectButtonEnabled = a.getBoolean(0, false);
		_coordinateErrorMsg = a.getText(1);
		a.recycle();
		
		_nf = NumberFormat.getInstance();
		if (_nf instanceof DecimalFormat) {
			_decimalSeparator = ((DecimalFormat)_nf).getDecimalFormatSymbols().getDecimalSeparator();
		} else {
			_decimalSeparator = '.';
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Activity a = (Activity)getContext();
		a.getLayoutInflater().inflate(R.layout.lt_edit_coordinates, this);
		
		_latEdit = (EditText)this.findViewById(R.id.editCoordinatesLatEditText);
		_latEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					_previousLatText = _latEdit.getText().toString();
				} else {
					// The third argument marks this field as latitude, so only the hemisphere
					// letters N, S or Z are accepted for it.
					double value = convertInputToDecimalDegrees(_latEdit.getText().toString(), _decimalSeparator, true);
					if (!Double.isNaN(value)) {
						setLat(value);
					} else {
						showCoordinateInputInfo();
						_latEdit.setText(_previousLatText);
					}
				}
			}
		});
		_lonEdit = (EditText)this.findViewById(R.id.editCoordinatesLonEditText);
		_lonEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					_previousLonText = _lonEdit.getText().toString();
				} else {
					double value = convertInputToDecimalDegrees(_lonEdit.getText().toString(), _decimalSeparator, false);
					if (!Double.isNaN(value)) {
						setLon(value);
					} else {
						showCoordinateInputInfo();
						_lonEdit.setText(_previousLonText);
					}
				}
			}
		});
		_selectButton = (ImageButton)findViewById(R.id.editSelectCoordinatesButton);
		if (_selectButtonEnabled) {
			_selectButton.setVisibility(VISIBLE);
			_selectButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_selectCoordinatesListener != null) {
						_selectCoordinatesListener.onClick(v);
					}
				}
			});
		} else {
			_selectButton.setVisibility(GONE);
		}
		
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
	 * When disabled, the edit fields stop taking clicks and focus. The select button is shown only
	 * when both the attribute and the enabled state allow it.
	 */
	private void updateState(boolean enabled) {
		if (_latEdit != null) {
			_latEdit.setClickable(enabled);
			_latEdit.setFocusable(enabled);
			_latEdit.setFocusableInTouchMode(enabled);
		}
		if (_lonEdit != null) {
			_lonEdit.setClickable(enabled);
			_lonEdit.setFocusable(enabled);
			_lonEdit.setFocusableInTouchMode(enabled);
        }
		if (_selectButton != null) {
			if (_selectButtonEnabled) {
				_selectButton.setClickable(enabled);
				_selectButton.setVisibility(enabled ? VISIBLE : GONE);
			} else {
				_selectButton.setVisibility(GONE);
			}
		}
	}
	
	/**
	 * Shows nothing when no message was configured; the OK button only dismisses the dialog.
	 */
	private void showCoordinateInputInfo() {
		if (_coordinateErrorMsg != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(_coordinateErrorMsg)
			       .setCancelable(true)
			       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) { }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Tries three input forms in order and returns NaN for empty text, for text matching none of
	 * them, or for a parse failure. Decimal degrees, such as "52.5" in a locale using '.', are
	 * parsed whole. Degrees, minutes and seconds split by the group separator, such as
	 * "52,30,15N", become 52 + 30/60 + 15/3600 = 52.5042. Degrees and decimal minutes, such as
	 * "52,30.5", become 52 + 30.5/60 = 52.5083.
	 */
	private double convertInputToDecimalDegrees(String value, char decimalPointSeparator, boolean isLatitude) {
		if (value == null || value.length() == 0) {
			return Double.NaN;
		}
		
		Double deg = Double.NaN, min = Double.NaN, sec = Double.NaN,
			   decval = Double.NaN;
		String hemi;
		
		char groupSeparator;
		// The group separator is whichever of '.' and ',' the decimal separator is not, so the two
		// never collide in the patterns or in the split.
		if (decimalPointSeparator == '.') {
			groupSeparator = ',';
		} else {
			groupSeparator = '.';
		}
		
		// Splitting only on the group separator keeps decimal parts inside their token.
		// Decimal-degree input never contains the group separator, so in that case tokens[0] is
		// the whole input.
		String[] tokens = value.split("\\" + groupSeparator);
		
		// Each separator is preceded by a backslash so that '.' matches literally in the patterns.
		String decdeg = String.format("[+-]?[\\d]+(\\%s[\\d]+)?", decimalPointSeparator);
		String degminsec = String.format("[+-]?[\\d]+\\%s[\\d]+\\%s[\\d]+[NSZEOW]?", groupSeparator, groupSeparator);
		String gpsdeg = String.format("[+-]?[\\d]+(\\%s[\\d]+(\\%s[\\d]+)?)?", groupSeparator, decimalPointSeparator);
		
		if (value.matches(decdeg)) {
			try {
				decval = _nf.parse(tokens[0]).doubleValue();
			} catch (ParseException e) {
				decval = Double.NaN;
			}
		} else if (value.matches(degminsec)) {
			try {
				deg = _nf.parse(tokens[0]).doubleValue();
				min = 0.0;
				sec = 0.0;
				if (tokens.length > 1) {
					min = _nf.parse(tokens[1]).doubleValue();
					if (tokens.length > 2) {
						// The last character of the seconds token may be a hemisphere letter. S or
						// Z negates a latitude and W negates a longitude; N, E and O leave the
						// value positive. A letter belonging to the other axis returns NaN.
						hemi = String.valueOf(tokens[2].charAt(tokens[2].length() - 1));
						if ("NSZEOW".contains(hemi)) {  // Trailing hemisphere letter
							sec = _nf.parse(tokens[2].substring(0, tokens[2].length() - 1)).doubleValue();
							if (isLatitude && "NSZ".contains(hemi)) {
								if ("SZ".contains(hemi)) {
									deg = -1 * deg;
								}
							} else if (!isLatitude && "EOW".contains(hemi)) {
								if ("W".contains(hemi)) {
									deg = -1 * deg;
								}
							} else {
								return Double.NaN;  // Mismatch between coordinate type and hemisphere
							}
						} else {
							sec = _nf.parse(tokens[2]).doubleValue();
						}
					}
				}
			} catch (ParseException e) {
				return Double.NaN;
			}
			// Compute signed decimal value; copySign counts minus zero degrees as negative
			if (Math.copySign(1.0, deg) > 0) {
				// With positive degrees, minutes and seconds are added; for example, "52,30,0"
				// gives 52.5.
				decval = deg.doubleValue() + min.doubleValue() / 60.0 + sec.doubleValue() / 3600.0;
			} else {
				// With negative degrees, minutes and seconds are subtracted so the fraction moves
				// away from zero: "-52,30,0" gives -52 - 0.5 = -52.5, not -51.5.
				decval = deg.doubleValue() - min.doubleValue() / 60.0 - sec.doubleValue() / 3600.0;
			}
		} else if (value.matches(gpsdeg)) {  // Degrees and decimal minutes
			try {
				deg = _nf.parse(tokens[0]).doubleValue();
				min = 0.0;
				sec = 0.0;
				if (tokens.length > 1) {
					// Fractional minutes are turned into seconds and split again. For example,
					// "30.5" gives 1830 seconds, so sec = 1830 % 60 = 30 and min = (1830 - 30) /
					// 60 = 30.
					decval = 60.0 * _nf.parse(tokens[1]).doubleValue();
					sec = decval % 60.0;
					min = (decval - sec) / 60.0;
				}
			} catch (ParseException e) {
				return Double.NaN;
			}
			// Compute signed decimal value; copySign counts minus zero degrees as negative
			if (Math.copySign(1.0, deg) > 0) {
				decval = deg.doubleValue() + min.doubleValue() / 60.0 + sec.doubleValue() / 3600.0;
			} else {
				decval = deg.doubleValue() - min.doubleValue() / 60.0 - sec.doubleValue() / 3600.0;
			}
		}
		
		// Input that matched no pattern reaches this point with decval still NaN, so the caller
		// rejects it.
		return decval;
	}

	public void clear() {
		if (_latEdit != null) {
			_latEdit.setText("");
		}
		if (_lonEdit != null) {
			_lonEdit.setText("");
		}
	}
	
	/**
	 * Parses the field with the locale NumberFormat. An unparsable or empty field, such as one
	 * left by clear, is logged and read as 0.0, as is a field that was never found.
	 */
	public double getLat() {
		if (_latEdit != null) {
			try {
				return _nf.parse(_latEdit.getText().toString()).doubleValue();
			} catch (ParseException e) {
				Log.e(TAG, "Converting latitude value failed", e);
			}
		}
		return 0.0;
	}
	
	/**
	 * Clamps the value to -90..90 and writes it with four decimals: 95 becomes "90.0000" and
	 * 52.50417 becomes "52.5042". setTextKeepState keeps the field's cursor state.
	 */
	public void setLat(double value) {
		if (value < -90) {
			value = -90.0;
		}
		if (value > 90) {
			value = 90.0;
		}
		if (_latEdit != null) {
			_latEdit.setTextKeepState(String.format("%2.4f", value));
		}
	}
	
	public double getLon() {
		if (_lonEdit != null) {
			try {
				return _nf.parse(_lonEdit.getText().toString()).doubleValue();
			} catch (ParseException e) {
				Log.e(TAG, "Converting longitude value failed", e);
			}
		}
		return 0.0;
	}
	
	/**
	 * Works like setLat but over -180..180; for example, -200 becomes "-180.0000".
	 */
	public void setLon(double value) {
		if (value < -180) {
			value = -180;
		}
		if (value > 180) {
			value = 180;
		}
		if (_lonEdit != null) {
			_lonEdit.setTextKeepState(String.format("%2.4f", value));
		}
	}
	
	public void setSelectCoordinatesListener(OnClickListener listener) {
		_selectCoordinatesListener = listener;
	}
	
}
