/*
 * Checks the dive-details text screen through its two exits. In view mode the save button first
 * unlocks the text and then returns it under "DIVE_DETAILS"; cancel returns no intent even after
 * the text has changed.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.taltara.divelog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiveDetailsEditorTest {
    private DiveDetailsEditor start(String action) {
        // Both tests start with the text "Calm sea" under "DIVE_DETAILS", which is the same key
        // the result intent uses.
        Intent i = new Intent(action).putExtra("DIVE_DETAILS", "Calm sea");
        return Robolectric.buildActivity(DiveDetailsEditor.class, i).setup().get();
    }

    @Test
    public void viewThenEditReturnsTheNewText() {
        DiveDetailsEditor a = start(Intent.ACTION_VIEW);
        TextView text = (TextView) a.findViewById(R.id.diveDetailsEditorEditText);
        assertEquals("Calm sea", text.getText().toString());
        assertFalse(text.isFocusable());
        a.findViewById(R.id.diveDetailsEditorSaveButton).performClick(); // edit
        assertTrue(text.isFocusable());
        text.setText("Strong current");
        // The same button acts twice: the first press switches to edit mode, and the second
        // finishes the screen with `RESULT_OK` and the new text.
        a.findViewById(R.id.diveDetailsEditorSaveButton).performClick(); // ok
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Strong current", shadowOf(a).getResultIntent().getStringExtra("DIVE_DETAILS"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelReturnsNoText() {
        DiveDetailsEditor a = start(Intent.ACTION_EDIT);
        ((TextView) a.findViewById(R.id.diveDetailsEditorEditText)).setText("Strong current");
        a.findViewById(R.id.diveDetailsEditorCancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Cancel gives `RESULT_CANCELED` with a null intent, so a caller cannot pick up the
        // changed text.
        assertEquals(null, shadowOf(a).getResultIntent());
    }
}
