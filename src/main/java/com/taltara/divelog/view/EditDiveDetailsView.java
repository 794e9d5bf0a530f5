/*
 * Wraps a text field for dive details and a select button whose clicks go to the listener given to
 * setSelectListener. After inflation the view disables itself, so the field takes no clicks or
 * focus until setEnabled(true) or setClickable(true) is called. Enable and click changes reach
 * only the field; updateState leaves the button alone.
 */
package com.taltara.divelog.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.taltara.divelog.R;

public class EditDiveDetailsView extends LinearLayout {
	private static final String TAG = "EditDiveDetailsView";
	
	private static final boolean D = false;
	
	private EditText _detailsEdit;
	private ImageButton _selectButton;
	
	private View.OnClickListener _selectListener;
	
	public EditDiveDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Activity a = (Activity)getContext();
		a.getLayoutInflater().inflate(R.layout.lt_edit_dive_details, this);
		
		_detailsEdit = (EditText)this.findViewById(R.id.editDiveDetailsEditText);
		_selectButton = (ImageButton)this.findViewById(R.id.editDiveDetailsSelectButton);
		_selectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_selectListener != null) {
					_selectListener.onClick(v);
				}
			}
		});
		// Disabling runs after the field has been found, so updateState can reach it.
		setEnabled(false);
	}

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
	
	private void updateState(boolean enabled) {
		if (_detailsEdit != null) {
			_detailsEdit.setClickable(enabled);
			_detailsEdit.setFocusable(enabled);
			_detailsEdit.setFocusableInTouchMode(enabled);
			// Focus is cleared on disabling so the field does not keep a focus it could no longer
			// take.
			if (!enabled) {
				_detailsEdit.clearFocus();
			}
		}
	}
	
	public View.OnClickListener getSelectListener() {
		return this._selectListener;
	}

	public void setSelectListener(View.OnClickListener selectListener) {
		this._selectListener = selectListener;
	}

	/**
	 * Before inflation the field is null, so the text is dropped and getDiveDetails returns "".
	 */
	public void setDiveDetails(String details) {
		if (_detailsEdit != null) {
			_detailsEdit.setTextKeepState(details);
		}
	}
	
	public String getDiveDetails() {
		return (_detailsEdit != null) ? _detailsEdit.getText().toString() : "";
	}
}
