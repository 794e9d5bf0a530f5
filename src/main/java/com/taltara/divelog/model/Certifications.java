package com.taltara.divelog.model;

import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Holds all certifications of a diver.
 * 
 */
public class Certifications extends ArrayList<Certification> {
	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;
	
	/** Preference key postfix when the count of certifications is stored. */
	private static final String KEY_POSTFIX_COUNT = "_COUNT";
	
	/**
	 * Method used to read all certification entries.
	 * @param keyPrefix Prefix in preferences where the saved settings were saved.
	 * @param prefs Preferences from where to read the certifications.
	 * @return The certifications.
	 */
	public static Certifications readFromPreferences(String keyPrefix, SharedPreferences prefs) {
		final Certifications certifications = new Certifications();
		// With no stored count the list comes back empty.
		final int count = prefs.getInt(keyPrefix+KEY_POSTFIX_COUNT, 0);
		certifications.clear();
		for (int i=0;i<count;i++) {
			Certification certification = new Certification();
			certification.readFromPreferences(prefs, i);
			certifications.add(certification);
		}
		return certifications;
	}
	
	/**
	 * Method used to write all certification entries.
	 * @param keyPrefix Prefix in preferences where the settings must be saved.
	 * @param editor Preferences editor to which the certifications must be saved.
	 */
	public void writeToPreferences(String keyPrefix, SharedPreferences.Editor editor) {
		// The count is written under the prefix, but each entry is keyed only by its index.
		// Entries beyond a smaller new count stay in the preferences, though readFromPreferences
		// ignores them.
		editor.putInt(keyPrefix+KEY_POSTFIX_COUNT, size());
		for (int i=0;i<size();i++) get(i).writeToPreferences(editor, i);
	}

	/**
	 * Initialize object with an ArrayList of Certification objects.
	 * @param src List of Certification objects to initialize with.
	 */
	public void initWith(Object src) {
		clear();
		// A Certifications object is itself an ArrayList, so it always takes this branch. Elements
		// that are not Certification objects are skipped.
		if (src instanceof ArrayList<?>) {
			for (Object srcObject : ((ArrayList<?>) src)) {
				if (srcObject instanceof Certification) add((Certification)srcObject);
			}
		} else if (src instanceof Certifications) {
			this.addAll((Certifications) src);
		} 
	}
}
