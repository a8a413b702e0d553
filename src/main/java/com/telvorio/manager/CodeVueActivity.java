/*
 * Shows a CodeVueFragment built from the launching intent's extras, under an action bar with an up
 * button and a title made from the language and score extras. The up button finishes the activity.
 */
package com.telvorio.manager;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.telvorio.manager.fragments.CodeVueFragment;

public class CodeVueActivity extends SyncActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        String language = getIntent().getStringExtra("language");
        String score = getIntent().getStringExtra("score");

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setTitle(getString(R.string.language_and_score, language, score));

        // The fragment is added only into an empty container, so a recreated activity keeps its
        // restored fragment instead of stacking a new one.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CodeVueFragment.newInstance(getIntent().getExtras()), "frag_codevue")
                    .commit();
        }
    }

    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
