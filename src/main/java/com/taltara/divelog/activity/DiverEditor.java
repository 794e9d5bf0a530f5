/*
 * Shows and edits a single diver profile, switching between a read mode and an edit mode held in
 * the state field. onCreate loads a Diver through readFromPreferences and copies it into the views
 * with display; every save builds a new Diver from the views with retrieveFromDisplay and calls
 * writeToPreferences. Contact pickers and the certifications and memberships lists run as
 * sub-activities, and onActivityResult updates the matching view and writes at once. The layout
 * must be set before initInputFields looks up views, and display must run before the list buttons
 * can pass their data.
 */
package com.taltara.divelog.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltara.android.core.contacts.ContactAccessor;
import com.taltara.android.core.contacts.ContactInfo;
import com.taltara.divelog.R;
import com.taltara.divelog.model.Certifications;
import com.taltara.divelog.model.Diver;
import com.taltara.divelog.model.Memberships;
import com.taltara.divelog.view.EditDateView;
import com.taltara.divelog.view.EditPersonView;

public class DiverEditor
        extends Activity {
    private static final String TAG = "DiverEditor";
    private static final boolean D = false;
    /**
     * Bundle key under which onSaveInstanceState stores the mode, so onCreate can restore it over
     * the mode the intent asked for.
     */
    private static final String INSTANCE_STATE_KEY_STATE = "STATE";
    /**
     * The only two modes; besides enabling fields, the mode picks the VIEW or EDIT action handed
     * to the certifications and memberships lists.
     */
    private static final int STATE_READ = 0;
    private static final int STATE_EDIT = 1;

    private static final int MENU_ITEM_EDIT = Menu.FIRST;
    private static final int MENU_ITEM_SAVE = Menu.FIRST + 1;
    private static final int REVERT_ID = Menu.FIRST + 2;
    private static final int DISCARD_ID = Menu.FIRST + 3;

    /**
     * Request codes are distinct so onActivityResult can tell callers apart; each of the five pick
     * codes maps to exactly one EditPersonView.
     */
    private static final int PICK_CONTACT_REQUEST_ICE_CONTACT = 0;
    private static final int PICK_CONTACT_REQUEST_ICE_HYPERBARIC_CHAMBER = 1;
    private static final int PICK_CONTACT_REQUEST_ICE_DOCTOR = 2;
    private static final int PICK_CONTACT_REQUEST_ICE_AMBULANCE = 3;
    private static final int PICK_CONTACT_REQUEST_ICE_COAST_GUARD = 4;
    private static final int EDIT_CERTIFICATIONS_REQUEST = 5;
    private static final int EDIT_MEMBERSHIPS_REQUEST = 6;

    /**
     * Dialog id for showDialog and onCreateDialog; it shares the value 1 with a request code, but
     * dialog ids and request codes are matched in separate places and never mixed.
     */
    private static final int DATE_DIALOG_ID = 1;

    // Used to load the name and phone number of the selected contact.
    private final ContactAccessor contactAccessor;

    private int state;
    private TextView editingModeMessage;
    private ImageButton leftButton;
    private ImageButton rightButton;

    /**
     * Snapshot loaded in onCreate; REVERT_ID redisplays it, so revert returns the fields to the
     * values loaded when this activity was created.
     */
    private Diver savedData;

    private EditText diverName;
    /**
     * Held by reference: passed to CertificationsList as an extra, refilled in place by initWith
     * on its result, and copied into each Diver that retrieveFromDisplay builds.
     */
    private Certifications displayedCertifications;
    private Memberships displayedMemberships;

    private EditDateView diverBirthdate;
    private EditText diverAllergicTo;
    private EditText diverMedicineInUse;

    private EditPersonView diverIceContact;
    private EditPersonView diverIceHyperbaricChamber;
    private EditPersonView diverIceDoctor;
    private EditPersonView diverIceAmbulance;
    private EditPersonView diverIceCoastGuard;

    private Button diverCertifications;
    private Button diverMemberships;
    private Button diverEquipment;

    /**
     * Event listener used when the date has been choosen in the Date picker
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener();

    /**
     * Public constructor.
     */
    public DiverEditor() {
        super();
        // Obtained in the constructor so the field can be final and ready before any picker result
        // arrives.
        contactAccessor = ContactAccessor.instance();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String action = intent.getAction();

        // The launching action decides the starting mode; any other action finishes before
        // setContentView, and the return keeps the view lookups below from running.
        if (Intent.ACTION_VIEW.equals(action)) {
            state = STATE_READ;
        } else if (Intent.ACTION_EDIT.equals(action)) {
            state = STATE_EDIT;
        } else {
            Log.e(TAG, "Unkown action, exiting");
            finish();
            return;
        }

        // A saved mode wins over the intent, so an editor recreated while editing comes back
        // editing; the default keeps the intent value if the key is absent.
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt(INSTANCE_STATE_KEY_STATE, state);
        }

        setContentView(R.layout.lt_diver_editor);

        // Must follow setContentView, since every lookup inside it goes through findViewById on
        // that layout.
        initInputFields();

        leftButton = (ImageButton)findViewById(R.id.diverEditorSaveButton);
        // Acts as a toggle: in read mode it only switches to edit; in edit mode it builds a Diver
        // from the views, writes it, and drops back to read mode.
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_READ) {
                    state = STATE_EDIT;
                    updateViewMode(true);
                    return;
                }
                if (state == STATE_EDIT) {
                    final Diver data = retrieveFromDisplay();
                    data.writeToPreferences(getApplicationContext());
                    state = STATE_READ;
                    updateViewMode(false);
                } else {
                    finish();
                }
            }
        });

        rightButton = (ImageButton)findViewById(R.id.diverEditorCancelButton);
        // Finishes without writing here; onPause still writes if the mode is edit and the name is
        // not empty.
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Data is loaded after the listeners are set; field enablement for the mode is applied
        // later, in onResume.
        savedData = new Diver();
        savedData.readFromPreferences(getApplicationContext());

        display(savedData);
    }

    @Override
    public void onBackPressed() {
        // Writes whatever is displayed whatever the mode, then finishes, so back never discards
        // edits.
        final Diver data = retrieveFromDisplay();
        data.writeToPreferences(getApplicationContext());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Preferences.setPreferredTheme(findViewById(R.id.diverEditorRootLayout));

        // Show the correct screen based on the view state.
        updateViewMode(state != STATE_READ);

    }

    /**
     * Stores the current view state so that it can be restored in {@link #onCreate}.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(INSTANCE_STATE_KEY_STATE, state);
    }

    @Override
    protected void onPause() {
        super.onPause();

        final Diver data = retrieveFromDisplay();
        if (data == null) {
            return;
        }

        // Leaving with an empty name cancels the editor
        if (isFinishing() && data.getName().length() == 0) {
            setResult(RESULT_CANCELED);
        } else {
            // we only save the data if we are in the editing mode
            if (state != STATE_READ) {
                data.writeToPreferences(getApplicationContext());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Both items are always added; onPrepareOptionsMenu shows only the one that fits the
        // current mode.
        menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit_menuitem).setShortcut('1', 'e').setIcon(
                android.R.drawable.ic_menu_edit);
        menu.add(0, MENU_ITEM_SAVE, 0, R.string.save_menuitem).setShortcut('2', 's').setIcon(
                android.R.drawable.ic_menu_save);

        // Make sure we get called back to add our own options.
        final Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, // category
                Menu.NONE, // id
                Menu.NONE, // order
                new ComponentName(this, DiverEditor.class), // caller class
                null, // specifics
                intent, // intent to define which items to auto add
                0, // flags
                null); // explicit list for ordering

        return true;
    }

    /**
     * Called prior to showing the options menu. Note that this is called every time the menu is
     * shown, so we should not do any allocations inside.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each showing, so the visible item always follows state even after the left
        // button changed it.
        menu.findItem(MENU_ITEM_EDIT).setVisible(state == STATE_READ);
        menu.findItem(MENU_ITEM_SAVE).setVisible(state == STATE_EDIT);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Invoked when to callbacks to process the selected options menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_ITEM_EDIT:
                // Same transitions as the left button, so menu and button stay interchangeable.
                state = STATE_EDIT;
                updateViewMode(true);
                break;

            case MENU_ITEM_SAVE:
                final Diver data = retrieveFromDisplay();
                data.writeToPreferences(getApplicationContext());
                state = STATE_READ;
                updateViewMode(false);
                break;

            case REVERT_ID:
                // Repaints the fields from the snapshot but leaves the mode unchanged; nothing is
                // written until the next save.
                display(savedData);
                break;

            case DISCARD_ID:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                // do nothing
        }
        // The superclass result is returned even for handled items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the input fields and wires up their listeners.
     */
    private void initInputFields() {
        // Initilize all of the fields on the screen here as they don't rely on the data
        // that will be set a little later
        editingModeMessage = (TextView)findViewById(R.id.editingModeMessage);
        // diverName
        diverName = (EditText)findViewById(R.id.diverNameEditText);
        // diverAllergicTo
        diverAllergicTo = (EditText)findViewById(R.id.diverAllergicToEditText);
        // diverMedicineInUse
        diverMedicineInUse = (EditText)findViewById(R.id.diverMedicineInUseEditText);
        // diverBirthdate
        diverBirthdate = (EditDateView)findViewById(R.id.diverBirthdateEdit);
        diverBirthdate.setSelectDateListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // showDialog creates the dialog through onCreateDialog only the first time and
                // reuses it later, so the picker starts from the birthdate shown when it was first
                // opened.
                showDialog(DATE_DIALOG_ID);
            }
        });
        // ICE contact
        diverIceContact = (EditPersonView)findViewById(R.id.diverIceContactEdit);
        diverIceContact.setSelectPersonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each person view launches the same pick intent with its own request code; that
                // code is the only thing telling onActivityResult which view to fill.
                startActivityForResult(contactAccessor.getPickContactIntent(),
                        PICK_CONTACT_REQUEST_ICE_CONTACT);
            }
        });
        // ICE hyperbaric chamber
        diverIceHyperbaricChamber = (EditPersonView)findViewById(R.id.diverIceHyperbaricChamberEdit);
        diverIceHyperbaricChamber.setSelectPersonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(contactAccessor.getPickContactIntent(),
                        PICK_CONTACT_REQUEST_ICE_HYPERBARIC_CHAMBER);
            }
        });
        // ICE doctor
        diverIceDoctor = (EditPersonView)findViewById(R.id.diverIceDoctorEdit);
        diverIceDoctor.setSelectPersonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(contactAccessor.getPickContactIntent(),
                        PICK_CONTACT_REQUEST_ICE_DOCTOR);
            }
        });
        // ICE ambulance
        diverIceAmbulance = (EditPersonView)findViewById(R.id.diverIceAmbulanceEdit);
        diverIceAmbulance.setSelectPersonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(contactAccessor.getPickContactIntent(),
                        PICK_CONTACT_REQUEST_ICE_AMBULANCE);
            }
        });
        // ICE Coast Guard
        diverIceCoastGuard = (EditPersonView)findViewById(R.id.diverIceCoastGuardEdit);
        diverIceCoastGuard.setSelectPersonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(contactAccessor.getPickContactIntent(),
                        PICK_CONTACT_REQUEST_ICE_COAST_GUARD);
            }
        });
        // certifications
        diverCertifications = (Button)findViewById(R.id.diverEditorCertificationsButton);
        diverCertifications.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getApplicationContext(), CertificationsList.class);
                // The list opens read-only or editable to match this screen's mode; the extra key
                // must match the one read back in onActivityResult.
                intent.setAction(state == STATE_READ ? Intent.ACTION_VIEW
                        : Intent.ACTION_EDIT);
                intent.putExtra("CERTIFICATIONS_DATA", displayedCertifications);
                startActivityForResult(intent, EDIT_CERTIFICATIONS_REQUEST);
            }
        });
        // memberships
        diverMemberships = (Button)findViewById(R.id.diverEditorMembershipsButton);
        diverMemberships.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as certifications, with its own extra key and request code.
                final Intent intent = new Intent(getApplicationContext(), MembershipsList.class);
                intent.setAction(state == STATE_READ ? Intent.ACTION_VIEW
                        : Intent.ACTION_EDIT);
                intent.putExtra("MEMBERSHIPS_DATA", displayedMemberships);
                startActivityForResult(intent, EDIT_MEMBERSHIPS_REQUEST);
            }
        });
        // equipment
        diverEquipment = (Button)findViewById(R.id.diverEditorEquipmentButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == EDIT_CERTIFICATIONS_REQUEST) {
            // Only an OK result copies the returned data into the held object and writes the whole
            // diver at once, whatever the mode; on any other result nothing changes.
            if (resultCode == Activity.RESULT_OK) {
                displayedCertifications.initWith(data
                        .getSerializableExtra("CERTIFICATIONS_DATA"));

                final Diver diver = retrieveFromDisplay();
                diver.writeToPreferences(getApplicationContext());
            }

            // The return keeps list results out of the contact handling below.
            return;
        }

        if (requestCode == EDIT_MEMBERSHIPS_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                displayedMemberships.initWith(data.getSerializableExtra("MEMBERSHIPS_DATA"));

                final Diver diver = retrieveFromDisplay();
                diver.writeToPreferences(getApplicationContext());
            }

            return;
        }

        // Stays null unless a pick request came back OK, so a cancelled pick leaves every view
        // untouched.
        EditPersonView personView = null;

        // ICE contact
        if (requestCode == PICK_CONTACT_REQUEST_ICE_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                personView = diverIceContact;
            }
        }
        // ICE hyperbaric chamber
        if (requestCode == PICK_CONTACT_REQUEST_ICE_HYPERBARIC_CHAMBER) {
            if (resultCode == RESULT_OK) {
                personView = diverIceHyperbaricChamber;
            }
        }
        // ICE doctor
        if (requestCode == PICK_CONTACT_REQUEST_ICE_DOCTOR) {
            if (resultCode == RESULT_OK) {
                personView = diverIceDoctor;
            }
        }
        // ICE ambulance
        if (requestCode == PICK_CONTACT_REQUEST_ICE_AMBULANCE) {
            if (resultCode == RESULT_OK) {
                personView = diverIceAmbulance;
            }
        }
        // ICE Coast Guard
        if (requestCode == PICK_CONTACT_REQUEST_ICE_COAST_GUARD) {
            if (resultCode == RESULT_OK) {
                personView = diverIceCoastGuard;
            }
        }

        // data is checked because it can be null when the picker returns.
        if (personView != null && data != null) {
            final Uri contactUri = data.getData();
            // Reads the display name and phone through the content resolver; if no contact is
            // found, nothing is shown or saved.
            final ContactInfo contact = contactAccessor.loadContact(
                    getContentResolver(), contactUri);
            if (contact != null) {
                final String name = contact.getDisplayName();
                final String phone = contact.getPhoneNumber();
                // Joins the two parts in the order the view asks for: name "Clinic" and phone
                // "112" give "Clinic - 112", or "112 - Clinic" when the phone goes first; an empty
                // or missing phone leaves just "Clinic".
                if (phone != null && phone.length() != 0) {
                    if (personView.getDisplayPhoneNumberFirst()) {
                        personView.setName(phone + " - " + name);
                    } else {
                        personView.setName(name + " - " + phone);
                    }
                } else {
                    personView.setName(name);
                }

                // Written at once, even in read mode, so the picked contact survives without a
                // separate save.
                final Diver diver = retrieveFromDisplay();
                diver.writeToPreferences(getApplicationContext());
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // An unknown id yields null.
        Dialog d = null;
        switch (id) {
            case DATE_DIALOG_ID:
                // The month goes to the picker exactly as stored, and onDateSet stores the
                // picker's month unchanged, so the stored month keeps the picker's zero-based
                // numbering.
                d = new DatePickerDialog(this, dateSetListener,
                    diverBirthdate.getYear(),
                    diverBirthdate.getMonth(),
                    diverBirthdate.getDay());
                break;
        }
        return d;
    }

    private void setEnabled(boolean flag) {
        // Text and date fields are made clickable and focusable rather than enabled, so in read
        // mode they still show their text normally; the ICE views use their own setEnabled.
        setEnabled(diverName, flag, flag);
        setEnabled(diverBirthdate, flag, flag);
        setEnabled(diverAllergicTo, flag, flag);
        setEnabled(diverMedicineInUse, flag, flag);

        diverIceContact.setEnabled(flag);
        diverIceHyperbaricChamber.setEnabled(flag);
        diverIceDoctor.setEnabled(flag);
        diverIceAmbulance.setEnabled(flag);
        diverIceCoastGuard.setEnabled(flag);
    }

    private void setEnabled(View v, boolean clickable, boolean focusable) {
        v.setClickable(clickable);
        v.setFocusable(focusable);
        // Clearing focusability in touch mode as well keeps a tap from putting a read-only field
        // into text entry.
        v.setFocusableInTouchMode(focusable);
    }

    /**
     * Update the view mode based on the current state
     */
    private void updateViewMode(boolean edit) {
        setEnabled(edit);

        if (edit) {
            // The icon shows what the next press does: ok while editing (save), edit while
            // reading.
            leftButton.setImageResource(R.drawable.ok);
            editingModeMessage.setText(R.string.switch_to_reading_message);
        } else {
            leftButton.setImageResource(R.drawable.edit);
            editingModeMessage.setText(R.string.switch_to_editing_message);
        }

    }

    /**
     * Fills out the fields on the screen with the data of the given diver
     */
    private void display(Diver diver) {
        // A null diver empties the screen and gets fresh empty lists rather than null ones.
        if (diver == null) {
            clearDisplay();
        } else {
            diverName.setText(diver.getName());

            // updateDate must follow the three setters so the view shows the new date.
            diverBirthdate.setYear(diver.getDateOfBirthYear());
            diverBirthdate.setMonth(diver.getDateOfBirthMonth());
            diverBirthdate.setDay(diver.getDateOfBirthDayOfMonth());
            diverBirthdate.updateDate();

            diverAllergicTo.setText(diver.getAllergicTo());
            diverMedicineInUse.setText(diver.getMedicineInUse());

            diverIceContact.setName(diver.getIceContact());
            diverIceHyperbaricChamber.setName(diver.getIceHyperbaricChamber());
            diverIceDoctor.setName(diver.getIceDoctor());
            diverIceAmbulance.setName(diver.getIceAmbulance());
            diverIceCoastGuard.setName(diver.getIceCoastGuard());

            // Kept by reference so the list buttons pass, and onActivityResult refills, the same
            // objects that retrieveFromDisplay puts back into a Diver.
            displayedCertifications = diver.getCertifications();
            displayedMemberships = diver.getMemberships();
        }
    }

    /**
     * Retrieve the data from the fields on the screen and field it into the object
     */
    private Diver retrieveFromDisplay() {
        // Always returns a new, non-null Diver built only from the views and the two held lists;
        // it does not start from savedData.
        final Diver diver = new Diver();

        diver.setName(diverName.getText().toString());

        diver.setDateOfBirthYear(diverBirthdate.getYear());
        diver.setDateOfBirthMonth(diverBirthdate.getMonth());
        diver.setDateOfBirthDayOfMonth(diverBirthdate.getDay());

        diver.setAllergicTo(diverAllergicTo.getText().toString());
        diver.setMedicineInUse(diverMedicineInUse.getText().toString());

        diver.setIceContact(diverIceContact.getName());
        diver.setIceHyperbaricChamber(diverIceHyperbaricChamber.getName());
        diver.setIceDoctor(diverIceDoctor.getName());
        diver.setIceAmbulance(diverIceAmbulance.getName());
        diver.setIceCoastGuard(diverIceCoastGuard.getName());

        diver.setCertifications(displayedCertifications);
        diver.setMemberships(displayedMemberships);

        return diver;
    }

    /**
     * Empty all of the fields on the screen
     */
    private void clearDisplay() {
        diverName.setText("");
        diverAllergicTo.setText("");
        diverMedicineInUse.setText("");

        diverIceContact.setName("");
        diverIceHyperbaricChamber.setName("");
        diverIceDoctor.setName("");
        diverIceAmbulance.setName("");
        diverIceCoastGuard.setName("");

        // New empty objects keep the list buttons and retrieveFromDisplay from handing out null.
        displayedCertifications = new Certifications();
        displayedMemberships = new Memberships();
    }

    /**
     * Called when the date has been selected by the user
     */
    private class DateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
            // Only updates the view; the date is written with the next save, back press, pause in
            // edit mode or sub-activity result.
            diverBirthdate.setYear(year);
            diverBirthdate.setMonth(monthOfYear);
            diverBirthdate.setDay(dayOfMonth);
            diverBirthdate.updateDate();
        }
    }

}
