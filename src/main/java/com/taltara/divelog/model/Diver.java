/*
 * Holds one diver's personal, medical and in-case-of-emergency details, plus lists of
 * certifications and memberships. It moves this data between memory, the DIVER_INFO
 * SharedPreferences file and a line-based text form. The read and write methods pass the same
 * preferences or editor to the certification and membership lists, so every value goes into one
 * commit. assignToString yields a pipe-separated diver line followed by one line per certification
 * and membership. assignFromString sends each line back by its first letter, and the diver line's
 * field order must match between the two string methods.
 */
package com.taltara.divelog.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Diver model class.
 * 
 */
public class Diver implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TAG = "Diver";

	private static final String SEPARATOR = "|";
	/**
	 * split() takes a regular expression, where a bare | would match the empty string between
	 * every character, so the pipe is escaped for splitting while SEPARATOR is used for joining.
	 */
	private static final String SEPARATOR_REGEX = "\\|";
	/**
	 * First character of the diver's own line; assignFromString routes lines starting with C and M
	 * elsewhere, so this letter must differ from those.
	 */
	public static final String STRING_PREFIX = "D";

	public static final String DIVER_INFO_PREFERENCE = "DIVER_INFO";
	public static final String KEY_SAVED_DIVER = "SavedDiver";
	public static final String KEY_PREFIX_DIVER_CERTIFICATIONS = "DIVER_CERTIFICATIONS";
	public static final String KEY_PREFIX_DIVER_MEMBERSHIPS = "DIVER_MEMBERSHIPS";

	private String name = "";
	private int dateOfBirthYear;
	private int dateOfBirthMonth; // 0-11
	private int dateOfBirthDayOfMonth; // 1-31

	private String allergicTo;
	private String medicineInUse;

	private String iceHyperbaricChamber;
	private String iceContact;
	private String iceDoctor;
	private String iceAmbulance;
	private String iceCoastGuard;

	private Certifications certifications = new Certifications();

	private Memberships memberships = new Memberships();

	public Diver() {
	}

	public void readFromPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				DIVER_INFO_PREFERENCE, Context.MODE_PRIVATE);

		// Defaults apply when a key was never written: an empty name, and a birth date of 1970,
		// month index 6 (July, since months count from 0), day 15.
		this.name = prefs.getString("DIVER_NAME", "");
		this.dateOfBirthYear = prefs.getInt("DIVER_DATE_OF_BIRTH_YEAR", 1970);
		this.dateOfBirthMonth = prefs.getInt("DIVER_DATE_OF_BIRTH_MONTH", 6);
		this.dateOfBirthDayOfMonth = prefs.getInt(
				"DIVER_DATE_OF_BIRTH_DAY_OF_MONTH", 15);

		this.allergicTo = prefs.getString("DIVER_ALLERGIC_TO", "");
		this.medicineInUse = prefs.getString("DIVER_MEDICINE_IN_USE", "");
		this.iceContact = prefs.getString("DIVER_ICE_CONTACT", "");
		this.iceHyperbaricChamber = prefs.getString(
				"DIVER_ICE_HYPERBARIC_CHAMBER", "");
		this.iceDoctor = prefs.getString("DIVER_ICE_DOCTOR", "");
		this.iceAmbulance = prefs.getString("DIVER_ICE_AMBULANCE", "");
		this.iceCoastGuard = prefs.getString("DIVER_ICE_COAST_GUARD", "");

		this.certifications = Certifications.readFromPreferences(
				Diver.KEY_PREFIX_DIVER_CERTIFICATIONS, prefs);
		this.memberships = Memberships.readFromPreferences(
				Diver.KEY_PREFIX_DIVER_MEMBERSHIPS, prefs);
	}

	public void writeToPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				DIVER_INFO_PREFERENCE, Context.MODE_PRIVATE);
		// The certification and membership lists write through this same editor, so the single
		// commit at the end stores everything together.
		SharedPreferences.Editor edit = prefs.edit();

		edit.putString("DIVER_NAME", this.name);
		edit.putInt("DIVER_DATE_OF_BIRTH_YEAR", this.dateOfBirthYear);
		edit.putInt("DIVER_DATE_OF_BIRTH_MONTH", this.dateOfBirthMonth);
		edit.putInt("DIVER_DATE_OF_BIRTH_DAY_OF_MONTH",
				this.dateOfBirthDayOfMonth);

		edit.putString("DIVER_ALLERGIC_TO", this.allergicTo);
		edit.putString("DIVER_MEDICINE_IN_USE", this.medicineInUse);
		edit.putString("DIVER_ICE_CONTACT", this.iceContact);
		edit.putString("DIVER_ICE_HYPERBARIC_CHAMBER", this.iceHyperbaricChamber);
		edit.putString("DIVER_ICE_DOCTOR", this.iceDoctor);
		edit.putString("DIVER_ICE_AMBULANCE", this.iceAmbulance);
		edit.putString("DIVER_ICE_COAST_GUARD", this.iceCoastGuard);

		this.certifications.writeToPreferences(
				Diver.KEY_PREFIX_DIVER_CERTIFICATIONS, edit);
		this.memberships.writeToPreferences(
				Diver.KEY_PREFIX_DIVER_MEMBERSHIPS, edit);

		edit.commit();
	}

	/**
	 * Example: name Ann, year 1980, month index 2, day 5, all other fields empty gives
	 * D|Ann|1980|2|5||||||||. A null string field is appended as the text null. The list holds
	 * this line first, then certification lines, then membership lines.
	 */
	public ArrayList<String> assignToString() {
		ArrayList<String> result = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		sb.append(STRING_PREFIX).append(SEPARATOR);
		sb.append(this.name).append(SEPARATOR);
		sb.append(this.dateOfBirthYear).append(SEPARATOR);
		sb.append(this.dateOfBirthMonth).append(SEPARATOR);
		sb.append(this.dateOfBirthDayOfMonth).append(SEPARATOR);

		sb.append(this.allergicTo).append(SEPARATOR);
		sb.append(this.medicineInUse).append(SEPARATOR);

		// ICE contact comes before the chamber here, not in declaration order; assignFromString
		// reads them in this same order.
		sb.append(this.iceContact).append(SEPARATOR);
		sb.append(this.iceHyperbaricChamber).append(SEPARATOR);
		sb.append(this.iceDoctor).append(SEPARATOR);
		sb.append(this.iceAmbulance).append(SEPARATOR);
		sb.append(this.iceCoastGuard).append(SEPARATOR);

		result.add(sb.toString());

		for (Certification c : this.certifications) {
			result.add(c.assignToString());
		}
		for (Membership m : this.memberships) {
			result.add(m.assignToString());
		}

		return result;
	}

	/**
	 * The lists are emptied first so repeated calls do not pile up entries, but scalar fields are
	 * not reset: a field absent from the diver line keeps its previous value. Each line starting
	 * with D overwrites in turn; lines starting with any letter other than D, C or M are ignored.
	 */
	public void assignFromString(ArrayList<String> lines) {
		this.certifications.clear();
		this.memberships.clear();

		for (String line : lines) {
			if (line.startsWith(STRING_PREFIX)) {
				// String.split drops trailing empty strings, so D|Ann|1980|2|5|||||||| gives five
				// parts and the seven text fields after the day keep their old values instead of
				// becoming empty.
				String[] parts = line.split(SEPARATOR_REGEX);
				// c indexes parts past the prefix at 0; each guard stops reading once the line
				// runs out of parts.
				int c = 1;
				try {
					if (parts.length > c)
						this.name = parts[c++];

					if (parts.length > c)
						this.dateOfBirthYear = Integer.valueOf(parts[c++]);

					if (parts.length > c)
						this.dateOfBirthMonth = Integer.valueOf(parts[c++]);

					if (parts.length > c)
						this.dateOfBirthDayOfMonth = Integer.valueOf(parts[c++]);

					if (parts.length > c)
						this.allergicTo = parts[c++];

					if (parts.length > c)
						this.medicineInUse = parts[c++];

					if (parts.length > c)
						this.iceContact = parts[c++];
					if (parts.length > c)
						this.iceHyperbaricChamber = parts[c++];
					if (parts.length > c)
						this.iceDoctor = parts[c++];
					if (parts.length > c)
						this.iceAmbulance = parts[c++];
					if (parts.length > c)
						this.iceCoastGuard = parts[c++];
				} catch (Exception ex) {
					// parts[c++] advances c before Integer.valueOf runs, so the reported number is
					// one past the bad part: a non-numeric year at parts[2] is logged as part 3.
					Log.e(TAG, String.format(
							"Error decoding Diver from String '%s', problem at part nr: %d", line, c));
					ex.printStackTrace();
					// Fields set before the failure stay changed when this unchecked exception
					// propagates.
					throw new RuntimeException(String.format("Could not parse string '%s', problem at part nr: %d", line, c));
				}
			} else if (line.startsWith("C")) {
				Certification c = new Certification();
				c.assignFromString(line);
				this.certifications.add(c);
			} else if (line.startsWith("M")) {
				Membership m = new Membership();
				m.assignFromString(line);
				this.memberships.add(m);
			}
		}
	}

	/**
	 * Date(int, int, int) takes the year minus 1900 and a 0-based month, matching the stored
	 * month, so 1970, 6, 15 becomes 70, 6, 15, a date in July. Formatting uses SimpleDateFormat
	 * with the default locale and time zone.
	 */
	public String getDateString(String format) {
		Date d = new Date(this.dateOfBirthYear - 1900, this.dateOfBirthMonth,
				this.dateOfBirthDayOfMonth);
		SimpleDateFormat f = new SimpleDateFormat(format);
		return f.format(d);
	}

	/*
	 * Getter and setters
	 */

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDateOfBirthYear() {
		return dateOfBirthYear;
	}

	public void setDateOfBirthYear(int dateOfBirthYear) {
		this.dateOfBirthYear = dateOfBirthYear;
	}

	public int getDateOfBirthMonth() {
		return dateOfBirthMonth;
	}

	public void setDateOfBirthMonth(int dateOfBirthMonth) {
		this.dateOfBirthMonth = dateOfBirthMonth;
	}

	public int getDateOfBirthDayOfMonth() {
		return dateOfBirthDayOfMonth;
	}

	public void setDateOfBirthDayOfMonth(int dateOfBirthDayOfMonth) {
		this.dateOfBirthDayOfMonth = dateOfBirthDayOfMonth;
	}

	public String getAllergicTo() {
		return allergicTo;
	}

	public void setAllergicTo(String allergicTo) {
		this.allergicTo = allergicTo;
	}

	public String getMedicineInUse() {
		return medicineInUse;
	}

	public void setMedicineInUse(String medicineInUse) {
		this.medicineInUse = medicineInUse;
	}

	public String getIceHyperbaricChamber() {
		return iceHyperbaricChamber;
	}

	public void setIceHyperbaricChamber(String iceHyperbaricChamber) {
		this.iceHyperbaricChamber = iceHyperbaricChamber;
	}

	public String getIceContact() {
		return iceContact;
	}

	public void setIceContact(String iceContact) {
		this.iceContact = iceContact;
	}

	public String getIceDoctor() {
		return iceDoctor;
	}

	public void setIceDoctor(String iceDoctor) {
		this.iceDoctor = iceDoctor;
	}

	public String getIceAmbulance() {
		return iceAmbulance;
	}

	public void setIceAmbulance(String iceAmbulance) {
		this.iceAmbulance = iceAmbulance;
	}

	public String getIceCoastGuard() {
		return iceCoastGuard;
	}

	public void setIceCoastGuard(String iceCoastGuard) {
		this.iceCoastGuard = iceCoastGuard;
	}

	public Certifications getCertifications() {
		return certifications;
	}

	public void setCertifications(Certifications certifications) {
		this.certifications = certifications;
	}

	public void setMemberships(Memberships memberships) {
		this.memberships = memberships;
	}

	public Memberships getMemberships() {
		return memberships;
	}

}
