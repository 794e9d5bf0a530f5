/*
 * A TextView that reads any text it receives as an integer, adds a configured offset and shows it
 * through a format string from styled attributes. Text that is not an integer, or does not fit the
 * format, is logged and shown unchanged.
 */
package com.taltara.divelog.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.taltara.divelog.R;

import java.util.IllegalFormatException;

public class FormattedIntTextView extends TextView {

	private static final String TAG = "FormattedIntTextView";
	private static final boolean D = false;
	
	private String _format;
	private int _offset = 0;

	
	public FormattedIntTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FormattedIntTextView);
		this._format = attributes.getString(0);
		// For example, an offset of 1 turns the text "0" into 1 before formatting.
		this._offset = attributes.getInt(1, 0);		
		attributes.recycle();
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		// Null text shows as empty, as in TextView.
		String value = (text == null) ? "" : text.toString();
		// The TextView constructor already calls this override before _format is assigned, so
		// layout text is shown as given.
		if (this._format != null) {
			try {
				Integer intVal = Integer.valueOf(value);
				if (_offset != 0) {
					if (D) Log.d(TAG, "adapt integer value with offset = " + _offset);
					intVal += _offset;
				}
				value = String.format(this._format, intVal);
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (IllegalFormatException e) {
				Log.e(TAG, e.getMessage(), e);				
			}
		}
		// The base setText, since setTextKeepState would call this override again.
		super.setText(value, type);
	}
	

}
