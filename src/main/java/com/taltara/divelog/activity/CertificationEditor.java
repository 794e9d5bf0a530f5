/*
 * Shows one certification passed in the "CERTIFICATION_DATA" extra and lets the user switch
 * between reading and editing it, as CardEditor describes. Its one date is the certification
 * date.
 */
package com.taltara.divelog.activity;

import android.widget.EditText;

import com.taltara.divelog.R;
import com.taltara.divelog.model.Certification;
import com.taltara.divelog.view.EditDateView;

/**
 * TAG and D are never read in this class.
 */
public class CertificationEditor extends CardEditor<Certification> {
	private static final String TAG = "CertificationEditor";
	private static final boolean D = false;

	/**
	 * CardEditor uses this key both to read the incoming certification and to put the edited one
	 * in the RESULT_OK intent, so the caller reads the result under the same key.
	 */
	public static final String INTENT_EXTRA_KEY_CERTIFICATION_DATA = "CERTIFICATION_DATA";

	private EditText _levelEdit;
	private EditText _numberEdit;
	private EditText _federationEdit;
	private EditText _diverNumberEdit;
	private EditText _instructorNumberEdit;
	private EditText _organisationEdit;
	private EditDateView _dateEdit;

	public CertificationEditor() {
		// CardEditor casts what findViewById returns for each id, so each id must name a view of
		// the expected type in lt_certification_editor.
		super(R.layout.lt_certification_editor, R.id.certificationEditorRootLayout,
				R.id.certificationEditorCancelButton, R.id.certificationEditorSaveButton,
				R.id.certificationFrontImageEdit, R.id.certificationBackImageEdit,
				INTENT_EXTRA_KEY_CERTIFICATION_DATA, Certification.KEY_SAVED_CERTIFICATION);
	}

	@Override
	protected void findCardViews() {
		// Going through findTextEdit registers each field with CardEditor, so the read and edit
		// modes toggle it; a field found with findViewById alone would not follow the mode.
		_levelEdit = findTextEdit(R.id.certificationLevelEditText);
		_numberEdit = findTextEdit(R.id.certificationNumberEditText);
		_federationEdit = findTextEdit(R.id.certificationFederationEditText);
		_diverNumberEdit = findTextEdit(R.id.certificationDiverNumberEditText);
		_instructorNumberEdit = findTextEdit(R.id.certificationInstructorNumberEditText);
		_organisationEdit = findTextEdit(R.id.certificationOrganisationEditText);

		// As the only date view, this gets date dialog id 0.
		_dateEdit = findDateEdit(R.id.certificationDateEdit);
	}

	@Override
	protected Certification newCard() {
		// Shown when neither saved state nor the intent extra holds a certification.
		return new Certification();
	}

	@Override
	protected void display(Certification certification) {
		_levelEdit.setText(certification.getLevel());
		_numberEdit.setText(certification.getCertificationNumber());
		_federationEdit.setText(certification.getFederation());
		_diverNumberEdit.setText(certification.getDiverNumber());
		_instructorNumberEdit.setText(certification.getInstructorNumber());
		_organisationEdit.setText(certification.getInstructorOrganisation());

		// displayDate stores year, month and day in the view, and the date dialog later opens on
		// those values.
		displayDate(_dateEdit, certification.getDateYear(), certification.getDateMonth(),
				certification.getDateDayOfMonth());

		// The URLs go into the base fields, not views, and must be set before displayImages, which
		// reads them.
		_firstImageUrl = certification.getFirstImageUrl();
		_secondImageUrl = certification.getSecondImageUrl();
		displayImages();
	}

	@Override
	protected Certification retrieveFromDisplay() {
		// Also called from onSaveInstanceState, so any field shown but not copied here would be
		// lost when the activity is recreated.
		Certification certification = new Certification();
		// An empty field gives an empty string, never null.
		certification.setLevel(_levelEdit.getText().toString());
		certification.setCertificationNumber(_numberEdit.getText().toString());
		certification.setFederation(_federationEdit.getText().toString());
		certification.setDiverNumber(_diverNumberEdit.getText().toString());
		certification.setInstructorNumber(_instructorNumberEdit.getText().toString());
		certification.setInstructorOrganisation(_organisationEdit.getText().toString());

		// A date chosen in the dialog keeps DatePickerDialog's zero-based month, so March is
		// stored as 2.
		certification.setDateYear(_dateEdit.getYear());
		certification.setDateMonth(_dateEdit.getMonth());
		certification.setDateDayOfMonth(_dateEdit.getDay());

		// Holds the content Uri string of any image picked since display, otherwise the URL passed
		// in.
		certification.setFirstImageUrl(_firstImageUrl);
		certification.setSecondImageUrl(_secondImageUrl);

		return certification;
	}
}
