/*
 * Shows one membership passed in the "MEMBERSHIP_DATA" extra and lets the user switch between
 * reading and editing it, as CardEditor describes. Its two dates are the start and the expiration
 * of the membership.
 */
package com.taltara.divelog.activity;

import android.widget.EditText;

import com.taltara.divelog.R;
import com.taltara.divelog.model.Membership;
import com.taltara.divelog.view.EditDateView;

public class MembershipEditor extends CardEditor<Membership> {
	private static final String TAG = "MembershipEditor";
	private static final boolean D = false;

	/**
	 * The edited membership comes back in the RESULT_OK intent under this same key.
	 */
	public static final String INTENT_EXTRA_KEY_MEMBERSHIP_DATA = "MEMBERSHIP_DATA";

	private EditText _organisationEdit;
	private EditText _cardNumberEdit;
	private EditText _memberIdEdit;
	private EditText _levelEdit;
	private EditDateView _startDateEdit;
	private EditDateView _expirationDateEdit;

	public MembershipEditor() {
		// Each id must name a view of the type CardEditor casts it to in lt_membership_editor.
		super(R.layout.lt_membership_editor, R.id.membershipEditorRootLayout,
				R.id.membershipEditorCancelButton, R.id.membershipEditorSaveButton,
				R.id.membershipFrontImageEdit, R.id.membershipBackImageEdit,
				INTENT_EXTRA_KEY_MEMBERSHIP_DATA, Membership.KEY_SAVED_MEMBERSHIP);
	}

	@Override
	protected void findCardViews() {
		// findTextEdit registers each field so the mode switch makes it editable or read-only with
		// the rest.
		_organisationEdit = findTextEdit(R.id.membershipOrganisationEditText);
		_cardNumberEdit = findTextEdit(R.id.membershipCardNumberEditText);
		_memberIdEdit = findTextEdit(R.id.membershipMemberIdEditText);
		_levelEdit = findTextEdit(R.id.membershipLevelEditText);

		// Registration order gives the start date dialog id 0 and the expiration date id 1; each
		// view's click listener keeps its own id.
		_startDateEdit = findDateEdit(R.id.membershipStartDateEdit);
		_expirationDateEdit = findDateEdit(R.id.membershipExpirationDateEdit);
	}

	@Override
	protected Membership newCard() {
		// Used when neither saved state nor the MEMBERSHIP_DATA extra supplies a membership.
		return new Membership();
	}

	@Override
	protected void display(Membership membership) {
		_organisationEdit.setText(membership.getOrganisation());
		_cardNumberEdit.setText(membership.getCardNumber());
		_memberIdEdit.setText(membership.getMemberId());
		_levelEdit.setText(membership.getLevel());

		// Each date is stored in its view separately, and nothing here compares the start with the
		// expiration.
		displayDate(_startDateEdit, membership.getStartDateYear(), membership.getStartDateMonth(),
				membership.getStartDateDayOfMonth());
		displayDate(_expirationDateEdit, membership.getExpirationDateYear(),
				membership.getExpirationDateMonth(), membership.getExpirationDateDayOfMonth());

		// Must precede displayImages, which turns these fields into the two image Uris.
		_firstImageUrl = membership.getFirstImageUrl();
		_secondImageUrl = membership.getSecondImageUrl();
		displayImages();
	}

	@Override
	protected Membership retrieveFromDisplay() {
		// A new object each call, also used for saved state, so every displayed field has to be
		// read back here.
		Membership membership = new Membership();
		// Empty text gives an empty string, not null.
		membership.setOrganisation(_organisationEdit.getText().toString());
		membership.setCardNumber(_cardNumberEdit.getText().toString());
		membership.setMemberId(_memberIdEdit.getText().toString());
		membership.setLevel(_levelEdit.getText().toString());

		membership.setStartDateYear(_startDateEdit.getYear());
		membership.setStartDateMonth(_startDateEdit.getMonth());
		membership.setStartDateDayOfMonth(_startDateEdit.getDay());

		// A month picked in the dialog is zero-based, as DatePickerDialog delivers it: December is
		// 11.
		membership.setExpirationDateYear(_expirationDateEdit.getYear());
		membership.setExpirationDateMonth(_expirationDateEdit.getMonth());
		membership.setExpirationDateDayOfMonth(_expirationDateEdit.getDay());

		// Picks in onActivityResult replace these URLs with the chosen content Uri strings.
		membership.setFirstImageUrl(_firstImageUrl);
		membership.setSecondImageUrl(_secondImageUrl);

		return membership;
	}
}
