package com.taltara.divelog.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.model.Marker;
import com.taltara.divelog.model.Markers;
import com.taltara.divelog.provider.UnitConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Default adapter for displaying items in the dive list.
 */
public class DiveCursorAdapter extends CursorAdapter {

	@SuppressWarnings("unused")
	private static final boolean D = false;
		
	@SuppressWarnings("unused")
	private static final String TAG = "DiveCursorAdapter";
		
	private SimpleDateFormat dateFormatter;
	
	private DateFormat timeFormat;

	private int selectedSortOption;

	private int displayedUnitSystem;

	private boolean showSortHeaders;

	private int divesCountOffset;

	private boolean showDiveNumberTags;

	private boolean showDiveColorTags;

	private boolean reverseNumbering = false;
	
	private String[] ratingOptions;

	private String[] diveTypeOptions;

	private String formatFeet;

	private String formatMeters;

	private String formatMinutes;

	private String maxDepthPrefix;

	private String bottomTimePrefix;

	/**
	 * Markers used to tag dives.
	 */
	private Markers diveMarkers;

	/**
	 * Fast access map to marker id and marker color.
	 */
	private Map<Integer, Integer> markerColorMap;
	
	
	/**
	 * Initializes the context and field values from items of a given cursor.
	 * It also sets the date format in the context specific format and reads
	 * the various prefixes and appended strings for the different numeric
	 * values from the context.
	 * @param context Provides access to application environment, like configuration resources.
	 * @param c The cursor used to load values.
	 * @param selectedSortOption The selected sorting option. 
	 * @param displayedUnitSystem Determines if metric or imperial system is used.
	 * @param showSortHeaders Determines if sort group headers shall be displayed.
	 * @param showDiveTags Determines if dive number and color tags shall be displayed.
	 * @param divesCountOffset Offset added to the positions in the given cursor. Used to compute
	 * 	dive numbers. 
	 */
	public DiveCursorAdapter(
			Context context,
			Cursor c,
			int selectedSortOption,
			int displayedUnitSystem,
			boolean showSortHeaders,
			boolean showDiveTags,
			int divesCountOffset
	) {
		super(context, c);
		dateFormatter = new SimpleDateFormat(context.getText(R.string.format_date).toString());
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		
		this.selectedSortOption = selectedSortOption;
		this.displayedUnitSystem = displayedUnitSystem;					
		this.showSortHeaders = showSortHeaders;
		this.divesCountOffset = divesCountOffset;
		this.showDiveNumberTags = showDiveTags;
		this.showDiveColorTags = showDiveTags;
		// Option 0 numbers the rows in reverse, so the first row gets the highest number.
		this.reverseNumbering = (selectedSortOption == 0);
		this.ratingOptions = context.getResources().getStringArray(R.array.dive_rating_options);
		this.diveTypeOptions = context.getResources().getStringArray(R.array.dive_type_options);
		this.formatFeet = context.getText(R.string.format_feet).toString();
		this.formatMeters = context.getText(R.string.format_meters).toString();
		this.formatMinutes = context.getText(R.string.format_minutes).toString();
		this.maxDepthPrefix = context.getText(R.string.lt_dive_editor_max_depth_hdr).toString();
		this.bottomTimePrefix = context.getText(R.string.lt_dive_editor_bottom_time_hdr).toString();
		
		// If no markers can be read, colour tags stay off even when tags are requested, and
		// markerColorMap stays null.
		diveMarkers = Markers.readFromPreferences(context);
		if(diveMarkers == null) {
			showDiveColorTags = false;
		} else {
			markerColorMap = new TreeMap<Integer, Integer>();
			for(Marker m : diveMarkers) {
				markerColorMap.put(m.getId(), m.getColor());
			}
		}
	}
	
