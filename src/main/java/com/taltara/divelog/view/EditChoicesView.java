/*
 * Shows the strings of a text array resource as a grid of checkboxes and exchanges their checked
 * state as an int bitmask, where bit i belongs to item i. The constructor reads the initial mask
 * and the array id from XML attributes. onFinishInflate then inflates the layout, reads the
 * display metrics, builds the inner adapter, sizes the grid and applies the initial mask.
 * setChoices writes a mask to the checkboxes, getChoices reads one back from them, and enable or
 * click changes are passed on to the grid and every checkbox. Methods that touch the grid do
 * nothing until inflation has found it.
 */
package com.taltara.divelog.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.taltara.divelog.R;

public class EditChoicesView extends LinearLayout {
	private static final String TAG = "EditChoicesView";
	
	private static final boolean D = false;
	
	/**
	 * Width in dp of one cell; it sizes each checkbox and is also used to estimate how many
	 * columns fit across the screen.
	 */
	private static final int CHECKBOX_WIDTH = 140;  // in dp
	private static final int CHECKBOX_HEIGHT = 40;  // in dp
	private static final int CHECKBOX_TEXT_SIZE = 12;  // in sp
	private static final int HORIZONTAL_MARGIN = 20;  // in px
	private static final int VERTICAL_MARGIN = 5;  // in dp
	
	/**
	 * Mask read from the first styled attribute (default 0, nothing checked); reset reapplies it.
	 */
	private int _initChoices;
	/**
	 * Last mask set or read; getChoices overwrites it from the checkboxes.
	 */
	private int _currentChoices;
	private int _textArrayResId;
	private Context _context;
	private GridView _gridView;
	private DisplayMetrics _metrics;
	
	public EditChoicesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		// Attributes are read by index: 0 is the initial mask, 1 the text array, falling back to
		// R.array.default_options.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditChoicesView);
		_initChoices = a.getInt(0, 0);
		_textArrayResId = a.getResourceId(1, R.array.default_options);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Activity a = (Activity)getContext();
		a.getLayoutInflater().inflate(R.layout.lt_edit_choices, this);
		
		// The metrics must be filled before the adapter is built, because createCheckBoxes sizes
		// each checkbox from _metrics.density.
		_metrics = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(_metrics);
		
