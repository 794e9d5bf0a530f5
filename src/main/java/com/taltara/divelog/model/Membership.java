package com.taltara.divelog.model;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/* 
 * This class describes AN ASSIGNMENT of a diver to an organization (e.g. 'ICHD Member ID nr 88901' or 'PADI member card 123'). 
 * A single diver can have MULTIPLE assignments, which are kept in a list of assignment objects and 
 * persisted in the app settings. 
 */
public class Membership implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Membership";
	private static final String SEPARATOR = "|";
	private static final String SEPARATOR_REGEX = "\\|";
	
	public static final String STRING_PREFIX = "M";
	public static final String KEY_SAVED_MEMBERSHIPS = "SavedMemberships";
	public static final String KEY_SAVED_MEMBERSHIP = "SavedMembership";

	private String organisation = ""; // The organization which issued the assignment (e.g. ICHD, PADI, DAN, etc)
	private String memberId = ""; // The user's placement at this organization (can be a member number, member card number, etc)
	private String level = ""; // The user's level at this organization. Can be a "badge", "Life Member", or something similar.

	private String cardNumber = "";
	private int startDateYear, startDateMonth, startDateDayOfMonth;
	private int expirationDateYear, expirationDateMonth, expirationDateDayOfMonth;
	private String firstImageUrl = ""; // Path/url to first image representing the assignment. E.g. a 'technician card'
	private String secondImageUrl = ""; // Path/url to second image representing the assignment. E.g. a 'diving card'
	
	// Constructor, which sets default start and expiration dates 
	public Membership() {
		// Calendar.MONTH is zero-based (0 = January), and every month field in this class keeps
		// that convention.
		Calendar c = Calendar.getInstance();
		startDateYear = c.get(Calendar.YEAR);
		startDateMonth = c.get(Calendar.MONTH);
		startDateDayOfMonth = c.get(Calendar.DATE);
		
		// Expiry defaults to the same month and day one year ahead. A start of 29 February gives
		// an expiry date that Date later rolls to 1 March.
		expirationDateYear = c.get(Calendar.YEAR) + 1;
		expirationDateMonth = c.get(Calendar.MONTH);
		expirationDateDayOfMonth = c.get(Calendar.DATE);
	}
	
    public void readFromPreferences(SharedPreferences prefs, int nr) {
    	// Keys look like "DIVER_MEMBERSHIP_<nr>_ORG". They must match writeToPreferences exactly
    	// or saved values are lost.
    	String prfx = "DIVER_MEMBERSHIP_" + nr + "_";
    	organisation = prefs.getString(prfx + "ORG", "");
    	memberId = prefs.getString(prfx + "MID", "");
    	level = prefs.getString(prfx + "LVL", "");
    	cardNumber = prefs.getString(prfx + "CARDNR", "");
    	
    	// When a key is absent, the dates default to 15 July 1990 (month 6, zero-based) rather
    	// than to today as in the constructor.
    	startDateYear = prefs.getInt(prfx + "SYEAR", 1990);
    	startDateMonth = prefs.getInt(prfx + "SMONTH", 6);
    	startDateDayOfMonth = prefs.getInt(prfx + "SDAY", 15);

    	expirationDateYear = prefs.getInt(prfx + "EYEAR", 1990);
    	expirationDateMonth = prefs.getInt(prfx + "EMONTH", 6);
    	expirationDateDayOfMonth = prefs.getInt(prfx + "EDAY", 15);
    	
    	firstImageUrl = prefs.getString(prfx + "IMG1_URL", "");
    	secondImageUrl = prefs.getString(prfx + "IMG2_URL", "");
	}

    /**
     * Only stages values in the editor. The caller must commit or apply it for them to persist.
     */
    public void writeToPreferences(SharedPreferences.Editor edit, int nr) {
    	String prfx = "DIVER_MEMBERSHIP_" + nr + "_";
    	edit.putString(prfx + "ORG", organisation);
    	edit.putString(prfx + "MID", memberId);
    	edit.putString(prfx + "LVL", level);
    	edit.putString(prfx + "CARDNR", cardNumber);
    	
    	edit.putInt(prfx + "SYEAR", startDateYear);
    	edit.putInt(prfx + "SMONTH", startDateMonth);
    	edit.putInt(prfx + "SDAY", startDateDayOfMonth);

    	edit.putInt(prfx + "EYEAR", expirationDateYear);
    	edit.putInt(prfx + "EMONTH", expirationDateMonth);
    	edit.putInt(prfx + "EDAY", expirationDateDayOfMonth);
    	
    	edit.putString(prfx + "IMG1_URL", firstImageUrl);
    	edit.putString(prfx + "IMG2_URL", secondImageUrl);    }

	
	// Returns a string representation of this Membership object (separated by SEPARATOR)
	public String assignToString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(STRING_PREFIX).append(SEPARATOR); 
		sb.append(organisation).append(SEPARATOR);
		sb.append(memberId).append(SEPARATOR);
    	sb.append(level).append(SEPARATOR);
    	sb.append(cardNumber).append(SEPARATOR);
		sb.append(startDateYear).append(SEPARATOR);
		sb.append(startDateMonth).append(SEPARATOR);
		sb.append(startDateDayOfMonth).append(SEPARATOR);
    	sb.append(expirationDateYear).append(SEPARATOR);
    	sb.append(expirationDateMonth).append(SEPARATOR);
    	sb.append(expirationDateDayOfMonth).append(SEPARATOR);    	
    	sb.append(firstImageUrl).append(SEPARATOR);
		sb.append(secondImageUrl);
		
		return sb.toString();
	}

	// Initializes an Membership object from a String created by assignToString()
	public void assignFromString(String s) {
		// Null or a string without the "M" prefix is ignored and leaves every field as it was.
		if(s == null || !s.startsWith(STRING_PREFIX)) return;
		// split() drops trailing empty strings, so empty trailing fields (e.g. a blank second
		// image) yield fewer parts, and those fields keep their previous values.
		String[] p = s.split(SEPARATOR_REGEX);
		
		// Part 0 is the prefix. pos always points at the part being read, so the error message
		// names the part that failed.
		int pos = 1; 
		
		try {
			if(p.length > pos) organisation = p[pos++];
			if(p.length > pos) memberId = p[pos++];
			if(p.length > pos) level = p[pos++];
			if(p.length > pos) cardNumber = p[pos++];
			// Integer.valueOf throws on non-numeric text. Fields read before that part keep their
			// new values.
			if(p.length > pos) startDateYear = Integer.valueOf(p[pos++]);
			if(p.length > pos) startDateMonth = Integer.valueOf(p[pos++]);
			if(p.length > pos) startDateDayOfMonth = Integer.valueOf(p[pos++]);
			if(p.length > pos) expirationDateYear  = Integer.valueOf(p[pos++]);			
			if(p.length > pos) expirationDateMonth = Integer.valueOf(p[pos++]);
			if(p.length > pos) expirationDateDayOfMonth = Integer.valueOf(p[pos++]);
			if(p.length > pos) firstImageUrl  = p[pos++];			
			if(p.length > pos) secondImageUrl = p[pos++];
		} catch(Exception e) {
			Log.e(TAG, String.format("Error decoding Membership from String '%s', problem at part nr: %d", s, pos));
			e.printStackTrace();
			// Rethrown unchecked so callers need not declare it. The string and failing part
			// number are kept in the message.
			throw new RuntimeException(String.format("Could not parse string '%s', problem at part nr: %d", s, pos)); 
		}
	}
	
	// Formats the startdate time as an easily readable string
	public String getStartDateString(SimpleDateFormat stringFormat) {
		// Date takes years since 1900 and a zero-based month, e.g. 2024, 0, 5 gives 5 January
		// 2024. Out-of-range days roll over into the next month.
		Date dt = new Date(startDateYear-1900, startDateMonth, startDateDayOfMonth);
    	return stringFormat.format(dt);
    }

    // Formats the enddate as an easily readable string
	public String getExpirationDateString(SimpleDateFormat stringFormat) {
		Date dt = new Date(expirationDateYear-1900, expirationDateMonth, expirationDateDayOfMonth);
    	return stringFormat.format(dt);
    }

	/* Simple getters and setters: */
	public String getOrganisation() {
		return organisation;
	}
	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public int getStartDateYear() {
		return startDateYear;
	}

	public void setStartDateYear(int startDateYear) {
		this.startDateYear = startDateYear;
	}

	public int getStartDateMonth() {
		return startDateMonth;
	}

	public void setStartDateMonth(int startDateMonth) {
		this.startDateMonth = startDateMonth;
	}

	public int getStartDateDayOfMonth() {
		return startDateDayOfMonth;
	}

	public void setStartDateDayOfMonth(int startDateDayOfMonth) {
		this.startDateDayOfMonth = startDateDayOfMonth;
	}

	public int getExpirationDateYear() {
		return expirationDateYear;
	}

	public void setExpirationDateYear(int expirationDateYear) {
		this.expirationDateYear = expirationDateYear;
	}

	public int getExpirationDateMonth() {
		return expirationDateMonth;
	}

	public void setExpirationDateMonth(int expirationDateMonth) {
		this.expirationDateMonth = expirationDateMonth;
	}

	public int getExpirationDateDayOfMonth() {
		return expirationDateDayOfMonth;
	}

	public void setExpirationDateDayOfMonth(int expirationDateDayOfMonth) {
		this.expirationDateDayOfMonth = expirationDateDayOfMonth;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getFirstImageUrl() {
		return firstImageUrl;
	}

	public void setFirstImageUrl(String firstImageUrl) {
		this.firstImageUrl = firstImageUrl;
	}

	public String getSecondImageUrl() {
		return secondImageUrl;
	}

	public void setSecondImageUrl(String secondImageUrl) {
		this.secondImageUrl = secondImageUrl;
	}
}
