/*
 * Builds a TextExporter on the application and checks its plain-text share formats and CSV output
 * against two sample dives read back from the provider: reef (index 0) and trimix (index 2, which
 * has PPO2 set points). Units follow PREF_UNIT_SYSTEM in USER_PREFERENCE as it stands at each
 * call, since the same exporter switches to imperial once the key changes.
 */
package com.taltara.divelog.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.taltara.divelog.SampleDives;
import com.taltara.divelog.model.Dive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextExporterTest {

	private Context app;
	private TextExporter exporter;
	private Dive reef, trimix;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		exporter = new TextExporter(app);
		Uri[] dives = SampleDives.insert(app);
		reef = SampleDives.read(app, dives[0]);
		trimix = SampleDives.read(app, dives[2]);
	}

	@Test
	public void everyShareFormatCarriesSiteDateAndDepth() {
		// Covers every format number from VERY_SHORT to LONG inclusive.
		for (int format = TextExporter.SHARE_MESSAGE_FORMAT_VERY_SHORT; format <= TextExporter.SHARE_MESSAGE_FORMAT_LONG; format++) {
			String text = exporter.diveAsPlainText(trimix, format);
			assertTrue(text, text.contains(SampleDives.LAKE) && text.contains("15 Aug 2012") && text.contains("36.5 m"));
		}
		assertTrue(exporter.diveAsPlainText(reef, TextExporter.SHARE_MESSAGE_FORMAT_SHORT).contains("visibility 15.0 m"));
		// A format outside that range yields an empty string, not an exception.
		assertEquals("", exporter.diveAsPlainText(reef, 7));
	}

	@Test
	public void longTextListsTheGasOnlyAsTheScubaTypeNeedsIt() {
		String text = exporter.diveAsPlainText(trimix, TextExporter.SHARE_MESSAGE_FORMAT_LONG);
		assertTrue(text, text.contains("Low PPO2 set point: 0.70 bar"));
		assertTrue(text, text.contains("High PPO2 set point: 1.30 bar"));
		assertTrue(text, text.contains("Fresh water"));

		String air = exporter.diveAsPlainText(reef, TextExporter.SHARE_MESSAGE_FORMAT_LONG);
		// The reef dive's long text has no PPO2 lines, since its gas needs no set points.
		assertFalse(air, air.contains("PPO2"));
		assertTrue(air, air.contains("Boat, Salt water"));
	}

	@Test
	public void csvRowFollowsTheHeaderInTheUsersUnits() {
		assertEquals(app.getString(com.taltara.divelog.R.string.csv_export_header_metric), exporter.diveAsCsvHeader(","));
		String row = exporter.diveAsCsv(reef, ",");
		// The row starts with the quoted country and site, then year, month 5 and day 10 as plain
		// numbers, so months here count from 1.
		assertTrue(row, row.startsWith("\"Egypt\",\"" + SampleDives.REEF + "\",2011,5,10,"));
		// "Boat, Salt water" stays one field because it is quoted.
		assertTrue(row, row.endsWith(",45,30.0,20.0,15.0,\"Boat, Salt water\""));

		app.getSharedPreferences("USER_PREFERENCE", 0).edit().putInt("PREF_UNIT_SYSTEM", UnitConverter.IMPERIAL_UNITS).commit();
		assertEquals(app.getString(com.taltara.divelog.R.string.csv_export_header_imperial), exporter.diveAsCsvHeader(","));
		// In imperial units 30 m → 98.0 and 15 m → 49.0 (30 / 0.3048 ≈ 98.4 and 15 / 0.3048 ≈
		// 49.2, rounded to whole feet), 20 → 68.0 as 20 × 9/5 + 32, and 45 is unchanged.
		assertTrue(exporter.diveAsCsv(reef, ","), exporter.diveAsCsv(reef, ",").endsWith(",45,98.0,68.0,49.0,\"Boat, Salt water\""));
	}
}
