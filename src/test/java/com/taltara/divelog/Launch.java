/*
 * Starts one app activity on the host under Robolectric and reports its screen. An explicit intent
 * is built from the system properties, the activity is set up, the main looper is drained, and the
 * visible texts of its window and of any showing dialog are printed. Then the decor view is drawn
 * into a PNG.
 */
package com.taltara.divelog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a start: runs the activity named by -Dactivity= (default Home), with the intent
 * action -Daction= if given, through its lifecycle, prints what the screen shows and saves a picture of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "Home");
		// The simple name gets the activity package prefixed, so -Dactivity=MarkersList works; an
		// unknown name throws ClassNotFoundException and fails the test.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.taltara.divelog.activity." + name);
		// Without -Daction the action is null, so a CardEditor subclass neither matches VIEW nor
		// EDIT and starts in read mode.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).setAction(System.getProperty("action"));
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Runs tasks posted during setup so the screen has settled before it is printed and drawn.
		ShadowLooper.idleMainLooper();

		System.out.println("== " + name + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root, "  ");
		// Only the most recent dialog is printed, and only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}

		// createBitmap rejects a zero width or height, so an unlaid-out view yields a 1×1 image
		// instead of an exception.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen saved to " + file.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// A hidden view's whole subtree is skipped; the indent never grows, so the output is flat.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
		}
	}
}