	/**
	 * Color tags follow showDiveTags here, even when no markers exist; markerColorMap is then null
	 * and populateView would fail on it.
	 */
	public void update(
			Cursor c,
			int selectedSortOption,
			int displayedUnitSystem,
			boolean showSortHeaders,
			boolean showDiveTags,
			int divesCountOffset
	) {
		this.selectedSortOption = selectedSortOption;
		this.displayedUnitSystem = displayedUnitSystem;					
		this.showSortHeaders = showSortHeaders;
		this.divesCountOffset = divesCountOffset;
		this.showDiveNumberTags = showDiveTags;
		this.showDiveColorTags = showDiveTags;
		this.reverseNumbering = (selectedSortOption == 0);
		
		// A closed cursor is ignored, and the adapter keeps its current data.
		if(!c.isClosed()) {
			changeCursor(c);
		}
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		populateView(view, cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		// bindView runs too when a view is recycled, so the row content is filled in both paths.
		View v = LayoutInflater.from(context).inflate(R.layout.li_dives_list, null);
		populateView(v, cursor);
		return v;
	}

	/**
	 * Populates the referenced layout for displaying a dive tuple.
	 */
	private void populateView(View view, Cursor cursor) {		
		// While any tag column is shown, a hidden column stays INVISIBLE to keep the rows aligned;
		// with no tags it is GONE.
		int hiddenVisibility = ((showDiveNumberTags || showDiveColorTags) ? View.INVISIBLE : View.GONE);
		TextView tv;
		View resourceView;
		resourceView = view.findViewById(R.id.diveListItemNrLayout);
		resourceView.setVisibility(showDiveNumberTags ? View.VISIBLE : hiddenVisibility);
		if(showDiveNumberTags) {
			tv = (TextView) view.findViewById(R.id.diveListItemNrText);
			if(tv != null) {
				if(reverseNumbering) {
					// Example: offset 0, 10 rows, position 0 gives 10 and position 9 gives 1.
					tv.setText(String.valueOf(divesCountOffset + cursor.getCount() - cursor.getPosition()));				
				} else {
					tv.setText(String.valueOf(divesCountOffset + cursor.getPosition() + 1));
				}
			}
		}
		resourceView = view.findViewById(R.id.diveListItemColorLayout);
		resourceView.setVisibility(showDiveColorTags ? View.VISIBLE : hiddenVisibility);		
		if(showDiveColorTags) {
			tv = (TextView) view.findViewById(R.id.diveListItemColorText);
			if(tv != null) {
				Integer markerId = cursor.getInt(cursor.getColumnIndexOrThrow("marker"));
				if(markerColorMap.containsKey(markerId)) {
					tv.setBackgroundColor(markerColorMap.get(markerId));
				} else {
					// A recycled row must not keep the previous dive's colour.
					tv.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		
		tv = (TextView) view.findViewById(R.id.diveListItemSiteText);
		if(tv != null) {
			tv.setText(cursor.getString(cursor.getColumnIndexOrThrow("dive_site")));
		}
		tv = (TextView) view.findViewById(R.id.diveListItemCountryText);
		if(tv != null) {
			tv.setText(cursor.getString(cursor.getColumnIndexOrThrow("country")));
		}
		tv = (TextView) view.findViewById(R.id.diveListItemDateText);
		if(tv != null) {
			tv.setText(getDateAsString(cursor));
		}
		tv = (TextView) view.findViewById(R.id.diveListItemTimeText);
		if(tv != null) {
			tv.setText(getTimeAsString(cursor));
		}
		tv = (TextView) view.findViewById(R.id.diveListItemSortValueText);
		if(tv != null) {
			String sortStr = getSortValueAsString(cursor);	
			if(isHeaderVisible(cursor, sortStr)) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(String.format("%s", sortStr));
			} else {
				tv.setVisibility(View.GONE);
			}
		}
	}
	
	private String getDateAsString(Cursor cursor) {		
		int year = cursor.getInt(cursor.getColumnIndexOrThrow("year"));
		int month = cursor.getInt(cursor.getColumnIndexOrThrow("month"));
		int day = cursor.getInt(cursor.getColumnIndexOrThrow("day"));				
		// Date takes years since 1900 and a zero-based month, so the stored month is used directly
		// as zero-based.
		Date d = new Date(year - 1900, month, day);
		return dateFormatter.format(d);
	}
	
	private String getTimeAsString(Cursor cursor) {				
		// Only the time of day is shown, so the current date part has no effect.
		Date d = new Date();
		d.setHours(cursor.getInt(cursor.getColumnIndexOrThrow("hour")));
		d.setMinutes(cursor.getInt(cursor.getColumnIndexOrThrow("minutes")));
	    d.setSeconds(0);			
		return timeFormat.format(d);
	}
	
	/**
	 * Determines all dive types for the current cursor position and
	 * returns them in form of a semicolon separated list of
	 * the string equivalent.
	 * @param cursor Cursor pointing to the current record.
	 * @return Returns the assigned dive types as string.
	 */
	private String getDiveTypeAsString(Cursor cursor) {
		int diveType = cursor.getInt(cursor.getColumnIndexOrThrow("dive_type"));
		ArrayList<String> selection = new ArrayList<String>();		
		int mask;
		
		// Determine dive type selection
		mask = 1;
		// Bit i of dive_type selects diveTypeOptions[i]; for example 5 (binary 101) selects
		// options 0 and 2.
		for(int i = 0; i < diveTypeOptions.length; ++i) {
			if( (diveType & mask) > 0) {
				selection.add(diveTypeOptions[i]);
			}
			mask <<= 1;
		}
		
		// Sort selected items by dive type name
		Collections.sort(selection);
		
		StringBuilder sb = new StringBuilder();		
		for(String s : selection) {
			if(sb.length() > 0)
				sb.append("; ");
			sb.append(s);			
		}
		return sb.toString();
	}

	/**
	 * Depending on the selected sorting option, the corresponding value for the dive
	 * in the current cursor position is read and returned as formatted string.
	 * @param cursor Cursor pointing to the current record.
	 * @return Returns the formatted sort value as string.
	 */
	private String getSortValueAsString(Cursor cursor) {
		String sortStr = "";		
		switch(selectedSortOption) {
			case 0:
			case 1:
				sortStr = getDateAsString(cursor);			
			break;
			case 2:
				sortStr = cursor.getString(cursor.getColumnIndexOrThrow("dive_site"));
			break;
			case 3:
				sortStr = cursor.getString(cursor.getColumnIndexOrThrow("country"));
			break;
			case 4: {
				double sortValue = UnitConverter.fromMetrics(displayedUnitSystem,
						0, 
						cursor.getDouble(
								cursor.getColumnIndexOrThrow("max_depth")),
						5
				);
				if(displayedUnitSystem == UnitConverter.IMPERIAL_UNITS) {
					sortStr = maxDepthPrefix  + " " + String.format(formatFeet, sortValue);
				} else {
					sortStr = maxDepthPrefix  + " " + String.format(formatMeters, sortValue);
				}
			}
			break;
			case 5: {
				double sortValue = cursor.getDouble(
						cursor.getColumnIndexOrThrow(
								"bottom_time"
						)
				);
				sortStr = bottomTimePrefix  + " " + String.format(formatMinutes, sortValue);
			}
			break;
			case 6:
				// The stored rating is used directly as an array index and must lie within
				// ratingOptions.
				sortStr = ratingOptions[cursor.getInt(cursor.getColumnIndexOrThrow("dive_rating"))];
			break;
			case 7:
				// A marker id with no marker sorts under an empty name.
				Marker marker = diveMarkers.findById(
					cursor.getInt(cursor.getColumnIndexOrThrow("marker"))
				);
				sortStr = (marker == null) ? "" : marker.getName();
			break;
			case 8:
				sortStr = getDiveTypeAsString(cursor);
			break;
			case 9:
				sortStr = cursor.getString(cursor.getColumnIndexOrThrow("buddy"));
			break;
		}
		return sortStr;
	}
	
	/**
	 * Returns a flag indicating if the sort group header in the list
	 * item must be displayed or not. This flag is always false when
	 * sort headers are switched off.
	 * @param cursor Cursor pointing to the current record.
	 * @param sortValueAsString The current string value of the current
	 * 	sort value.
	 */
	private boolean isHeaderVisible(Cursor cursor, String sortValueAsString) {
		boolean isHeaderVisible = false;
		
		if(showSortHeaders) {
			// The cursor is stepped back to compare with the previous row, then stepped forward
			// again, because the caller still reads the current row.
			if(!cursor.isFirst() && cursor.moveToPrevious()) {
				String prevSortStr = getSortValueAsString(cursor);											
				cursor.moveToNext();						
				if(!sortValueAsString.equals(prevSortStr))
					isHeaderVisible = true;				
			} else {
				// The first row always starts a group, so it always gets a header.
				isHeaderVisible = true;
			}
		}
		return isHeaderVisible;
	}
}