		_gridView = (GridView)findViewById(R.id.editChoicesOptionsGrid);
		if (_gridView != null) {
			ChoicesAdapter ca = new ChoicesAdapter(_context, _textArrayResId);
			_gridView.setAdapter(ca);
			// Sizing needs the adapter's item count and reset needs its checkboxes, so both calls
			// follow setAdapter.
			measureGrid();
			reset();
		}
	}
	
	/**
	 * Sets the grid height so all rows show at once. The column estimate divides the screen width,
	 * less two margins, by the checkbox width in pixels, with at least two columns. For example,
	 * widthPixels 720 and density 2 give (720 - 40) / 280 = 2.43, floored to 2. Ten items then
	 * need ceil(10 / 2) = 5 rows, so the height is ceil(5 * 45 * 2) = 450 px. The column count is
	 * used only for this height.
	 */
	private void measureGrid() {
		if (_gridView != null) {
			int numColumns = (int)Math.floor((_metrics.widthPixels - 2 * HORIZONTAL_MARGIN) / (CHECKBOX_WIDTH * _metrics.density));
			if (numColumns < 2) {
				numColumns = 2;
			}
			
			ViewGroup.LayoutParams lp = _gridView.getLayoutParams();
			int numRows = (int)Math.ceil(_gridView.getAdapter().getCount() / (float)numColumns);
			lp.height = (int)Math.ceil(numRows * (CHECKBOX_HEIGHT + VERTICAL_MARGIN) * _metrics.density);
			_gridView.setLayoutParams(lp);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
	 * setEnabled and setClickable both end up here, so either call switches the clickability of
	 * the grid and of each checkbox. Before inflation the grid is null and nothing happens.
	 */
	private void updateState(boolean enabled) {
		if (_gridView != null) {
			_gridView.setClickable(enabled);
			ChoicesAdapter ca = (ChoicesAdapter)_gridView.getAdapter();
			for (CheckBox cb : ca._checkboxes) {
				cb.setClickable(enabled);
			}
		}
	}
	
	private void reset() {
		setChoices(_initChoices);
	}
	
	/**
	 * Walks the items with a one-bit mask that shifts left once per item, so bit i checks or
	 * unchecks item i. For example, mask 5 (binary 101) checks items 0 and 2 and unchecks the
	 * rest. Bits above the item count are ignored.
	 */
	private void updateWidgets() {
		if (_gridView != null) {
			ChoicesAdapter ca = (ChoicesAdapter)_gridView.getAdapter();
			if (ca != null) {
				int mask = 0x1;
				int items = ca.getCount();
				for (int i = 0; i < items; i++) {
					ca.setIsSelected(i, (_currentChoices & mask) > 0);
					mask = mask << 1;
				}
			}
		}
	}
	
	/**
	 * Rebuilds the mask from the checked states, going from the last item down and shifting left
	 * after every item except the first. With three items where items 0 and 2 are checked: i=2
	 * gives 1, shifted to 2; i=1 adds nothing, shifted to 4; i=0 adds 1, giving 5. Returns 0 if
	 * the grid or adapter is missing.
	 */
	public int getChoices() {
		_currentChoices = 0;
		if (_gridView != null) {
			ChoicesAdapter ca = (ChoicesAdapter)_gridView.getAdapter();
			if (ca != null) {
				int items = ca.getCount();
				for (int i = items - 1; i >= 0; i--) {
					if (ca.isSelected(i)) {
						_currentChoices += 1;
					}
					if (i > 0) {  // The first item stays in the lowest bit
						_currentChoices = _currentChoices << 1;
					}
				}
			}
		}
		return _currentChoices;
	}
	
	public void setChoices(int choices) {
		_currentChoices = choices;
		updateWidgets();
	}
	
	public int getTextArrayResId() {
		return _textArrayResId;
	}

	/**
	 * The adapter reads the array id only when it is created in onFinishInflate. This setter
	 * stores the id and reapplies the initial mask to the existing checkboxes.
	 */
	public void setTextArrayResId(int textArrayResId) {
		this._textArrayResId = textArrayResId;
		reset();
	}
	
	
	/**
	 * Creates one checkbox per string up front and returns that same instance from getView,
	 * ignoring convertView. Each item's checked state therefore lives in its own CheckBox and is
	 * kept when the grid asks for the view again.
	 */
	private class ChoicesAdapter extends BaseAdapter {

		private CharSequence[] _choices;
		private CheckBox[] _checkboxes;
		
		public ChoicesAdapter(Context context, int textArrayResId) {
			_choices = context.getResources().getTextArray(textArrayResId);
			createCheckBoxes(_choices);
		}
		
		private void createCheckBoxes(CharSequence[] choices) {
			// The dp sizes are converted to pixels and rounded up; for example, density 1.5 gives
			// 210 x 60 px.
			int w = (int)Math.ceil(CHECKBOX_WIDTH * _metrics.density);
			int h = (int)Math.ceil(CHECKBOX_HEIGHT * _metrics.density);
			_checkboxes = new CheckBox[choices.length];
			CheckBox cb;
			for (int i = 0; i < choices.length; i++) {
				cb = new CheckBox(_context);
				cb.setLayoutParams(new AbsListView.LayoutParams(w, h));
				cb.setTextSize(CHECKBOX_TEXT_SIZE);
				cb.setText(choices[i]);
				_checkboxes[i] = cb;
			}
		}
		
		
		@Override
		public int getCount() {
			return _checkboxes.length;
		}

		@Override
		public Object getItem(int position) {
			return _checkboxes[position];
		}

		@Override
		public long getItemId(int position) {
			return _checkboxes[position].getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return _checkboxes[position];
		}
		
		public void setIsSelected(int position, boolean selected) {
			_checkboxes[position].setChecked(selected);
		}
		
		public boolean isSelected(int position) {
			return _checkboxes[position].isChecked();
		}
		
	}
	
}
