/*
 * Moves dives and diver data between the app's storage and plain text files, and writes a progress
 * log for each transfer. Dives go to a backup file with one dive per line, with the newlines
 * inside fields swapped for NEWLINE_PLACEHOLDER, or to a CSV file that starts with a header row.
 * The backup readers reverse that swap and feed each line to Dive.assignFromString, storing the
 * dive either in the dives content provider or in a returned list. Diver data makes the same round
 * trip through shared preferences, one string per line. All methods share the single static log
 * writer, which the public methods open at their start and close before returning.
 */
package com.taltara.divelog.exchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.taltara.divelog.model.Dive;
import com.taltara.divelog.model.Diver;
import com.taltara.divelog.provider.DiveLog;
import com.taltara.divelog.provider.TextExporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and writes dive and diver data from and to files.
 */
public class FileProcessor
{
    /**
     * BACKUP writes each dive's assignToString text on one line, and readFromFile can read it
     * back; CSV writes a header plus TextExporter rows with comma delimiters, and no method here
     * reads it back.
     */
    public enum FileType { BACKUP, CSV };

    private static final boolean D = false; // for debugging

    private static final String TAG = "FileProcessor";
    /**
     * Each record must fill exactly one line in the files, so a newline inside a field is written
     * as the placeholder below and turned back into a newline when read.
     */
    private static final char NEWLINE = '\n';
    private static final char NEWLINE_PLACEHOLDER = '~';

    /**
     * Built once when the class loads, from the external storage root; every default file name
     * below sits in this folder.
     */
    public static final String STORAGE_FOLDER = Environment.getExternalStorageDirectory() + "/divelog/";

    public static final String DIVES_BACKUP_FILENAME = STORAGE_FOLDER + "dives.txt";
    public static final String DIVES_EXPORT_FILENAME = STORAGE_FOLDER + "dives.csv";
    public static final String DIVER_BACKUP_FILENAME = STORAGE_FOLDER + "diver.txt";

    public static final String DIVES_EXPORT_LOG_FILENAME = STORAGE_FOLDER + "dives_export.log";
    public static final String DIVES_IMPORT_LOG_FILENAME = STORAGE_FOLDER + "dives_import.log";
    public static final String DIVER_EXPORT_LOG_FILENAME = STORAGE_FOLDER + "diver_export.log";
    public static final String DIVER_IMPORT_LOG_FILENAME = STORAGE_FOLDER + "diver_import.log";

    /**
     * Null means no log is open, and log() then drops its messages; only one log can be open at a
     * time, because openLogFile keeps a writer that is already open.
     */
    private static BufferedWriter logWriter = null;

