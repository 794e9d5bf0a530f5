package com.taltara.android.core.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

/**
 * Picks a contact from the contacts provider and reads its name and first phone number.
 */
public class ContactAccessor {
	private static ContactAccessor sInstance;

	public static synchronized ContactAccessor instance() {
		if (sInstance == null) {
			sInstance = new ContactAccessor();
		}
		return sInstance;
	}

	/**
	 * @return An intent that lets the user pick one contact.
	 */
	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
	}

	/**
	 * Reads the display name and first phone number of a picked contact.
	 * @param contentResolver The resolver to query with.
	 * @param contactUri The contact's URI as returned by the picker.
	 * @return The contact, or null if the URI names none.
	 */
	public ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri) {
		if (contactUri == null) return null;
		String id, name, phone = null;
		Cursor cursor = contentResolver.query(contactUri,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null, null);
		if (cursor == null) return null;
		try {
			if (!cursor.moveToFirst()) return null;
			id = cursor.getString(0);
			name = cursor.getString(1);
		} finally {
			cursor.close();
		}
		cursor = contentResolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				Phone.CONTACT_ID + "=?", new String[] { id }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) phone = cursor.getString(0);
			} finally {
				cursor.close();
			}
		}
		return new ContactInfo(name, phone);
	}
}
