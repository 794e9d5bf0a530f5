package com.taltara.divelog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.model.Marker;

import java.util.List;

/**
 * Custom ArrayAdapter to display markers in list and combo boxes.
 */
public class MarkerArrayAdapter
extends ArrayAdapter<Marker>
{
	/**
	 * The ID of the XML resource to be used for a list item.
	 */
	private int resource;

	/**
	 * The ID of the text view element to be populated with the marker name
	 * value.
	 */
	private int textViewResourceId;


	/**
	 * The layout id is kept because getView inflates it directly instead of using the superclass
	 * view.
	 */
	public MarkerArrayAdapter(Context context, int resource, int textViewResourceId, List<Marker> objects) {
		super(context, resource, textViewResourceId, objects);
		this.resource = resource;
		this.textViewResourceId = textViewResourceId;
	}


	@Override
	public long getItemId(int position) {
		// Returns the marker id, so list selections give marker ids and not positions.
		return getItem(position).getId();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Uses the normal row view and only adds padding for the drop-down. The layout must
		// contain rootLayout or this throws.
		View v = getView(position, convertView, parent);
		View root = v.findViewById(R.id.rootLayout);
		root.setPadding(5, 15, 5, 15);
		return v;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		if (convertView != null) {
			v = convertView;
		} else {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// A recycled convertView is assumed to come from the same layout resource.
			v = inflater.inflate(resource, null);
		}

		if (v != null) {
			populateView(position, v);
		}

		return v;
	}


	private void populateView(int position, View view) {
		TextView colorTextView = (TextView) view.findViewById(R.id.colorText);
		if (colorTextView != null) {
			colorTextView.setBackgroundColor(getItem(position).getColor());
		}

		TextView labelTextView = (TextView) view.findViewById(textViewResourceId);
		if (labelTextView != null) {
			labelTextView.setText(getItem(position).getName());
		}
	}

}
