/*
 * Navigation screen whose action bar is always set up as a non-root screen. In direct-access-link
 * sessions, both the up button and back log the user out instead of leaving the screen.
 */
package com.telvorio.manager;

import android.os.Bundle;
import android.view.MenuItem;

public class EvaluatorActivity extends AbstractNavigationActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overrides the setup the parent made in onCreate, which treated the screen as the root
        // one when the back stack was empty.
        getUiState().refreshActionBar(getActionBar(), false);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getState().isDirectAccessLinkOnly())
                    getState().logout(this);
                else
                    finish();
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        if (getState().isDirectAccessLinkOnly()) {
            getState().logout(this);
        } else {
            super.onBackPressed();
        }
    }

}
