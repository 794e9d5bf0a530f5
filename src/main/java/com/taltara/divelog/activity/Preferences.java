/*
 * Shows and stores the user's app settings, and offers static helpers that other screens use for
 * the background theme, the pro-mode check and the device ID. onCreate binds the widgets, fills
 * the spinners, then loads stored values into them from the private USER_PREFERENCE store. The OK
 * button and the back key both write every widget back through savePreferences; only Cancel leaves
 * the store untouched. checkDeviceId sets the two static fields that isProModeEnabled,
 * getAlwaysEnableProMode and getTestedDeviceId later read, so those give their defaults until it
 * has run in the process.
 */
package com.taltara.divelog.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltara.divelog.R;
import com.taltara.divelog.view.EditUpDownView;
import com.taltara.divelog.provider.UnitConverter;

public class Preferences extends Activity {
	private static final String TAG = "Preferences";
	/**
	 * Name of the SharedPreferences file; setPreferredTheme opens it by this name, so it must
	 * match what the activity writes.
	 */
	public static final String USER_PREFERENCE = "USER_PREFERENCE";
	public static final String PREF_UNIT_SYSTEM = "PREF_UNIT_SYSTEM";
	/**
	 * Spinner keys hold a selected position rather than a label, so reordering the option arrays
	 * changes what stored values mean.
	 */
	public static final String PREF_DIVES_LIST_SORTING = "PREF_DIVES_LIST_SORTING";
	public static final String PREF_SHOW_SORT_HEADERS = "PREF_SHOW_SORT_HEADERS";
	public static final String PREF_SHOW_DIVELIST_TAGS = "PREF_SHOW_DIVELIST_TAGS";
	public static final String PREF_BACKGROUND_IMAGE_INDEX = "PREF_BACKGROUND_IMAGE_INDEX";
	public static final String PREF_ENABLE_SATELLITE_VIEW = "PREF_ENABLE_SATELLITE_VIEW";
	public static final String PREF_DIVE_SITE_MAP_ZOOM_LEVEL = "PREF_DIVE_SITE_MAP_ZOOM_LEVEL";
	public static final String PREF_TOTAL_DIVES_OFFSET = "PREF_TOTAL_DIVES_OFFSET";
	public static final String PREF_TOTAL_DIVE_TIME_MIN_OFFSET = "PREF_TOTAL_DIVE_TIME_MIN_OFFSET";

	public static final String PREF_PRO_MODE = "PREF_PRO_MODE";

