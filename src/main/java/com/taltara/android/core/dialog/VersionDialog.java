package com.taltara.android.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the "what's new" text of a version once for each new versionCode, or always when forced.
 */
public class VersionDialog {

	private static final String PREFS_NAME = "VERSION_DIALOG";
	private static final String KEY_LAST_SHOWN_VERSION = "LAST_SHOWN_VERSION_CODE";

	/**
	 * The layout holds a TextView with the id android.R.id.text1 that receives the text.
	 */
	public static void show(Activity activity, String packageName, int layoutResId, int textResId, boolean forced)
			throws PackageManager.NameNotFoundException {
		PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (!forced && prefs.getInt(KEY_LAST_SHOWN_VERSION, -1) == info.versionCode) {
			return;
		}
		prefs.edit().putInt(KEY_LAST_SHOWN_VERSION, info.versionCode).commit();

		View layout = activity.getLayoutInflater().inflate(layoutResId, null);
		((TextView) layout.findViewById(android.R.id.text1)).setText(textResId);
		CharSequence label = info.applicationInfo.loadLabel(activity.getPackageManager());
		new AlertDialog.Builder(activity)
			.setTitle(label + " " + info.versionName)
			.setView(layout)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