    /**
     * Opens logFilename for writing, truncating any earlier content, and creates the folder and
     * file if they are missing. Returns true without doing anything when a log is already open, so
     * the earlier log file stays in use; returns false if opening throws, leaving logWriter null.
     */
    private static boolean openLogFile(String logFilename)
    {
        if (logWriter == null)
        {
            try
            {
                File logFile = new File(logFilename);
                if (!logFile.exists())
                {
                    createParentFolder(logFilename);
                    logFile.createNewFile();
                }
                logWriter = new BufferedWriter(new FileWriter(logFile));
            }
            catch (Exception e)
            {
                Log.e(FileProcessor.TAG, e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Appends the message plus a newline to the open log; write errors go to logcat only and never
     * stop the caller's import or export.
     */
    private static void log(String message)
    {
        if (logWriter != null)
        {
            try
            {
                logWriter.write(message + NEWLINE);
            }
            catch (IOException e)
            {
                Log.e(FileProcessor.TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private static void closeLogFile()
    {
        if (logWriter != null)
        {
            try
            {
                // Resetting the field to null after close lets the next openLogFile open a fresh
                // file.
                logWriter.close();
                logWriter = null;
            }
            catch (Exception e)
            {
                Log.e(FileProcessor.TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Clear the dive table and read the dive data from the file.
     *
     * @param context
     * @param filename
     * @return True if done without errors (dives in file that have not been read successfully are not actually imported!)
     */
    public static boolean readFromFile(Context context, String filename, String logfilename, int maxDives)
    {
        try
        {
            openLogFile(logfilename);
            log("Started dives data import from file: " + filename);

            File file = new File(filename);
            // The missing-file check comes before the delete, so a wrong path leaves the current
            // dives untouched.
            if (!file.exists())
            {
                log("Import failed - file does not exist!");
                closeLogFile();
                return false;
            }

            // Clear dive table before import:
            log("Clearing current dive log...");
            // From here on the old dives are gone, even if no line can be read; every line that
            // fails is only skipped.
            context.getContentResolver().delete(DiveLog.Dives.CONTENT_URI, null, null);

            int lineNr = 0;
            int nrOk = 0;
            int nrErrors = 0;

            BufferedReader reader = new BufferedReader(new FileReader(filename));
            try
            {
                String line;

                // maxDives caps successful inserts, not lines: once nrOk reaches it the loop
                // stops, and the remaining lines are neither parsed nor counted as errors, so the
                // method can still return true.
                while ((line = reader.readLine()) != null && nrOk < maxDives)
                {
                    lineNr++;

                    log("Processing line " + lineNr + ": " + line);

                    // Ignore everything up to the first digit:
                    int index = 0;
                    // Example: "#12..." skips the '#' and keeps "12..."; a line with no digit,
                    // including an empty line, runs index up to line.length() and is counted as an
                    // error.
                    while (index < line.length() && (line.charAt(index) < '0' || line.charAt(index) > '9'))
                    {
                        index++;
                    }
                    if (index == line.length())
                    {
                        // Line does not start with a digit at all:
                        log("Error at line " + lineNr + ": Does not start with a dive number!");
                        nrErrors++;
                        continue;
                    }
                    else
                    {
                        line = line.substring(index);
                    }

                    // Transform all NEWLINE_PLACEHOLDER chars back to actual newlines (since many of the
                    // fields have multiple, newline-separated fields).
                    line = line.replace(NEWLINE_PLACEHOLDER, NEWLINE);

                    Dive dive = new Dive();

                    try
                    {
                        // Parsing and inserting share one try, so a line that fails either step
                        // raises nrErrors and the loop carries on with the next line.
                        dive.assignFromString(line);
                        ContentValues values = dive.createContentValues();
                        context.getContentResolver().insert(DiveLog.Dives.CONTENT_URI, values);
                        nrOk++;
                        log("Dive stored in log: " + dive.assignToString());
                    }
                    catch (Exception e)
                    {
                        log("Error at line " + lineNr + ": " + e.getMessage());
                        nrErrors++;
                    }
                }

                log("Import done!");

                // Any skipped or failed line makes the result false, although the dives that were
                // read stay inserted.
                return (nrErrors == 0);
            }
            finally
            {
                // Runs after the return value is computed, so the reader and the log are closed on
                // every path out of the loop.
                reader.close();
                closeLogFile();
            }
        }
        catch (IOException e)
        {
            Log.e(FileProcessor.TAG, e.getMessage());
            e.printStackTrace();
            // A file that cannot be opened skips the finally above, so the log is closed here.
            closeLogFile();
        }

        return false;
    }

    /**
     * Parses a backup file the same way as the method above, but collects the dives in a list
     * instead of touching the content provider, and has no limit on their number. Bad lines are
     * only logged. A read error part way through returns the dives parsed so far, and a file that
     * cannot be opened gives an empty list.
     */
    public static ArrayList<Dive> readFromFile(String filename, String logfilename)
    {
        ArrayList<Dive> dives = new ArrayList<Dive>();

        try
        {
            int lineNr = 0;

            openLogFile(logfilename);
            log("Started dives data import from file: " + filename);

            BufferedReader reader = new BufferedReader(new FileReader(filename));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    lineNr++;

                    // Ignore everything up to the first digit:
                    int index = 0;
                    while (index < line.length() && (line.charAt(index) < '0' || line.charAt(index) > '9'))
                    {
                        index++;
                    }
                    if (index == line.length())
                    {
                        // Line does not start with a digit at all:
                        log("Error at line " + lineNr + ": Does not start with a dive number!");
                        continue;
                    }
                    else
                    {
                        line = line.substring(index);
                    }

                    // Transform all NEWLINE_PLACEHOLDER chars back to actual newlines (since many of the
                    // fields have multiple, newline-separated fields).
                    line = line.replace(NEWLINE_PLACEHOLDER, NEWLINE);

                    Dive dive = new Dive();
                    try
                    {
                        dive.assignFromString(line);
                        dives.add(dive);
                    }
                    catch (Exception e)
                    {
                        log("Error at line " + lineNr + ": " + e.getMessage());
                    }
                }
                log("Import done!");
            }
            finally
            {
                reader.close();
                closeLogFile();
            }
        }
        catch (IOException e)
        {
            Log.e(FileProcessor.TAG, e.getMessage());
            e.printStackTrace();
            // A file that cannot be opened skips the finally above, so the log is closed here.
            closeLogFile();
        }

        return dives;
    }

    /**
     * Creates every missing folder above filename, but only while the file itself does not exist
     * yet; a failed mkdirs is not reported.
     */
    public static void createParentFolder(String filename)
    {
        File file = new File(filename);
        if (!file.exists())
        {
            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists())
            {
                parentFile.mkdirs();
            }
        }
    }

    /**
     * Exports every dive from the content provider, newest first by date and time, as BACKUP lines
     * or CSV rows, and overwrites filename. Returns false when anything in the export throws; if
     * the query returns null, it writes nothing, opens no log and still returns true.
     */
    public static boolean writeToFile(Context context, String filename, String logfilename, FileType ftype)
    {
        boolean success = true;

        Cursor diveC = context.getContentResolver().query(
                DiveLog.Dives.CONTENT_URI,
                Dive.PROJECTION,
                null,
                null,
                "year DESC, month DESC, day DESC, hour DESC, minutes DESC");

        if (diveC != null)
        {
            try
            {
                openLogFile(logfilename);
                log("Started dives data export to file: " + filename);

                File file = new File(filename);
                if (!file.exists())
                {
                    createParentFolder(filename);
                    file.createNewFile();
                }

                TextExporter exporter = new TextExporter(context);

                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                try
                {
                    String line = "";
                    // On an empty cursor moveToFirst leaves the cursor after the last row, so the
                    // loop below writes no dives and a CSV file holds only its header.
                    diveC.moveToFirst();

                    if (ftype == FileType.CSV)
                    {
                        // Write header line (use comma as delimiter):
                        line = exporter.diveAsCsvHeader(",");
                        writer.write(line);
                        writer.write(NEWLINE);
                    }

                    while (!diveC.isAfterLast())
                    {
                        Dive dive = new Dive(diveC);

                        switch (ftype)
                        {
                        // The backup line is the dive's assignToString text with its newlines
                        // swapped, the format that both readFromFile methods parse back.
                        case BACKUP:
                            // Transform all newlines to NEWLINE_PLACEHOLDER char (since many of the
                            // fields have multiple, newline-separated fields).
                            line = dive.assignToString().replace(NEWLINE, NEWLINE_PLACEHOLDER);
                            break;
                        case CSV:
                            // Use comma as delimiter:
                           line = exporter.diveAsCsv(dive, ",");
                           break;
                        }

                        // Write line to the file:
                        writer.write(line);
                        writer.write(NEWLINE);

                        diveC.moveToNext();
                    }

                    log("Export done!");
                }
                finally
                {
                    // The writer is closed before the outer finally runs, so what was written
                    // reaches the file even when a later dive throws.
                    writer.close();
                }
            }
            catch (Exception e)
            {
                log("Export failed with error: " + e.getMessage());

                Log.e(FileProcessor.TAG, e.getMessage());
                e.printStackTrace();

                success = false;
            }
            finally
            {
                // The cursor and the log are released on success and on failure alike.
                diveC.close();
                closeLogFile();
            }
        }

        return success;
    }

    /**
     * Writes the given dives in list order as backup lines and replaces filename. Unlike the
     * provider-based export it creates no parent folder, so a missing folder makes FileWriter
     * throw and the method returns false.
     */
    public static boolean writeToFile(String filename, String logfilename, ArrayList<Dive> dives)
    {
        boolean success = true;

        try
        {
            openLogFile(logfilename);
            log("Started dives data export to file: " + filename);

            BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
            try
            {
                for (Dive dive : dives)
                {
                    // Transform all newlines to NEWLINE_PLACEHOLDER char (since many of the
                    // fields have multiple, newline-separated fields).
                    String line = dive.assignToString().replace(NEWLINE, NEWLINE_PLACEHOLDER);

                    // Write line to the file:
                    writer.write(line);
                    writer.write(NEWLINE);
                }
            }
            finally
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            log("Export failed with error: " + e.getMessage());

            Log.e(FileProcessor.TAG, e.getMessage());
            e.printStackTrace();

            success = false;
        }
        finally
        {
            closeLogFile();
        }

        return success;
    }

    /**
     * Loads the diver from preferences before the log is opened, then writes each string from
     * Diver.assignToString as its own line, with newlines swapped, overwriting filename. The
     * folder must already exist, as in the list-based export.
     */
    public static boolean writeDiverToFile(Context context, String filename, String logfilename)
    {
        boolean success = true;

        Diver diver = new Diver();
        diver.readFromPreferences(context);

        try
        {
            openLogFile(logfilename);
            log("Started diver data export to file: " + filename);

            BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
            try
            {
                ArrayList<String> lines = diver.assignToString();
                for (String line : lines)
                {
                    // Transform all newlines to NEWLINE_PLACEHOLDER char (since many of the
                    // fields have multiple, newline-separated fields).
                    line = line.replace(NEWLINE, NEWLINE_PLACEHOLDER);

                    // Write string to the file:
                    writer.write(line);
                    writer.write(NEWLINE);
                }
            }
            finally
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            log("Export failed with error: " + e.getMessage());

            Log.e(FileProcessor.TAG, e.getMessage());
            e.printStackTrace();
            success = false;
        }
        finally
        {
            closeLogFile();
        }

        return success;
    }

    /**
     * Reads every line before it builds the Diver, so preferences are written only after the whole
     * file has been read; an I/O error leaves them unchanged and returns false. The lines reach
     * Diver.assignFromString in file order, with no count check here.
     */
    public static boolean readDiverFromFile(Context context, String filename, String logfilename)
    {
        ArrayList<String> data = new ArrayList<String>();

        try
        {
            openLogFile(logfilename);
            log("Started diver data import from file: " + filename);

            BufferedReader reader = new BufferedReader(new FileReader(filename));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Transform all NEWLINE_PLACEHOLDER chars back to actual newlines (since many of the
                    // fields have multiple, newline-separated fields).
                    line = line.replace(NEWLINE_PLACEHOLDER, NEWLINE);

                    data.add(line);
                }

                Diver diver = new Diver();
                diver.assignFromString(data);

                diver.writeToPreferences(context);

                log("Import done!");
            }
            finally
            {
                reader.close();
                closeLogFile();
            }
        }
        catch (IOException e)
        {
            Log.e(FileProcessor.TAG, e.getMessage());
            e.printStackTrace();
            // A file that cannot be opened skips the finally above, so the log is closed here.
            closeLogFile();
            return false;
        }
        return true;
    }
}