	private SharedPreferences prefs;
	private TextView deviceIdText;
	private Spinner unitsSpinner;
	private Spinner sortingOptionsSpinner;
	private CheckBox showListHeadersCheckBox;
	private CheckBox showListTagsCheckBox;
	private Spinner backgroundImageSpinner;
	private CheckBox enableSatelliteViewCheckBox;
	private EditUpDownView diveSiteZoomLevel;
	private EditUpDownView totalDivesOffsetEdit;
	private EditUpDownView totalDiveTimeOffsetEdit;
	private Button diveMarkersButton;
	/**
	 * Static, so one checkDeviceId call sets it for every caller in the process; it stays false
	 * until that call finds a matching ID.
	 */
	private static boolean alwaysEnableProMode = false;
	/**
	 * The last ID that checkDeviceId read, or null if it found none or has not run yet.
	 */
	private static String testedDeviceId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lt_preferences);
		deviceIdText = (TextView)findViewById(R.id.preferencesDeviceIdText);
		unitsSpinner = (Spinner)findViewById(R.id.preferencesUnitsSpinner);
		sortingOptionsSpinner = (Spinner)findViewById(R.id.preferencesDivesSortingSpinner);
		showListHeadersCheckBox = (CheckBox)findViewById(R.id.preferencesShowListHeadersCheckBox);
		showListTagsCheckBox = (CheckBox)findViewById(R.id.preferencesShowListTagsCheckBox);
		backgroundImageSpinner = (Spinner)findViewById(R.id.backgroundImageSpinner);
		enableSatelliteViewCheckBox = (CheckBox)findViewById(R.id.preferencesDiveMapEnableSatelliteViewCheckBox);
		diveSiteZoomLevel = (EditUpDownView)findViewById(R.id.preferencesDiveMapSiteZoomLevelEdit);
		totalDivesOffsetEdit = (EditUpDownView)findViewById(R.id.preferencesTotalDivesOffsetEdit);
		totalDiveTimeOffsetEdit = (EditUpDownView)findViewById(R.id.preferencesdiveBottomTimeOffsetEdit);
		diveMarkersButton = (Button)findViewById(R.id.preferencesDiveMarkersButton);
		diveMarkersButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MarkersList.class);
				intent.setAction(Intent.ACTION_EDIT);
				startActivity(intent);
			}
		});

		// Must come before updateUIFromPreferences, which selects positions that only exist once
		// the adapters are set.
		populateSpinners();
		
		// Assigned before updateUIFromPreferences and savePreferences, which both read this field.
		prefs = getSharedPreferences(USER_PREFERENCE, MODE_PRIVATE);
		updateUIFromPreferences();

		
		ImageButton okButton = (ImageButton)findViewById(R.id.preferencesOkButton);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				savePreferences();
				setResult(RESULT_OK);
				finish();
			}
		});
		
		ImageButton cancelButton = (ImageButton)findViewById(R.id.preferencesCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// Also sets the static pro-mode flag as a side effect, so later isProModeEnabled calls see
		// its result.
		String id = checkDeviceId(this);
		if(id == null){
			deviceIdText.setText("No Device ID found!");
		}else {
			deviceIdText.setText("Device ID: " + id);
		}
	}
	
	/**
	 * Back behaves like OK: the edits are saved and RESULT_OK returned, not discarded.
	 */
	@Override
	public void onBackPressed() {
		savePreferences();
		setResult(RESULT_OK);
		finish();
	}

	private void populateSpinners(){
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.unit_system_options, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unitsSpinner.setAdapter(adapter);

		adapter = ArrayAdapter.createFromResource(
		        this, R.array.dives_list_sort_options, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortingOptionsSpinner.setAdapter(adapter);
		
		adapter = ArrayAdapter.createFromResource(
		        this, R.array.background_options, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		backgroundImageSpinner.setAdapter(adapter);
}
	
	private void updateUIFromPreferences(){
		// The stored value is a spinner position, so the default constant is used directly as a
		// position.
		int index = prefs.getInt(PREF_UNIT_SYSTEM, UnitConverter.METRIC_UNITS);
		unitsSpinner.setSelection(index);
		index = prefs.getInt(PREF_DIVES_LIST_SORTING, 0);
		sortingOptionsSpinner.setSelection(index);
		boolean flag = prefs.getBoolean(PREF_SHOW_SORT_HEADERS, true);
		showListHeadersCheckBox.setChecked(flag);
		flag = prefs.getBoolean(PREF_SHOW_DIVELIST_TAGS, false);
		showListTagsCheckBox.setChecked(flag);
		index = prefs.getInt(PREF_BACKGROUND_IMAGE_INDEX, 0);
		backgroundImageSpinner.setSelection(index);
		flag = prefs.getBoolean(PREF_ENABLE_SATELLITE_VIEW, false);
		enableSatelliteViewCheckBox.setChecked(flag);
		// With nothing stored, the zoom control starts at 12 and both offsets start at 0.
		int value = prefs.getInt(PREF_DIVE_SITE_MAP_ZOOM_LEVEL, 12);
		diveSiteZoomLevel.setValue(value);
		value = prefs.getInt(PREF_TOTAL_DIVES_OFFSET, 0);
		totalDivesOffsetEdit.setValue(value);
		value = prefs.getInt(PREF_TOTAL_DIVE_TIME_MIN_OFFSET, 0);
		totalDiveTimeOffsetEdit.setValue(value);
		
		View rootLayout = findViewById(R.id.preferencesRootLayout);
		// Reads the index from the store, not from the spinner, so a background picked but not yet
		// saved is not shown here.
		setPreferredTheme(rootLayout);
	}
	
	/**
	 * Returns true at once when checkDeviceId has matched the device ID; otherwise true only if
	 * the package manager can resolve the component below. Any exception, including
	 * NameNotFoundException, gives false.
	 */
	public static boolean isProModeEnabled(Context context){
		boolean result = true;
		
		if(!Preferences.alwaysEnableProMode){
			try{
				ComponentName cn = new ComponentName("com.taltara.divelogkey.activity", "com.taltara.divelogkey.activity.Main");
			    context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
			} catch(Exception e){
				result = false;
			}
		}
		
		return result;
	}
	
    /**
     * Unlike isProModeEnabled, only NameNotFoundException is caught here; other exceptions reach
     * the caller.
     */
    public static boolean isFishIdInstalled(Context context){
        try{
            ComponentName cn = new ComponentName("com.taltara.fishid", "com.taltara.fishid.activity.Home");
            context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
        } catch(PackageManager.NameNotFoundException e){
        	return false;
        }
        
        return true;
    }
	
	public static String checkDeviceId(Context context){
		String result = null;
		// Both statics are reset first, so each call decides the flag afresh and a previous match
		// does not carry over.
		Preferences.alwaysEnableProMode = false; // Always false until the IMEI test below says otherwise
		Preferences.testedDeviceId = null;
		
		try{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			
			// With no telephony service, the secure Android ID is used instead; tm.getDeviceId
			// itself may still return null.
			if(tm != null){
				Preferences.testedDeviceId = tm.getDeviceId();
			}else{
				Preferences.testedDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			}
			
			if(Preferences.testedDeviceId == null){
				Log.e(TAG, "checkDeviceId failed, no usable device ID could be determined!");
			}else{
				// Matching ignores case, and the first hit ends the loop; an empty array leaves
				// the flag false but still returns the ID.
				String[] imeis = context.getResources().getStringArray(R.array.imeis);
				if((imeis != null) && (imeis.length > 0)){
					if(Preferences.testedDeviceId != null){
						for(String imei: imeis){
							if(Preferences.testedDeviceId.equalsIgnoreCase(imei)){
								Preferences.alwaysEnableProMode = true;
								break;
							}
						}
					}
				}
				
				result = Preferences.testedDeviceId;
			}
		}catch(Exception e){
			Log.e(TAG, "checkDeviceId failed", e);
		}

		return result;
	}
	
	public static boolean getAlwaysEnableProMode(){
		return Preferences.alwaysEnableProMode;
	}

	public static String getTestedDeviceId(){
		return Preferences.testedDeviceId;
	}

	
	/**
	 * Static so any screen can apply the same stored background; a null view does nothing.
	 */
	public static void setPreferredTheme(View view){
		if(view != null){
			// Uses the view's own context, so callers need no Preferences instance.
			SharedPreferences prefs = view.getContext().getSharedPreferences(Preferences.USER_PREFERENCE, Context.MODE_PRIVATE);
			int backgroundImageIndex = prefs.getInt(Preferences.PREF_BACKGROUND_IMAGE_INDEX, 0);
			
			Drawable drawable;
			// The index matches a position in the background spinner. For example, a stored 3
			// loads bgrd_deco, and 8 to 12 build two-color gradients in code instead of loading
			// drawables. An index with no case, such as 14, leaves the view's background
			// unchanged.
			switch (backgroundImageIndex) {
				case 0: drawable = view.getResources().getDrawable(R.drawable.bgrd_diver);
					view.setBackgroundDrawable(drawable);
					break;
				case 1: drawable = view.getResources().getDrawable(R.drawable.bgrd_wreck);
					view.setBackgroundDrawable(drawable);
					break;
				case 2: drawable = view.getResources().getDrawable(R.drawable.bgrd_grunge_diver);
					view.setBackgroundDrawable(drawable);
					break;
				case 3: drawable = view.getResources().getDrawable(R.drawable.bgrd_deco);
					view.setBackgroundDrawable(drawable);
					break;
				case 4: drawable = view.getResources().getDrawable(R.drawable.bgrd_minke_whale);
					view.setBackgroundDrawable(drawable);
					break;
				case 5: drawable = view.getResources().getDrawable(R.drawable.bgrd_maori_wrasse);
					view.setBackgroundDrawable(drawable);
					break;
				case 6: drawable = view.getResources().getDrawable(R.drawable.bgrd_nemo_fish);
					view.setBackgroundDrawable(drawable);
					break;
				case 7: drawable = view.getResources().getDrawable(R.drawable.bgrd_lionfish);
					view.setBackgroundDrawable(drawable);
					break;
				case 8: 
					drawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { 0xfff5f5ff, 0xfff3f3ff });

					view.setBackgroundDrawable(drawable);
					break;
				case 9: 
					drawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { 0xfff5f5ff, 0xff000000 });
					view.setBackgroundDrawable(drawable);
					break;
				case 10: 
					drawable = new GradientDrawable(
							GradientDrawable.Orientation.BOTTOM_TOP,
							new int[] { 0xffff71d6, 0xffffcdf1 });
					view.setBackgroundDrawable(drawable);
					break;
				case 11: 
					drawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { 0xff7abaff, 0xff004692 });
					view.setBackgroundDrawable(drawable);
					break;
				case 12: 
					drawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { 0xfff6e89f, 0xfff5a71e });

					view.setBackgroundDrawable(drawable);
					break;
				case 13: drawable = view.getResources().getDrawable(R.drawable.bgrd_winter);
					view.setBackgroundDrawable(drawable);
					break;
		     }
		}
	}

	/**
	 * Every widget is written each time, so unchanged settings are simply rewritten with their
	 * current values.
	 */
	private void savePreferences(){
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt(PREF_UNIT_SYSTEM, unitsSpinner.getSelectedItemPosition());
		editor.putInt(PREF_DIVES_LIST_SORTING, sortingOptionsSpinner.getSelectedItemPosition());
		editor.putBoolean(PREF_SHOW_SORT_HEADERS, showListHeadersCheckBox.isChecked());
		editor.putBoolean(PREF_SHOW_DIVELIST_TAGS, showListTagsCheckBox.isChecked());
		editor.putBoolean(PREF_ENABLE_SATELLITE_VIEW, enableSatelliteViewCheckBox.isChecked());
		editor.putInt(PREF_BACKGROUND_IMAGE_INDEX, backgroundImageSpinner.getSelectedItemPosition());
		editor.putInt(PREF_DIVE_SITE_MAP_ZOOM_LEVEL, diveSiteZoomLevel.getIntValue());
		editor.putInt(PREF_TOTAL_DIVES_OFFSET, totalDivesOffsetEdit.getIntValue());
		editor.putInt(PREF_TOTAL_DIVE_TIME_MIN_OFFSET, totalDiveTimeOffsetEdit.getIntValue());
		
		// commit writes synchronously before finish runs, so a screen that reads the store right
		// after this result sees the new values.
		editor.commit();
	}
}
