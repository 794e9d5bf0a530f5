/*
 * Launcher screen whose five buttons open the dive list, map, statistics, exchange and diver
 * screens. Its options menu offers search, settings and an About dialog. onCreate checks the
 * device id through Preferences, prepares the parent folder for the backup file, and shows the
 * version dialog unforced. onResume then sets the title and the statistics button's visibility
 * from pro mode. The About dialog can force the version dialog and, when pro mode is off, adds a
 * button that opens the store page for the key app.
 */
package com.taltara.divelog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taltara.android.core.dialog.VersionDialog;
import com.taltara.divelog.R;
import com.taltara.divelog.exchange.FileProcessor;

public class Home extends Activity {

    private Button showDivesLogButton;
    private Button showDivesMapButton;
    private Button showDivesStatisticsButton;
    private Button exchangeButton;
    private Button showDiverInfoButton;

    /**
     * Managed dialog id handled in onCreateDialog.
     */
    private static final int DIALOG_ABOUT = 1;

    /**
     * Menu item ids start at Menu.FIRST and must stay distinct for onOptionsItemSelected to tell
     * them apart.
     */
    private static final int MENU_ITEM_SEARCH = Menu.FIRST;
    private static final int MENU_ITEM_SETTINGS = Menu.FIRST + 1;
    private static final int MENU_ITEM_ABOUT = Menu.FIRST + 2;

    private static final String TAG = "Home";
    /**
     * Store target opened by the About dialog's buy button through an ACTION_VIEW intent.
     */
    private static final String MARKET_SEARCH_DIVELOGKEY_URI = "market://details?id=com.taltara.divelogkey.activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lt_home);

        Preferences.checkDeviceId(this);

        // To ensure the parent folder
        FileProcessor.createParentFolder(FileProcessor.DIVES_BACKUP_FILENAME);

        initFunctionButtons();
        // Passes false here; only the About dialog's version button passes true.
        showVersionDialog(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pro mode is read on every resume, so enabling it elsewhere updates the title and reveals
        // the statistics button when the user comes back.
        Preferences.setPreferredTheme(Home.this.findViewById(R.id.homeRootLayout));
        if (Preferences.isProModeEnabled(this)) {
            setTitle(R.string.app_name_pro);
            this.showDivesStatisticsButton.setVisibility(View.VISIBLE);
        } else {
            setTitle(R.string.app_name);
            this.showDivesStatisticsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Each item gets a numeric and a letter shortcut; returning true lets the menu be shown.
        menu.add(0, MENU_ITEM_SEARCH, 0, R.string.search_menuitem).setShortcut('1', 's').setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, MENU_ITEM_SETTINGS, 0, R.string.preferences_menuitem).setShortcut('2', 'p').setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_ITEM_ABOUT, 0, R.string.about_menuitem).setShortcut('3', 'a').setIcon(android.R.drawable.ic_menu_help);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; only ids that match no case fall through to the superclass result.
        boolean retval = true;
        switch (item.getItemId()) {
        case MENU_ITEM_SEARCH:
            // Asks the framework to start a search from this activity.
            onSearchRequested();
            break;
        case MENU_ITEM_SETTINGS:
            Intent intent = new Intent(getApplicationContext(), Preferences.class);
            startActivity(intent);
            break;
        case MENU_ITEM_ABOUT:
            showDialog(DIALOG_ABOUT);
            break;
        default:
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_ABOUT:
            dialog = createAboutDialog();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    private void showVersionDialog(boolean forced) {
        // Any exception from VersionDialog is logged and swallowed, so a failure never stops
        // onCreate or the About dialog's version button.
        try {
            VersionDialog.show(this, "com.taltara.divelog", R.layout.lt_dlg_version, R.string.lt_dlg_version_text, forced);
        } catch (Exception e) {
            Log.e(TAG, "Unable to show version dialog!", e);
        }
    }

    private Dialog createAboutDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = factory.inflate(R.layout.lt_dlg_about, null);

        TextView aboutText = (TextView) layout.findViewById(R.id.aboutText);

        // Set true only in the branch where pro mode is off; it decides whether the buy button is
        // added below.
        boolean proMode = false;
        if (Preferences.isProModeEnabled(this)) {
            aboutText.setText(R.string.lt_dlg_about_text_pro);
        } else {
            aboutText.setText(R.string.lt_dlg_about_text);
            proMode = true;
        }

        ad.setView(layout);
        ad.setCancelable(true);
        // Empty listener: the button only closes the dialog, which AlertDialog does after a button
        // click.
        ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        ad.setNegativeButton(R.string.lt_dlg_version_caption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showVersionDialog(true);
            }
        });
        // The buy button opens the store page via ACTION_VIEW. If no app can handle the intent,
        // the ActivityNotFoundException is logged and a toast says the store is unavailable.
        if (proMode) {
            ad.setNeutralButton(R.string.lt_dlg_about_buy_caption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_SEARCH_DIVELOGKEY_URI));
                        Home.this.startActivity(goToMarket);
                    } catch (android.content.ActivityNotFoundException e) {
                        Log.e(TAG, "No activity found to start the Google Android Market");
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.lt_dlg_about_market_not_available_msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        ad.setInverseBackgroundForced(true);

        return ad.create();
    }

    /**
     * Each button starts its screen with an explicit intent; the statistics button is wired even
     * while hidden, since onResume only toggles its visibility.
     */
    private void initFunctionButtons() {
        showDivesLogButton = (Button) findViewById(R.id.homeDivesListButton);
        showDivesLogButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DivesList.class);
                startActivity(intent);
            }
        });

        showDivesMapButton = (Button) findViewById(R.id.homeDivesMapButton);
        showDivesMapButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DivesMap.class);
                startActivity(intent);
            }
        });

        showDivesStatisticsButton = (Button) findViewById(R.id.homeDivesStatisticsButton);
        showDivesStatisticsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DivesStatistics.class);
                startActivity(intent);
            }
        });

        exchangeButton = (Button) findViewById(R.id.homeExchangeButton);
        exchangeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Exchange.class);
                startActivity(intent);
            }
        });

        showDiverInfoButton = (Button) findViewById(R.id.homeDiverInfoButton);
        showDiverInfoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DiverEditor.class);
                // Only DiverEditor receives an action, ACTION_VIEW, on its intent; the other
                // screens get none.
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }
        });

    }
}
