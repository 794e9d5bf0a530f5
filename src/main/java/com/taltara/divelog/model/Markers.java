/*
 * Keeps the list of markers the user can pick from. The constructor fills it with defaults named
 * by a string-array resource, each id being the position in that array. readFromPreferences
 * replaces them with stored markers when the DIVE_MARKERS file holds a count. Both paths sort with
 * ByName, read-only markers first and the rest by name ignoring case. writeToPreferences saves the
 * count and one entry per list position, using the context given to the constructor.
 */
package com.taltara.divelog.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltara.divelog.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Markers extends ArrayList<Marker> {

	private static final long serialVersionUID = 1L;

	public static final String DIVE_MARKERS_PREFERENCE = "DIVE_MARKERS";
	public static final String KEY_SAVED_MARKERS = "SavedMarkers";

	/**
	 * Used by init and writeToPreferences; when null, init leaves the list as it is.
	 */
	private Context context = null;

	public Markers(Context context) {
		this.context = context;
		this.init();
	}

	/**
	 * With no stored count, the default markers built by the constructor are kept. Otherwise they
	 * are replaced by stored markers read at indexes 0 to count-1, each with its stored id.
	 */
	public static Markers readFromPreferences(Context context) {
		Markers markers = new Markers(context);
		SharedPreferences prefs = context.getSharedPreferences(
				DIVE_MARKERS_PREFERENCE, Context.MODE_PRIVATE);
		// -1 marks a file never written; a stored count of 0 yields an empty list instead of the
		// defaults.
		int numMarkers = prefs.getInt("DIVE_MARKERS_COUNT", -1);
		if (numMarkers != -1) {
			markers.clear();
			for (int i = 0; i < numMarkers; i++) {
				// Index i is only the fallback id for an entry with no stored ID.
				Marker marker = new Marker(i);
				marker.readFromPreferences(prefs, i);
				markers.add(marker);
			}
		}
		Collections.sort(markers, new ByName(true));
		return markers;
	}

	/**
	 * Stores the count and each marker under its index in this list.
	 */
	public boolean writeToPreferences() {
		SharedPreferences prefs = context.getSharedPreferences(
				DIVE_MARKERS_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("DIVE_MARKERS_COUNT", this.size());
		for (int i = 0; i < this.size(); i++) {
			Marker m = this.get(i);
			m.writeToPreferences(edit, i);
		}
		return edit.commit();
	}

	/**
	 * Clears the list, then adds only the Marker elements of the given list and skips anything
	 * else; an argument that is not an ArrayList leaves the list empty.
	 */
	public void initWith(Object obj) {
		this.clear();
		if (obj instanceof ArrayList) {
			ArrayList<?> list = (ArrayList<?>) obj;
			for (Object item : list) {
				if (item instanceof Marker) {
					this.add((Marker) item);
				}
			}
		} else if (obj instanceof Markers) {
			this.addAll((Markers) obj);
		}
	}

	/**
	 * Linear search returning the first marker with the id, or null when none matches.
	 */
	public Marker findById(int id) {
		for (Marker m : this) {
			if (id == m.getId()) {
				return m;
			}
		}
		return null;
	}

	public void init() {
		if (context != null) {
			this.clear();

			// Create default markers.
			String[] names = context.getResources().getStringArray(
					R.array.dive_marker_options);
			for (int i = 0; i < names.length; i++) {
				// Ids are assigned before sorting, so each default keeps its array position as id
				// while display order changes.
				this.add(createDefaultMarker(i, names[i]));
			}

			// Sort markers by name.
			Collections.sort(this, new ByName(true));
		}
	}

	private Marker createDefaultMarker(int id, String name) {
		Marker m = new Marker(id);
		m.setName(name);
		// Ids 0 to 7 get their own pin and color. Id 8 is read-only and keeps the constructor's
		// pin and color. Higher ids get the dark blue pin and the constructor's color.
		switch (id) {
		case 0:
			m.setDrawableId(R.drawable.ic_pin_darkblue_diver);
			m.setColor(0xFF1A5D94);
			break;
		case 1:
			m.setDrawableId(R.drawable.ic_pin_lightblue_diver);
			m.setColor(0xFF3D8FC2);
			break;
		case 2:
			m.setDrawableId(R.drawable.ic_pin_red_diver);
			m.setColor(0xFFAB3121);
			break;
		case 3:
			m.setDrawableId(R.drawable.ic_pin_orange_diver);
			m.setColor(0xFFD45922);
			break;
		case 4:
			m.setDrawableId(R.drawable.ic_pin_lightbrown_diver);
			m.setColor(0xFFA37149);
			break;
		case 5:
			m.setDrawableId(R.drawable.ic_pin_darkbrown_diver);
			m.setColor(0xFF522817);
			break;
		case 6:
			m.setDrawableId(R.drawable.ic_pin_brightred_boat);
			m.setColor(0xFFC00706);
			break;
		case 7:
			m.setDrawableId(R.drawable.ic_pin_darkpurple_snorkel);
			m.setColor(0xFF630563);
			break;
		case 8:
			m.setReadOnly(true);
			break;
		default:
			m.setDrawableId(R.drawable.ic_pin_darkblue_diver);
			break;
		}
		return m;
	}

	/**
	 * Sort by ID.
	 * 
	 */
	public static class ById implements Comparator<Marker> {
		@Override
		public int compare(Marker lhs, Marker rhs) {
			// A null marker compares equal to anything.
			if (lhs == null || rhs == null
					|| lhs.getId() == rhs.getId()) {
				return 0;
			} else {
				return lhs.getId() < rhs.getId() ? -1 : 1;
			}
		}
	}

	/**
	 * Sort by Name.
	 */
	public static class ByName implements Comparator<Marker> {
		private boolean readOnlyFirst = false;

		/**
		 * Constructor.
		 * 
		 * @param readOnlyFirst
		 *            Use this to define whether read-only markers should be
		 *            sorted first.
		 */
		public ByName(boolean readOnlyFirst) {
			this.readOnlyFirst = readOnlyFirst;
		}

		@Override
		public int compare(Marker lhs, Marker rhs) {
			if (lhs == null || rhs == null || lhs.getName() == null
					|| rhs.getName() == null) {
				return 0;
			} else {
				// With readOnlyFirst set, a read-only Zeta sorts before an editable Alpha, while
				// two editable markers fall back to case-insensitive name order. Null markers or
				// names compare equal to anything.
				if (this.readOnlyFirst && lhs.isReadOnly() != rhs.isReadOnly()) {
					return lhs.isReadOnly() ? -1 : 1;
				} else {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			}
		}
	}
}
