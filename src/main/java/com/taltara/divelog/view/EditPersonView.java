/*
 * Edits a person's name in an auto-complete field with a select button beside it, both inflated
 * into this view. An initial name and a phone-first flag come from XML attributes; the flag
 * switches the field's keyboard to phone input. setName works before or after inflation, because
 * it stores the name and writes it only once the field exists. Enabled and clickable changes reach
 * both children, and disabling also hides the button.
 */
package com.taltara.divelog.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.taltara.divelog.R;

public class EditPersonView extends LinearLayout {
    private static final boolean D = false;
    private static final String TAG = "EditPersonView";
    
    private AutoCompleteTextView _nameEdit;
    private ImageButton _selectButton;
    /**
     * Holds the name to show until the field exists; onFinishInflate hands it to setName.
     */
    private String _initName;
    private View.OnClickListener _selectPersonListener;
    private boolean _displayPhoneNumberFirst;

    public EditPersonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditPersonView );
        _initName = a.getString( 0 );
        _displayPhoneNumberFirst = a.getBoolean( 1, false );
        a.recycle();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity)getContext()).getLayoutInflater().inflate(R.layout.lt_edit_person, this);
        // Follows the inflate call above, which needs an Activity context.
        _nameEdit = (AutoCompleteTextView)findViewById(R.id.editPersonAutoComplete);
        setName(_initName);
        // Copies this container's next-focus-down target to the field, so keyboard focus moves on
        // as set for the whole view.
        _nameEdit.setNextFocusDownId( getNextFocusDownId() );
        if (_displayPhoneNumberFirst) {
            // TYPE_CLASS_PHONE brings up a phone keypad; otherwise text input capitalises each
            // word.
            _nameEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            _nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS );
        }
        _selectButton = (ImageButton)findViewById(R.id.editSelectPersonButton);
        _selectButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                // Checked at click time, so a listener set after inflation is still used.
                if (_selectPersonListener != null)
                    _selectPersonListener.onClick(v);
            }
        });
    }
    
    public void setEnabled (boolean enabled) {
        super.setEnabled(enabled);
        updateState(enabled);
    }
    
    public void setClickable (boolean clickable) {
        super.setClickable(clickable);
        updateState(clickable);
    }
    
    private void updateState(boolean enabled) {
        if (_nameEdit != null) {
            _nameEdit.setClickable(enabled);
            _nameEdit.setFocusable(enabled);
            _nameEdit.setFocusableInTouchMode(enabled);
        }
        if (_selectButton != null) {
            _selectButton.setClickable(enabled);
            _selectButton.setFocusable(enabled);
            _selectButton.setFocusableInTouchMode(enabled);
            _selectButton.setVisibility( enabled ? View.VISIBLE : View.GONE );
        }
    }

    public void setAutoCompleteAdapter( ArrayAdapter<String> adapter ) {
        // Needs onFinishInflate to have run, since _nameEdit is null before then.
        _nameEdit.setAdapter( adapter );
    }
    
    public boolean getDisplayPhoneNumberFirst() {
        return _displayPhoneNumberFirst;
    }
    
    public String getName() {
        // Gives an empty string, not null, before inflation.
        return _nameEdit != null ? _nameEdit.getText().toString() : "";
    }
    
    public void setName(String name) {
        _initName = name;
        if (_nameEdit != null) 
            _nameEdit.setTextKeepState(_initName);
    }
    
    public void setSelectPersonListener(View.OnClickListener selectPersonListener) {
        _selectPersonListener = selectPersonListener;
    }
}
