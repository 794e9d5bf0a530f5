/*
 * Checks that FormattedIntTextView, given intFormat and intOffset as XML attributes, adds the
 * offset to text that parses as an int and formats the result, but shows other text unchanged.
 */
package com.taltara.divelog.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.taltara.divelog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormattedIntTextViewTest {

	@Test
	public void numbersAreShiftedAndFormattedOtherTextAndNullAreShownAsIs() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FormattedIntTextView v = new FormattedIntTextView(a, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.intFormat, "Dive %d").addAttribute(R.attr.intOffset, "1").build());
		// "41" plus the offset 1 gives 42, filled into "Dive %d" as "Dive 42".
		v.setText("41");
		assertEquals("Dive 42", v.getText().toString());
		v.setText("none");
		assertEquals("none", v.getText().toString());
		// null text shows as empty, as for a plain TextView.
		v.setText(null);
		assertEquals("", v.getText().toString());
	}
}
