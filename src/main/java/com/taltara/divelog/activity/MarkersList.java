/*
 * Lists the dive markers read from the preferences, each with its colour, and lets the user rename
 * and recolour the editable ones in the lt_dlg_marker dialog. A colour choice sets both the
 * marker's colour and its map pin. Read-only markers only show a toast. The options menu restores
 * the default markers after a confirmation. Back stores the markers and returns RESULT_OK. Marker
 * ids are never changed here, because dives store them.
 */
package com.taltara.divelog.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.taltara.divelog.R;
import com.taltara.divelog.adapter.MarkerArrayAdapter;
import com.taltara.divelog.model.Marker;
import com.taltara.divelog.model.Markers;

import java.util.ArrayList;
import java.util.Collections;

public class MarkersList extends ListActivity {

	private static final int MENU_ITEM_RESTORE_DEFAULTS = Menu.FIRST;

	/**
	 * Pins and colours offered in the colour spinner, in the order of the dive_marker_colors
	 * names. The first eight are those of the default markers.
	 */
	private static final int[] PIN_DRAWABLES = {
		R.drawable.ic_pin_darkblue_diver, R.drawable.ic_pin_lightblue_diver,
		R.drawable.ic_pin_red_diver, R.drawable.ic_pin_orange_diver,
		R.drawable.ic_pin_lightbrown_diver, R.drawable.ic_pin_darkbrown_diver,
		R.drawable.ic_pin_brightred_boat, R.drawable.ic_pin_darkpurple_snorkel,
		R.drawable.ic_pin_softblack_diver, R.drawable.ic_pin_softblue_diver,
		R.drawable.ic_pin_softgreen_diver, R.drawable.ic_pin_softgrey_diver,
		R.drawable.ic_pin_softpurple_diver, R.drawable.ic_pin_softrose_diver,
		R.drawable.ic_pin_softyellow_diver };
	private static final int[] PIN_COLORS = {
		0xFF1A5D94, 0xFF3D8FC2, 0xFFAB3121, 0xFFD45922, 0xFFA37149, 0xFF522817, 0xFFC00706,
		0xFF630563, 0xFF404040, 0xFF8FB8E0, 0xFF8FD08F, 0xFFB0B0B0, 0xFFB89AD8, 0xFFF0A8C0,
		0xFFF0E08A };

	private Markers _markers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Unsaved edits survive recreation.
			_markers = new Markers(this);
			_markers.initWith(savedInstanceState.getSerializable(Markers.KEY_SAVED_MARKERS));
		} else {
			_markers = Markers.readFromPreferences(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A plain list: Markers holds its context, which cannot be serialized.
		outState.putSerializable(Markers.KEY_SAVED_MARKERS, new ArrayList<Marker>(_markers));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Preferences.setPreferredTheme(getListView());
		updateList();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Marker marker = _markers.get(position);
		if (marker.isReadOnly()) {
			Toast.makeText(this, R.string.marker_is_readonly, Toast.LENGTH_SHORT).show();
		} else {
			showMarkerDialog(marker);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ITEM_RESTORE_DEFAULTS, 0, R.string.restore_default_markers)
				.setIcon(android.R.drawable.ic_menu_revert);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ITEM_RESTORE_DEFAULTS) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.default_markers)
					.setMessage(R.string.confirm_restore_default_markers_msg)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							_markers.init();
							updateList();
						}
					})
					.setNegativeButton(android.R.string.cancel, null);
			builder.create().show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		_markers.writeToPreferences();
		setResult(RESULT_OK);
		finish();
	}

	private void showMarkerDialog(final Marker marker) {
		View view = LayoutInflater.from(this).inflate(R.layout.lt_dlg_marker, null);
		final EditText nameEdit = (EditText) view.findViewById(R.id.markerNameEditText);
		nameEdit.setText(marker.getName());

		// The colour choices are shown as markers, named after their colour.
		String[] names = getResources().getStringArray(R.array.dive_marker_colors);
		final ArrayList<Marker> colors = new ArrayList<Marker>();
		int selection = 0;
		for (int i = 0; i < PIN_COLORS.length; i++) {
			Marker color = new Marker(i);
			color.setName(names[i]);
			color.setColor(PIN_COLORS[i]);
			color.setDrawableId(PIN_DRAWABLES[i]);
			colors.add(color);
			if (PIN_DRAWABLES[i] == marker.getDrawableId()) {
				selection = i;
			}
		}
		final Spinner colorSpinner = (Spinner) view.findViewById(R.id.markerColorSpinner);
		colorSpinner.setAdapter(new MarkerArrayAdapter(this, R.layout.li_markers_list,
				R.id.itemText, colors));
		colorSpinner.setSelection(selection);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.activity_label_markers_list)
				.setView(view)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Marker color = colors.get(colorSpinner.getSelectedItemPosition());
						marker.setName(nameEdit.getText().toString());
						marker.setColor(color.getColor());
						marker.setDrawableId(color.getDrawableId());
						updateList();
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}

	private void updateList() {
		Collections.sort(_markers, new Markers.ByName(true));
		setListAdapter(new MarkerArrayAdapter(this, R.layout.li_markers_list, R.id.itemText,
				_markers));
	}
}
