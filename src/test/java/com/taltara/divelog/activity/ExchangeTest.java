/*
 * Exercises the exchange screen end to end. setUp reaches it through the Home button, and run()
 * presses an action button, confirms its dialog and idles the looper so the task's toast can be
 * read. AsyncTask bodies run inline and external storage reports as mounted, so export and restore
 * files land at the FileProcessor paths that the tests read back directly. sites() lists the
 * dive_site column from the provider to compare the data before and after a round trip. The tests
 * cover CSV export, backup then restore of dives and diver, failures when a backup file is
 * missing, and the five-dive cap without the key.
 */
package com.taltara.divelog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.taltara.divelog.R;
import com.taltara.divelog.SampleDives;
import com.taltara.divelog.exchange.FileProcessor;
import com.taltara.divelog.model.Dive;
import com.taltara.divelog.model.Diver;
import com.taltara.divelog.provider.DiveLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

	private Application app;
	private Exchange exchange;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Exports and restores use external storage, so it is reported as mounted before the
		// screen is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// STORAGE_FOLDER keeps the external storage path of the first test in this JVM; start empty.
		File[] old = new File(FileProcessor.STORAGE_FOLDER).listFiles();
		// The null check covers listFiles returning null, which happens when the folder does not
		// exist yet.
		for (int i = 0; old != null && i < old.length; i++) old[i].delete();

		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.homeExchangeButton).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Exchange.class.getName(), intent.getComponent().getClassName());
		// Built from the intent Home started, so setUp also proves that the Home button targets
		// Exchange.
		exchange = Robolectric.buildActivity(Exchange.class, intent).setup().get();
	}

	/** Presses an exchange button, confirms its dialog and waits for the task's toast. */
	private String run(int button) {
		exchange.findViewById(button).performClick();
		// Each button used here first shows a confirmation dialog. Its positive button starts the
		// task, and the idle delivers the result toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private List<String> sites() {
		List<String> sites = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(DiveLog.Dives.CONTENT_URI, Dive.PROJECTION, null, null, null);
		while (c.moveToNext()) sites.add(c.getString(c.getColumnIndexOrThrow("dive_site")));
		c.close();
		return sites;
	}

	private static String read(String file) throws Exception {
		// String.split drops trailing empty strings, so a final newline in the file does not add a
		// line to the counts below.
		return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
	}

	@Test
	public void csvExportWritesTheHeaderAndOneRowPerDive() throws Exception {
		SampleDives.insert(app);
		assertEquals("Saved.", run(R.id.exchangeExportCsvButton));
		String[] lines = read(FileProcessor.DIVES_EXPORT_FILENAME).split("\n");
		// One header line plus one row for each of the three sample dives gives 4 lines.
		assertEquals(4, lines.length);
		assertEquals(app.getString(R.string.csv_export_header_metric), lines[0]);
		// The first data row must begin with the Italian lake dive's quoted country and site,
		// followed by its year, month and day fields.
		assertTrue(lines[1], lines[1].startsWith("\"Italy\",\"" + SampleDives.LAKE + "\",2012,8,15,"));
		assertTrue(read(FileProcessor.DIVES_EXPORT_LOG_FILENAME).contains("Export done!"));
	}

	@Test
	public void restoreAfterBackupBringsBackTheDivesAndTheDiver() throws Exception {
		SampleDives.insert(app);
		Diver diver = new Diver();
		diver.readFromPreferences(app);
		diver.setName("Ann Diver");
		diver.writeToPreferences(app);
		List<String> before = sites();

		assertEquals("Saved.", run(R.id.exchangeExportButton));
		// Three lines for the three sample dives.
		assertEquals(3, read(FileProcessor.DIVES_BACKUP_FILENAME).split("\n").length);
		// Clearing the dives and renaming the diver makes the restore's effect visible in both
		// stores.
		app.getContentResolver().delete(DiveLog.Dives.CONTENT_URI, null, null);
		diver.setName("Someone else");
		diver.writeToPreferences(app);

		assertEquals("Restored.", run(R.id.exchangeImportButton));
		assertEquals(before, sites());
		diver.readFromPreferences(app);
		assertEquals("Ann Diver", diver.getName());
		assertTrue(read(FileProcessor.DIVER_IMPORT_LOG_FILENAME).contains("Import done!"));
	}

	@Test
	public void restoreWithoutBackupFileFailsAndLogsWhy() throws Exception {
		SampleDives.insert(app);
		// With no backup file the restore fails, keeps the 3 existing dives and writes the reason
		// to the dives import log.
		assertEquals("Restore failed: see " + FileProcessor.DIVES_IMPORT_LOG_FILENAME, run(R.id.exchangeImportButton));
		assertEquals(3, sites().size());
		assertTrue(read(FileProcessor.DIVES_IMPORT_LOG_FILENAME).contains("file does not exist"));

		// dives backed up but the diver file gone: the failed restore leaves no log open
		assertEquals("Saved.", run(R.id.exchangeExportButton));
		// Only the diver backup is removed, so the dives part of the restore can pass and the
		// toast names the diver import log.
		new File(FileProcessor.DIVER_BACKUP_FILENAME).delete();
		assertEquals("Restore failed: see " + FileProcessor.DIVER_IMPORT_LOG_FILENAME, run(R.id.exchangeImportButton));
		assertEquals("Saved.", run(R.id.exchangeExportCsvButton));
		// The following CSV export must still name its file in its own export log.
		assertTrue(read(FileProcessor.DIVES_EXPORT_LOG_FILENAME).contains(FileProcessor.DIVES_EXPORT_FILENAME));
	}

	@Test
	public void restoreWithoutTheKeyKeepsAtMostFiveDives() throws Exception {
		SampleDives.insert(app);
		SampleDives.insert(app);
		// Three inserts give 9 dives to back up, but restoring without the key installed leaves 5.
		SampleDives.insert(app);
		assertEquals("Saved.", run(R.id.exchangeExportButton));
		assertEquals("Restored.", run(R.id.exchangeImportButton));
		assertEquals(5, sites().size());
	}
}
