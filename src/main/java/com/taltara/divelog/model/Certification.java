package com.taltara.divelog.model;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds all information about a diver certification.
 * 
 */
public class Certification implements Serializable {
	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;
	/** DEBUG_TAG */
	private static final String TAG = "Certification";
	
	/** Preference key prefix when a single Certification object is saved. */
	public static final String KEY_SAVED_CERTIFICATION = "SavedCertification";
	/** Preference key prefix when a Certifications object is saved. */
	public static final String KEY_SAVED_CERTIFICATIONS = "SavedCertifications";

	/** Char used as field separator in String representation. */
	private static final String SEPARATOR = "|";
	/** Split regular expression. */
	private static final String SEPARATOR_REGEX = "\\|";
	/** Char used to start a Certification object's String representation. */
	public static final String STRING_PREFIX = "C";
	
	/** Certification level. */
	private String level = "";
	/** Date of award, where the year/month/day values are stored as three separate values. */
	private int
		dateYear,
		dateMonth,
		dateDayOfMonth;
	/** The identification number of the certification. */
	private String certificationNumber = "";
	/** The identification number of the diver to whom the certification was awarded. */
	private String diverNumber = "";
	/** The identification number of the instructor who awarded the certification to the diver. */
	private String instructorNumber = "";
	/** Name of instructor organisation that awarded this certification. */
	private String instructorOrganisation = "";
	/** Name of federation governing the instructor organisation. */
	private String federation = "";
	/** URLs of the first and second certification image. */
	private String 
		firstImageUrl = "",
		secondImageUrl = "";
	
