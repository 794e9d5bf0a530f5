package com.taltara.android.core.contacts;

/**
 * The name and first phone number of a contact picked from the contacts provider.
 */
public class ContactInfo {
	private final String displayName;
	private final String phoneNumber;

	public ContactInfo(String displayName, String phoneNumber) {
		this.displayName = displayName;
		this.phoneNumber = phoneNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
