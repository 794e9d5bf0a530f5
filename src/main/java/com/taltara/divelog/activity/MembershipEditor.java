/*
 * Shows one membership passed in the "MEMBERSHIP_DATA" extra and lets the user switch between
 * reading and editing it. The intent action picks the starting mode, ACTION_VIEW for read and
 * ACTION_EDIT for edit, and saved state overrides it. The right button first switches read to
 * edit, and in edit mode returns the edited membership with RESULT_OK; the left button returns
 * RESULT_CANCELED. The start and expiration dates are picked with DatePickerDialogs, and each card
 * image through its own select button with ACTION_GET_CONTENT; the picked Uri is kept as the image
 * URL.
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
import com.taltara.divelog.model.Membership;
import com.taltara.divelog.view.EditDateView;
import com.taltara.divelog.view.EditImageView;

public class MembershipEditor extends Activity {
	private static final String TAG = "MembershipEditor";
	private static final boolean D = false;

	private static final int STATE_READ = 0;
	private static final int STATE_EDIT = 1;

	private static final int MENU_ITEM_EDIT = Menu.FIRST + 0;
	private static final int MENU_ITEM_SAVE = Menu.FIRST + 1;

	private static final int START_DATE_DIALOG_ID = 0;
	private static final int EXPIRATION_DATE_DIALOG_ID = 1;

	/**
	 * Request codes of the two image pickers; each maps to one EditImageView.
	 */
	private static final int SELECT_FRONT_IMAGE_REQUEST = 0;
	private static final int SELECT_BACK_IMAGE_REQUEST = 1;

	public static final String INTENT_EXTRA_KEY_MEMBERSHIP_DATA = "MEMBERSHIP_DATA";

	private static final String INSTANCE_STATE_KEY_STATE = "STATE";

	private ImageButton _leftButton;
	private ImageButton _rightButton;
	private TextView _editingModeMessage;

	private EditText _organisationEdit;
	private EditText _cardNumberEdit;
	private EditText _memberIdEdit;
	private EditText _levelEdit;
	private EditDateView _startDateEdit;
	private EditDateView _expirationDateEdit;
	private EditImageView _frontImageEdit;
	private EditImageView _backImageEdit;

	/**
	 * If the action is neither VIEW nor EDIT, this keeps its default of 0, which is STATE_READ.
	 */
	private int _state;

	/**
	 * The image URLs, which no view holds as text; a picked image replaces its URL.
	 */
	private String _firstImageUrl;
	private String _secondImageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lt_membership_editor);

		_editingModeMessage = (TextView) findViewById(R.id.editingModeMessage);

		_organisationEdit = (EditText) findViewById(R.id.membershipOrganisationEditText);
		_cardNumberEdit = (EditText) findViewById(R.id.membershipCardNumberEditText);
		_memberIdEdit = (EditText) findViewById(R.id.membershipMemberIdEditText);
		_levelEdit = (EditText) findViewById(R.id.membershipLevelEditText);

		_startDateEdit = (EditDateView) findViewById(R.id.membershipStartDateEdit);
		_startDateEdit.setSelectDateListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(START_DATE_DIALOG_ID);
			}
		});
		_expirationDateEdit = (EditDateView) findViewById(R.id.membershipExpirationDateEdit);
		_expirationDateEdit.setSelectDateListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(EXPIRATION_DATE_DIALOG_ID);
			}
		});

		_frontImageEdit = (EditImageView) findViewById(R.id.membershipFrontImageEdit);
		initSelectImageButton(_frontImageEdit, SELECT_FRONT_IMAGE_REQUEST);
		_backImageEdit = (EditImageView) findViewById(R.id.membershipBackImageEdit);
		initSelectImageButton(_backImageEdit, SELECT_BACK_IMAGE_REQUEST);

		Intent i = getIntent();

		String action = i.getAction();

		if (Intent.ACTION_VIEW.equals(action)) {
			_state = STATE_READ;
		} else if (Intent.ACTION_EDIT.equals(action)) {
			_state = STATE_EDIT;
		}

		Membership membership;
		if (savedInstanceState != null) {
			// A saved mode and membership win over the intent, so unsaved edits survive.
			_state = savedInstanceState.getInt(INSTANCE_STATE_KEY_STATE, _state);
			membership = (Membership) savedInstanceState.getSerializable(Membership.KEY_SAVED_MEMBERSHIP);
		} else {
			membership = (Membership) i.getSerializableExtra(INTENT_EXTRA_KEY_MEMBERSHIP_DATA);
		}
		if (membership == null) {
			membership = new Membership();
		}

		display(membership);

		initFunctionButtons();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(INSTANCE_STATE_KEY_STATE, _state);
		outState.putSerializable(Membership.KEY_SAVED_MEMBERSHIP, retrieveFromDisplay());
	}

	@Override
	protected void onResume() {
		super.onResume();

		Preferences.setPreferredTheme(findViewById(R.id.membershipEditorRootLayout));

		// The mode is applied in onResume, so it also follows a state restored in onCreate.
		updateViewMode(_state == STATE_EDIT);
	}

	private void initFunctionButtons() {
		_leftButton = (ImageButton) findViewById(R.id.membershipEditorCancelButton);
		_leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns no data; the list ignores results that are not RESULT_OK.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		_rightButton = (ImageButton) findViewById(R.id.membershipEditorSaveButton);
		_rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Two-step button: in read mode a click only enters edit mode, and a second click
				// returns the membership.
				if (_state == STATE_READ) {
					_state = STATE_EDIT;
					updateViewMode(true);
				} else {
					Intent returnIntent = new Intent();
					returnIntent.putExtra(INTENT_EXTRA_KEY_MEMBERSHIP_DATA, retrieveFromDisplay());
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			}
		});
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
		Dialog d = null;
		switch (id) {
		case START_DATE_DIALOG_ID:
			d = createDateDialog(_startDateEdit);
			break;
		case EXPIRATION_DATE_DIALOG_ID:
			d = createDateDialog(_expirationDateEdit);
			break;
		}
		return d;
	}

	private Dialog createDateDialog(final EditDateView dateEdit) {
		return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				dateEdit.setYear(year);
				dateEdit.setMonth(monthOfYear);
				dateEdit.setDay(dayOfMonth);
				dateEdit.updateDate();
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
			// the right button.
			_state = STATE_READ;
			updateViewMode(false);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void setEnabled(boolean enabled) {
		setEnabled(_organisationEdit, enabled);
		setEnabled(_cardNumberEdit, enabled);
		setEnabled(_memberIdEdit, enabled);
		setEnabled(_levelEdit, enabled);
		_startDateEdit.setEnabled(enabled);
		_expirationDateEdit.setEnabled(enabled);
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

	private void display(Membership membership) {
		_organisationEdit.setText(membership.getOrganisation());
		_cardNumberEdit.setText(membership.getCardNumber());
		_memberIdEdit.setText(membership.getMemberId());
		_levelEdit.setText(membership.getLevel());

		_startDateEdit.setYear(membership.getStartDateYear());
		_startDateEdit.setMonth(membership.getStartDateMonth());
		_startDateEdit.setDay(membership.getStartDateDayOfMonth());
		_startDateEdit.updateDate();

		_expirationDateEdit.setYear(membership.getExpirationDateYear());
		_expirationDateEdit.setMonth(membership.getExpirationDateMonth());
		_expirationDateEdit.setDay(membership.getExpirationDateDayOfMonth());
		_expirationDateEdit.updateDate();

		_firstImageUrl = membership.getFirstImageUrl();
		_secondImageUrl = membership.getSecondImageUrl();
		_frontImageEdit.setImageUri(CertificationEditor.toUri(_firstImageUrl));
		_backImageEdit.setImageUri(CertificationEditor.toUri(_secondImageUrl));
	}

	/**
	 * Builds a new membership from the views, leaving the one that was passed in unchanged.
	 */
	private Membership retrieveFromDisplay() {
		Membership membership = new Membership();
		membership.setOrganisation(_organisationEdit.getText().toString());
		membership.setCardNumber(_cardNumberEdit.getText().toString());
		membership.setMemberId(_memberIdEdit.getText().toString());
		membership.setLevel(_levelEdit.getText().toString());

		membership.setStartDateYear(_startDateEdit.getYear());
		membership.setStartDateMonth(_startDateEdit.getMonth());
		membership.setStartDateDayOfMonth(_startDateEdit.getDay());

		membership.setExpirationDateYear(_expirationDateEdit.getYear());
		membership.setExpirationDateMonth(_expirationDateEdit.getMonth());
		membership.setExpirationDateDayOfMonth(_expirationDateEdit.getDay());

		membership.setFirstImageUrl(_firstImageUrl);
		membership.setSecondImageUrl(_secondImageUrl);

		return membership;
	}
}
