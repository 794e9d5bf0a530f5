/*
 * The part that the certification and membership editors share. Shows one card passed in an
 * intent extra and lets the user switch between reading and editing it. The intent action picks
 * the starting mode, ACTION_VIEW for read and ACTION_EDIT for edit, and saved state overrides it.
 * The right button first switches read to edit, and in edit mode returns the edited card with
 * RESULT_OK, as Back does in either mode; the left button returns RESULT_CANCELED. Each date is
 * picked with a DatePickerDialog, and each card image through its own select button with
 * ACTION_GET_CONTENT; the picked Uri is kept as the image URL. A subclass names its layout,
 * views and keys, and shows and reads its card.
 */
package com.taltara.divelog.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.view.EditDateView;
import com.taltara.divelog.view.EditImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class CardEditor<T extends Serializable> extends Activity {
	private static final int STATE_READ = 0;
	private static final int STATE_EDIT = 1;

	private static final int MENU_ITEM_EDIT = Menu.FIRST + 0;
	private static final int MENU_ITEM_SAVE = Menu.FIRST + 1;

	/**
	 * Request codes of the two image pickers; each maps to one EditImageView.
	 */
	private static final int SELECT_FRONT_IMAGE_REQUEST = 0;
	private static final int SELECT_BACK_IMAGE_REQUEST = 1;

	private static final String INSTANCE_STATE_KEY_STATE = "STATE";

	/**
	 * What the subclass names: its layout and views, and the keys of its card in the intent extra
	 * and in the saved state.
	 */
	private final int _layoutId;
	private final int _rootLayoutId;
	private final int _cancelButtonId;
	private final int _saveButtonId;
	private final int _frontImageId;
	private final int _backImageId;
	private final String _dataExtraKey;
	private final String _savedCardKey;

	private ImageButton _leftButton;
	private ImageButton _rightButton;
	private TextView _editingModeMessage;

	/**
	 * The card's own text and date views, which the mode enables together; a date view's index
	 * is the id of its dialog.
	 */
	private final List<EditText> _textEdits = new ArrayList<EditText>();
	private final List<EditDateView> _dateEdits = new ArrayList<EditDateView>();
	private EditImageView _frontImageEdit;
	private EditImageView _backImageEdit;

	/**
	 * If the action is neither VIEW nor EDIT, this keeps its default of 0, which is STATE_READ.
	 */
	private int _state;

	/**
	 * The image URLs, which no view holds as text; a picked image replaces its URL.
	 */
	protected String _firstImageUrl;
	protected String _secondImageUrl;

	protected CardEditor(int layoutId, int rootLayoutId, int cancelButtonId, int saveButtonId,
			int frontImageId, int backImageId, String dataExtraKey, String savedCardKey) {
		_layoutId = layoutId;
		_rootLayoutId = rootLayoutId;
		_cancelButtonId = cancelButtonId;
		_saveButtonId = saveButtonId;
		_frontImageId = frontImageId;
		_backImageId = backImageId;
		_dataExtraKey = dataExtraKey;
		_savedCardKey = savedCardKey;
	}

	/**
	 * Looks up the card's own views, through findTextEdit and findDateEdit.
	 */
	protected abstract void findCardViews();

	/**
	 * The card shown when none is passed in.
	 */
	protected abstract T newCard();

	protected abstract void display(T card);

	/**
	 * Builds a new card from the views, leaving the one that was passed in unchanged.
	 */
	protected abstract T retrieveFromDisplay();

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(_layoutId);

		_editingModeMessage = (TextView) findViewById(R.id.editingModeMessage);

		findCardViews();

		_frontImageEdit = (EditImageView) findViewById(_frontImageId);
		initSelectImageButton(_frontImageEdit, SELECT_FRONT_IMAGE_REQUEST);
		_backImageEdit = (EditImageView) findViewById(_backImageId);
		initSelectImageButton(_backImageEdit, SELECT_BACK_IMAGE_REQUEST);

		Intent i = getIntent();

		String action = i.getAction();

		if (Intent.ACTION_VIEW.equals(action)) {
			_state = STATE_READ;
		} else if (Intent.ACTION_EDIT.equals(action)) {
			_state = STATE_EDIT;
		}

		T card;
		if (savedInstanceState != null) {
			// A saved mode and card win over the intent, so unsaved edits survive.
			_state = savedInstanceState.getInt(INSTANCE_STATE_KEY_STATE, _state);
			card = (T) savedInstanceState.getSerializable(_savedCardKey);
		} else {
			card = (T) i.getSerializableExtra(_dataExtraKey);
		}
		if (card == null) {
			card = newCard();
		}

		display(card);

		initFunctionButtons();
	}

	protected EditText findTextEdit(int id) {
		EditText textEdit = (EditText) findViewById(id);
		_textEdits.add(textEdit);
		return textEdit;
	}

	protected EditDateView findDateEdit(int id) {
		EditDateView dateEdit = (EditDateView) findViewById(id);
		final int dialogId = _dateEdits.size();
		_dateEdits.add(dateEdit);
		dateEdit.setSelectDateListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(dialogId);
			}
		});
		return dateEdit;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(INSTANCE_STATE_KEY_STATE, _state);
		outState.putSerializable(_savedCardKey, retrieveFromDisplay());
	}

	@Override
	protected void onResume() {
		super.onResume();

		Preferences.setPreferredTheme(findViewById(_rootLayoutId));

		// The mode is applied in onResume, so it also follows a state restored in onCreate.
		updateViewMode(_state == STATE_EDIT);
	}

	private void initFunctionButtons() {
		_leftButton = (ImageButton) findViewById(_cancelButtonId);
		_leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns no data; the list ignores results that are not RESULT_OK.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		_rightButton = (ImageButton) findViewById(_saveButtonId);
		_rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Two-step button: in read mode a click only enters edit mode, and a second click
				// returns the card.
				if (_state == STATE_READ) {
					_state = STATE_EDIT;
					updateViewMode(true);
				} else {
					onBackPressed();
				}
			}
		});
	}

	/**
	 * Back returns the card shown with RESULT_OK, as the other editors do, even in read mode.
	 */
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(_dataExtraKey, retrieveFromDisplay());
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * The select button lives inside the image view, which offers no listener of its own.
	 */
	private void initSelectImageButton(EditImageView imageEdit, final int requestCode) {
		imageEdit.findViewById(R.id.editImageSelectButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, requestCode);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the image as it was.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Uri uri = data.getData();
		if (requestCode == SELECT_FRONT_IMAGE_REQUEST) {
			_firstImageUrl = uri.toString();
			_frontImageEdit.setImageUri(uri);
		} else if (requestCode == SELECT_BACK_IMAGE_REQUEST) {
			_secondImageUrl = uri.toString();
			_backImageEdit.setImageUri(uri);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id < 0 || id >= _dateEdits.size()) {
			return null;
		}
		final EditDateView dateEdit = _dateEdits.get(id);
		return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				displayDate(dateEdit, year, monthOfYear, dayOfMonth);
			}
		}, dateEdit.getYear(), dateEdit.getMonth(), dateEdit.getDay());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit_menuitem).setShortcut('1', 'e').setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_ITEM_SAVE, 0, R.string.save_menuitem).setShortcut('2', 's').setIcon(android.R.drawable.ic_menu_save);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only one of edit and save is visible at a time, matching the current mode.
		menu.findItem(MENU_ITEM_EDIT).setVisible(_state == STATE_READ);
		menu.findItem(MENU_ITEM_SAVE).setVisible(_state == STATE_EDIT);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
			_state = STATE_EDIT;
			updateViewMode(true);
			break;
		case MENU_ITEM_SAVE:
			// The save menu item only switches back to read mode; nothing reaches the caller until
			// the right button or Back.
			_state = STATE_READ;
			updateViewMode(false);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void setEnabled(boolean enabled) {
		for (EditText textEdit : _textEdits) {
			setEnabled(textEdit, enabled);
		}
		for (EditDateView dateEdit : _dateEdits) {
			dateEdit.setEnabled(enabled);
		}
		_frontImageEdit.setEnabled(enabled);
		_backImageEdit.setEnabled(enabled);
	}

	/**
	 * Toggles click and focus rather than View.setEnabled, so read mode still shows the text
	 * normally.
	 */
	private void setEnabled(View v, boolean enabled) {
		v.setClickable(enabled);
		v.setFocusable(enabled);
		v.setFocusableInTouchMode(enabled);
	}

	private void updateViewMode(boolean edit) {
		setEnabled(edit);

		if (edit) {
			_rightButton.setImageResource(R.drawable.ok);
			_editingModeMessage.setText(R.string.switch_to_reading_message);
		} else {
			_rightButton.setImageResource(R.drawable.edit);
			_editingModeMessage.setText(R.string.switch_to_editing_message);
		}
	}

	protected static void displayDate(EditDateView dateEdit, int year, int month, int day) {
		dateEdit.setYear(year);
		dateEdit.setMonth(month);
		dateEdit.setDay(day);
		dateEdit.updateDate();
	}

	/**
	 * Shows the two image URLs in their image views.
	 */
	protected void displayImages() {
		_frontImageEdit.setImageUri(toUri(_firstImageUrl));
		_backImageEdit.setImageUri(toUri(_secondImageUrl));
	}

	/**
	 * An empty or missing URL gives null, which the image view shows as "no image".
	 */
	static Uri toUri(String url) {
		return (url == null || url.length() == 0) ? null : Uri.parse(url);
	}
}
