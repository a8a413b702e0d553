/*
 * Notes screen built on the sync activity. It shows a notes fragment made from the intent extras,
 * under an up button and the comments title. On finishing, it tells that fragment to abandon its
 * texture before the activity closes.
 */
package com.telvorio.manager;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.telvorio.manager.fragments.NotesFragment;

//TODO: get activity references in a safe way and test this better

public class NotesActivity extends SyncActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setTitle(R.string.comments);
        // Adds the fragment only when the container is empty, so a recreated activity keeps the
        // restored fragment instead of stacking a second one.
        if(getSupportFragmentManager().findFragmentById(R.id.container) == null){
            getSupportFragmentManager().beginTransaction().replace(R.id.container,NotesFragment.newInstance(getIntent().getExtras()),"frag_notes").commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void finish() {
        // Found by the tag given at creation; null if the fragment was never added.
        NotesFragment fragment = (NotesFragment) getSupportFragmentManager().findFragmentByTag("frag_notes");
        if (fragment != null) {
            fragment.onAbandonTexture();
        }
        super.finish();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the screen through finish(), so the same fragment cleanup runs.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onMenuItemSelected(featureId,item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
