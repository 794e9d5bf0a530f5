/*
 * Screen offering three storage actions on the dive log: a CSV export, a backup of dives plus
 * diver data, and a restore from that backup. Each button opens a managed confirmation dialog
 * through showDialog. Confirming shows a spinner and starts a background task that calls
 * FileProcessor against external storage. The task then shows a toast with the outcome and
 * dismisses the spinner on the main thread. The progressDialog field is shared by all three
 * dialogs and replaced each time one of their builders runs, so tasks dismiss whichever spinner
 * was built last.
 */
package com.taltara.divelog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.Toast;

import com.taltara.divelog.R;
import com.taltara.divelog.exchange.FileProcessor;
import com.taltara.divelog.exchange.FileProcessor.FileType;

import java.io.File;

public class Exchange extends Activity {
    
    /**
     * Ids passed to showDialog and resolved in onCreateDialog; each must stay distinct.
     */
    private static final int DIALOG_EXPORT = 1;
    private static final int DIALOG_EXPORT_CSV = 2;    
    private static final int DIALOG_IMPORT = 3;
    
    private ImageButton exportCsvButton;    
    private ImageButton exportButton;
    private ImageButton importButton;
    
    /**
     * Spinner shown while a task runs; reassigned by every create*Dialog call and dismissed by the
     * tasks' onPostExecute and by onDestroy.
     */
    private ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lt_exchange);

        initFunctionButtons();
    }

    @Override
    protected void onDestroy() {
        // A task that outlives this screen, as on a rotation, dismisses the spinner later; once
        // dismissed here, while its window still exists, that call does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is reapplied on every resume, so a change made on the Preferences screen shows
        // on return.
        Preferences.setPreferredTheme(Exchange.this.findViewById(R.id.exchangeRootLayout));
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
          case DIALOG_EXPORT:
            dialog = createExportDialog();
            break;
          case DIALOG_EXPORT_CSV:
            dialog = createExportCsvDialog();
            break;
          case DIALOG_IMPORT:
            dialog = createImportDialog();
            break;
          default:
            dialog = null;
        }
      return dialog;
    }
    
    /**
     * Builds a non-cancelable confirmation, so the back key cannot dismiss it and the two buttons
     * are the only exits. Export starts a CSV WriteDivesFileTask; Cancel just closes the dialog.
     */
    private Dialog createExportCsvDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getText(R.string.saving_message));
        
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(R.string.export_info_message)
          .setCancelable(false)    
          .setPositiveButton(R.string.export_label, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  // The spinner is shared with the other dialogs, so its message is set again here.
                  progressDialog.setMessage(getText(R.string.saving_message));
                  progressDialog.show();
                  new WriteDivesFileTask(FileType.CSV).execute();
              }
          })
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
              }
          });
        return ad.create();
      }
    
    /**
     * Same shape as the CSV dialog, but confirming starts a BACKUP write, which saves both the
     * dives file and the diver file.
     */
    private Dialog createExportDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getText(R.string.saving_message));
        
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(R.string.backup_info_message)
          .setCancelable(false)    
          .setPositiveButton(R.string.backup_label, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  progressDialog.setMessage(getText(R.string.saving_message));
                  progressDialog.show();
                  new WriteDivesFileTask(FileType.BACKUP).execute();
              }
          })
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
              }
          });
        return ad.create();
      }
    
    /**
     * Confirms a restore; the spinner gets the loading message and ReadDivesFileTask reads the
     * files that the BACKUP export writes.
     */
    private Dialog createImportDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getText(R.string.loading_message));
        
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(R.string.restore_info_message)
          .setCancelable(false)    
          .setPositiveButton(R.string.restore_label, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  progressDialog.setMessage(getText(R.string.loading_message));
                  progressDialog.show();
                  new ReadDivesFileTask().execute();
              }
          })
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
              }
          });
        return ad.create();
      }
    
    /**
     * Wires the home button to Home and the three action buttons to their dialog ids; it must run
     * after setContentView or the view lookups return null.
     */
    private void initFunctionButtons() {
        ImageButton button = (ImageButton) findViewById(R.id.exchangeHomeButton);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Home.class);
                startActivity(intent);
            }
        });
        
        exportCsvButton = (ImageButton) findViewById(R.id.exchangeExportCsvButton);
        exportCsvButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_EXPORT_CSV);
            }
        });
        
        exportButton = (ImageButton) findViewById(R.id.exchangeExportButton);
        exportButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_EXPORT);
            }
        });
        
        importButton = (ImageButton) findViewById(R.id.exchangeImportButton);
        importButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_IMPORT);
            }
        });
    }
    
    /**
     * Runs one export off the main thread; doInBackground returns true only if every file for the
     * chosen type was written.
     */
    private class WriteDivesFileTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Defaults to BACKUP, but the only constructor always overwrites it.
         */
        private FileType ftype = FileType.BACKUP;
        
        public WriteDivesFileTask(FileType ftype) {
            this.ftype = ftype;
        }

        protected Boolean doInBackground(Void... params) {
            boolean status = false;

            Context context = getApplicationContext();
            // Without mounted external storage the task reports failure without writing.
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                switch (ftype) {
                case BACKUP:
                    // Dives are written first and the diver file is attempted only if that
                    // succeeded, so true means both were written and a failure at either step
                    // gives false.
                    status = FileProcessor.writeToFile(context, FileProcessor.DIVES_BACKUP_FILENAME, FileProcessor.DIVES_EXPORT_LOG_FILENAME, FileProcessor.FileType.BACKUP);
                    if (status) {
                        status = FileProcessor.writeDiverToFile(context, FileProcessor.DIVER_BACKUP_FILENAME, FileProcessor.DIVER_EXPORT_LOG_FILENAME);
                    }
                    break;
                case CSV:
                    status = FileProcessor.writeToFile(context, FileProcessor.DIVES_EXPORT_FILENAME, FileProcessor.DIVES_EXPORT_LOG_FILENAME, FileProcessor.FileType.CSV);
                    break;
                }
            }
            return status;
        }

        /**
         * Runs on the main thread. Both export types share the backup success and failure
         * messages.
         */
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Context context = getApplicationContext();
            if (result) {
                Toast.makeText(context, R.string.backup_success_message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.backup_failed_message, Toast.LENGTH_SHORT).show();
            }
            // Dismisses the spinner held in the field at completion time.
            progressDialog.dismiss();
        }
    }

    /**
     * Restores dives and then diver data from the backup files; logFileName records which step ran
     * last so a failure toast can point at its log.
     */
    private class ReadDivesFileTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Stays null only when external storage is unavailable, which is how onPostExecute tells
         * that case apart from a failed read.
         */
        private String logFileName = null;
        
        protected Boolean doInBackground(Void... params) {

            Context context = getApplicationContext();
            // Dive limit passed to readFromFile: 50000 with pro mode enabled, otherwise 5.
            int maxDivesAllowed = Preferences.isProModeEnabled(context) ? 50000 : 5;
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                boolean status;
                logFileName = FileProcessor.DIVES_IMPORT_LOG_FILENAME;
                status = FileProcessor.readFromFile(context, FileProcessor.DIVES_BACKUP_FILENAME, logFileName, maxDivesAllowed);
                // The diver file is read only after the dives import succeeds, and its result
                // becomes the task result. Example: dives succeed and the diver read fails, so
                // logFileName holds the diver import log and the toast names it.
                if (status) {
                    logFileName = FileProcessor.DIVER_IMPORT_LOG_FILENAME;
                    return FileProcessor.readDiverFromFile(context, FileProcessor.DIVER_BACKUP_FILENAME, logFileName);
                }
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Context context = getApplicationContext();
            if (result) {
                Toast.makeText(context, R.string.restore_success_message, Toast.LENGTH_SHORT).show();
            } else {
                // Non-null means the storage check passed and a read step failed, so the message
                // refers to that step's log file.
                if (logFileName != null) {
                    Toast.makeText(context, String.format(getString(R.string.restore_failed_STRING_message), "see " + logFileName), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, String.format(getString(R.string.restore_failed_STRING_message), "memory card unavailable"), Toast.LENGTH_LONG).show();
                } 
            }
            progressDialog.dismiss();
        }
    }
}
