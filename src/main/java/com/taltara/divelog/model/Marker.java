/*
 * Describes one dive-site marker (id, display name, drawable resource, color, URL and read-only
 * flag) and saves or loads it in SharedPreferences under keys built from the marker's position in
 * its list.
 */
package com.taltara.divelog.model;

import android.content.SharedPreferences;

import com.taltara.divelog.R;

import java.io.Serializable;

public class Marker implements Serializable {

	private static final long serialVersionUID = 1L;

	public final static String KEY_SAVED_MARKER = "SavedMarker";

	/**
	 * Joined with the list index and an underscore, so index 3 gives keys such as
	 * DIVE_MARKER_3_NAME.
	 */
	private final static String PREFIX_PREF_ITEM = "DIVE_MARKER_";

	private int id;
	private String name;
	private int drawableId;
	private int color;
	private String url;
	private boolean readOnly;

	/**
	 * A new marker starts with an empty name, the dark blue diver pin, no URL, and editable.
	 */
	public Marker(int id) {
		this.id = id;
		this.name = "";
		this.drawableId = R.drawable.ic_pin_darkblue_diver;
		this.color = 0x1A5D94;
		this.url = null;
		this.readOnly = false;
	}

	/**
	 * Reads the entry stored under the given index, with the id it was written with.
	 */
	public void readFromPreferences(SharedPreferences prefs, int index) {
		String prefix = PREFIX_PREF_ITEM + index + "_";
		// A missing ID key falls back to the id passed to the constructor.
		this.id = prefs.getInt(prefix + "ID", this.id);
		this.name = prefs.getString(prefix + "NAME", "");
		this.drawableId = prefs.getInt(prefix + "RES_ID", R.drawable.ic_pin_darkblue_diver);
		
		this.color = prefs.getInt(prefix + "COLOR",
				0x1A5D94);
		// A missing URL reads back as an empty string, not the null the constructor sets.
		this.url = prefs.getString(prefix + "URL", "");
		this.readOnly = prefs.getBoolean(prefix + "RO", false);
	}

	public void writeToPreferences(SharedPreferences.Editor editor, int index) {
		// Keys are built from the index in the list, so ids need not run from 0 to count-1.
		String prefix = PREFIX_PREF_ITEM + index + "_";
		// The id is stored with the other fields so that reading by index restores it.
		editor.putInt(prefix + "ID", this.id);
		editor.putString(prefix + "NAME", this.name);
		editor.putInt(prefix + "RES_ID", this.drawableId);
		editor.putInt(prefix + "COLOR", this.color);
		editor.putString(prefix + "URL", this.url);
		editor.putBoolean(prefix + "RO", this.readOnly);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public void setDrawableId(int drawableId) {
		this.drawableId = drawableId;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

}
