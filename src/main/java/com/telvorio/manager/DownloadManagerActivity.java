/*
 * Shows the download manager list under an action bar with an up button. The up button finishes
 * the activity. The settings menu item opens the download settings dialog, and other items go to
 * the superclass.
 */
package com.telvorio.manager;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.telvorio.manager.fragments.DownloadManagerFragment;
import com.telvorio.manager.fragments.DownloadSettingsFragment;

public class DownloadManagerActivity extends SyncActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setTitle(R.string.manage_downloads);

        // Added only into an empty container, so a recreated activity keeps its restored fragment
        // instead of adding a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new DownloadManagerFragment(), "frag_download_manager")
                    .commit();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download_manager_menu, menu);
        return true;
    }

    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_settings:
                DownloadSettingsFragment fragSettings = new DownloadSettingsFragment();
                // Each tap creates a new settings fragment and shows it as a dialog under a fixed
                // tag.
                fragSettings.show(getSupportFragmentManager(), "frag_download_settings");
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