	/**
	 * Certification constructor. Initializes the date of award with the current date.
	 */
	public Certification() {
		Calendar c = Calendar.getInstance();
		dateYear = c.get(Calendar.YEAR);
		// The month is stored 0-based as in Calendar.MONTH, for example 0 for January and 11 for
		// December.
		dateMonth = c.get(Calendar.MONTH);
		dateDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Read all settings from preferences.
	 * @param prefs SharedPreferences from where the values of this fragment should be read.
	 * @param index Index of the certification entry in the preferences.
	 */
	public void readFromPreferences(SharedPreferences prefs, int index){
		// Keys depend only on the index, not on any list prefix. Two lists saved to the same
		// preferences would overwrite each other's entries.
		final String prefix = "DIVER_CERTIFICATION_"+index+"_";
		level = prefs.getString(prefix+"LEVEL", "");
		dateYear = prefs.getInt(prefix+"DATE_YEAR", 1990);
		// The default month 6 is July in the 0-based Calendar scheme, so a missing entry reads as
		// 15 July 1990.
		dateMonth = prefs.getInt(prefix+"DATE_MONTH", 6);
		dateDayOfMonth = prefs.getInt(prefix+"DATE_DAY_OF_MONTH", 15);
		certificationNumber = prefs.getString(prefix+"CERTIFICATION_NR", "");
		diverNumber = prefs.getString(prefix+"DIVER_NR", "");
		instructorNumber = prefs.getString(prefix+"INSTRUCTOR_NR", "");
		instructorOrganisation = prefs.getString(prefix+"INSTRUCTOR_ORG", "");
		federation = prefs.getString(prefix+"FEDERATION", "");
		firstImageUrl = prefs.getString(prefix+"IMG1_URL", "");
		secondImageUrl = prefs.getString(prefix+"IMG2_URL", "");
	}
	
	/**
	 * Write all settings to preferences.
	 * @param editor SharedPreferences.Editor to which the values MUST be written.
	 * @param index Index of the certification entry in the preferences.
	 */
	public void writeToPreferences(SharedPreferences.Editor editor, int index){
		final String prefix = "DIVER_CERTIFICATION_"+index+"_";
		editor.putString(prefix+"LEVEL", level);
		editor.putInt(prefix+"DATE_YEAR", dateYear);
		editor.putInt(prefix+"DATE_MONTH", dateMonth);
		editor.putInt(prefix+"DATE_DAY_OF_MONTH", dateDayOfMonth);
		editor.putString(prefix+"CERTIFICATION_NR", certificationNumber);
		editor.putString(prefix+"DIVER_NR", diverNumber);
		editor.putString(prefix+"INSTRUCTOR_NR", instructorNumber);
		editor.putString(prefix+"INSTRUCTOR_ORG", instructorOrganisation);
		editor.putString(prefix+"FEDERATION", federation);
		editor.putString(prefix+"IMG1_URL", firstImageUrl);
		editor.putString(prefix+"IMG2_URL", secondImageUrl);
	}
	
	/**
	 * Assign this object to a String representation.
	 * <p>The assignFromString() method can be used for decoding of the result.</p> 
	 * @return The String representation of this Certification.
	 * @see #assignFromString(String)
	 */
	public String assignToString() {
		StringBuilder sb = new StringBuilder();
		sb.append(STRING_PREFIX).append(SEPARATOR);
		sb.append(level).append(SEPARATOR);
		sb.append(dateYear).append(SEPARATOR);
		sb.append(dateMonth).append(SEPARATOR);
		sb.append(dateDayOfMonth).append(SEPARATOR);
		sb.append(certificationNumber).append(SEPARATOR);
		// A null field is appended as the text "null", and reading it back yields the string
		// "null", not null.
		sb.append(diverNumber).append(SEPARATOR);
		sb.append(instructorNumber).append(SEPARATOR);
		sb.append(instructorOrganisation).append(SEPARATOR);
		sb.append(federation).append(SEPARATOR);
		sb.append(firstImageUrl).append(SEPARATOR);
		sb.append(secondImageUrl);
		return sb.toString();
	}
	
	/**
	 * Assign this object from a String representation. This call will override any previous values.
	 * @param s The String representation. This should be in the format created by the assignToString() method, 
	 * although trailing fields may be missing.
	 * @see #assignToString()
	 */
	public void assignFromString(String s) {
		// Exit method if nothing is passed
		if (s==null||!s.startsWith(STRING_PREFIX)) return;
		// Index 0 holds the "C" prefix, so parsing starts at 1. pos is left at the failing part
		// for the error message.
		int pos = 1;
		try {
			// split drops trailing empty strings. An empty last field therefore leaves the
			// previous value of that field unchanged, and a value containing "|" shifts all later
			// fields.
			String[] p = s.split(SEPARATOR_REGEX);
			if (p.length>pos) this.level = p[pos++];
			if (p.length>pos) this.dateYear = Integer.valueOf(p[pos++]);
			if (p.length>pos) this.dateMonth = Integer.valueOf(p[pos++]);
			if (p.length>pos) this.dateDayOfMonth = Integer.valueOf(p[pos++]);
			if (p.length>pos) this.certificationNumber = p[pos++];
			if (p.length>pos) this.diverNumber = p[pos++];
			if (p.length>pos) this.instructorNumber = p[pos++];
			if (p.length>pos) this.instructorOrganisation = p[pos++];
			if (p.length>pos) this.federation = p[pos++];
			if (p.length>pos) this.firstImageUrl = p[pos++];
			if (p.length>pos) this.secondImageUrl = p[pos++];
		} catch (Exception e) {
			Log.e(TAG, String.format("Error decoding Certification from String '%s', problem at part nr: %d", s, pos));
			e.printStackTrace();
			// A bad number, such as a non-numeric year, is rethrown unchecked. Fields before the
			// failing part have already been overwritten.
			throw new RuntimeException(String.format("Could not parse string '%s', problem at part nr: %d", s, pos));
		} 	
	}

	/**
	 * Create a formatted String representation of this Certification's date value.  
	 * @param formatter Formatter through which the date value should be formatted.
	 * @return The formatted String representation.
	 */
	@SuppressWarnings("deprecation")
	public String getDateString(SimpleDateFormat formatter) {
		// Date takes years since 1900 and a 0-based month, for example 2015 and 5 give 2015-06-xx.
		// An out-of-range day rolls over into the next month.
		Date d = new Date(dateYear-1900, dateMonth, dateDayOfMonth);
		return formatter.format(d);
	}
	
	/**
	 * Get the level of this certification, like "Open Water" or "Divemaster"
	 * @return The certification level
	 */
	public String getLevel() {
		return level;
	}
	
	/**
	 * Set the level of this certification.
	 * @param level
	 */
	public void setLevel(String level) {
		this.level = level;
	}
	
	/**
	 * Get the year of the date of award of this certification.
	 * @return
	 */
	public int getDateYear() {
		return dateYear;
	}
	
	/**
	 * Set the year of the date of award of this certification. The gregorian year.
	 * @param dateYear
	 */
	public void setDateYear(int dateYear) {
		this.dateYear = dateYear;
	}

	/**
	 * Get the month of the date of award of this certification.
	 * @return
	 */
	public int getDateMonth() {
		return dateMonth;
	}
	
	/**
	 * Set the month of the date of award of this certification.
	 * @param dateMonth
	 * @see Calendar#MONTH
	 */
	public void setDateMonth(int dateMonth) {
		this.dateMonth = dateMonth;
	}

	/**
	 * Get the day number of month, where 1 means the first day of the month.
	 * @return
	 */
	public int getDateDayOfMonth() {
		return dateDayOfMonth;
	}

	/**
	 * Set the day number of month, where 1 means the first day of the month.
	 * @param dateDayOfMonth
	 */
	public void setDateDayOfMonth(int dateDayOfMonth) {
		this.dateDayOfMonth = dateDayOfMonth;
	}
	
	/**
	 * Get the number of the certification.
	 * @return the certificationNumber
	 */
	public String getCertificationNumber() {
		return certificationNumber;
	}

	/**
	 * Set the number of the certification.
	 * @param certificationNumber the certificationNumber to set
	 */
	public void setCertificationNumber(String certificationNumber) {
		this.certificationNumber = certificationNumber;
	}

	/**
	 * Get the number under which the diver is registered at the instructor organisation that certified him.
	 * @return
	 */
	public String getDiverNumber() {
		return diverNumber;
	}

	/**
	 * Set the number under which the diver is registered at the instructor organisation that certified him.
	 * @param diverNumber
	 */
	public void setDiverNumber(String diverNumber) {
		this.diverNumber = diverNumber;
	}

	/**
	 * Get the number of the instructor that awarded this certification to the diver.
	 * @return
	 */
	public String getInstructorNumber() {
		return instructorNumber;
	}

	/**
	 * Set the number of the instructor that awarded this certification to the diver.
	 * @param instructorNumber
	 */
	public void setInstructorNumber(String instructorNumber) {
		this.instructorNumber = instructorNumber;
	}

	/**
	 * Get the name of the instructor organisation that awarded this certification.
	 * @return
	 */
	public String getInstructorOrganisation() {
		return instructorOrganisation;
	}

	/**
	 * Set the name of the instructor organisation that awarded this certification.
	 * @param instructorOrganisation
	 */
	public void setInstructorOrganisation(String instructorOrganisation) {
		this.instructorOrganisation = instructorOrganisation;
	}

	/**
	 * Get the name of the federation governing the instructor organisation that certified this diver.
	 * @return
	 */
	public String getFederation() {
		return federation;
	}

	/**
	 * Set the name of the federation governing the instructor organisation that certified this diver.
	 * @param federation
	 */
	public void setFederation(String federation) {
		this.federation = federation;
	}

	/**
	 * Get the URL of the first image.
	 * @return
	 */
	public String getFirstImageUrl() {
		return firstImageUrl;
	}

	/**
	 * Set the URL of the first image.
	 * @param firstImageUrl
	 */
	public void setFirstImageUrl(String firstImageUrl) {
		this.firstImageUrl = firstImageUrl;
	}

	/**
	 * Get the URL of the second image.
	 * @return
	 */
	public String getSecondImageUrl() {
		return secondImageUrl;
	}
	
	/**
	 * Set the URL of the second image.
	 * @param secondImageUrl
	 */
	public void setSecondImageUrl(String secondImageUrl) {
		this.secondImageUrl = secondImageUrl;
	}
	
}
