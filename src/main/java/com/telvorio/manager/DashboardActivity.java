/*
 * Turns the shared navigation screen's action bar into a three-item dropdown whose selection swaps
 * the fragment in the container. The selected index is kept in the shared UI state and is also
 * saved in the instance bundle while the bar is in list mode. Choosing the index that is already
 * stored does nothing. Each real change logs an analytics event naming the tab and reuses a
 * fragment still registered under that tab's tag, otherwise it creates a new one.
 */
package com.telvorio.manager;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ArrayAdapter;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.manager.fragments.EvaluationListGroupFragment;
import com.telvorio.manager.fragments.PositionsFragment;
import com.telvorio.manager.fragments.ScheduleFragment;

/**
 * Top-level navigation containing a spinner pop up with names such as: positions, evaluations...
 * Switches contents of the container
 */
public class DashboardActivity
        extends AbstractNavigationActivity
        implements
        ActionBar.OnNavigationListener,
        FragmentManager.OnBackStackChangedListener {

    /**
     * Dropdown positions; they must match the order of the strings given to the adapter in
     * onCreate.
     */
    public static final int IDX_POSITIONS = 0;
    public static final int IDX_EVALUATIONS = 1;
    public static final int IDX_SCHEDULE = 2;

    /**
     * Bundle key under which the selected dropdown index is saved and restored.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

    private static final String TAG = "DashboardActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the action bar to show a dropdown list.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Set up the dropdown list navigation in the action bar.
        actionBar.setListNavigationCallbacks(
                // Specify a SpinnerAdapter to populate the dropdown list.
                new ArrayAdapter<>(
                        actionBar.getThemedContext(),
                        R.layout.view_nav_dropdown_item,
                        android.R.id.text1,
                        new String[]{
                                getString(R.string.positions),
                                getString(R.string.evaluations),
                                getString(R.string.schedule)
                        }),
                this);
        // The dropdown starts on the index stored in the shared UI state rather than on the first
        // item.
        actionBar.setSelectedNavigationItem(getState().getUiState().getSelectedNavDropdown());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the previously serialized current dropdown position.
        super.onRestoreInstanceState(savedInstanceState);
        // The key is present only when onSaveInstanceState ran with the bar in list mode.
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            getActionBar().setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Serialize the current dropdown position.
        super.onSaveInstanceState(outState);
        // Nothing is saved in other navigation modes, where the selected index is not a dropdown
        // position.
        if (getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
        }
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // The stored index is updated before the early return, and an unchanged selection leaves
        // the container as it is. Example: with 1 stored, picking 1 starts no transaction, while
        // picking 2 replaces the container with the schedule fragment.
        boolean changed = position != getState().getUiState().getSelectedNavDropdown();
        getState().getUiState().setSelectedNavDropdown(position);

        if (!changed) return true;

        Fragment frag = null;
        String tag = null;

        AnalyticsEvent analyticsEvent = new AnalyticsEvent("Main Tab Changed");
        switch (position) {
            case IDX_POSITIONS:
                analyticsEvent.addProperty("Tab", "Positions");
                tag = "frag_positions";
                // A fragment still registered under this tag is reused; otherwise a new one is
                // created.
                frag = getSupportFragmentManager().findFragmentByTag(tag);
                if (frag == null)
                    frag = new PositionsFragment();
                break;
            case IDX_EVALUATIONS:
                analyticsEvent.addProperty("Tab", "Evaluations");
                tag = "frag_evaluations";
                frag = getSupportFragmentManager().findFragmentByTag(tag);
                if (frag == null)
                    frag = new EvaluationListGroupFragment();
                break;
            case IDX_SCHEDULE:
                analyticsEvent.addProperty("Tab", "Schedule");
                tag = "frag_schedule";
                frag = getSupportFragmentManager().findFragmentByTag(tag);
                if (frag == null)
                    frag = new ScheduleFragment();
        }
        // Logged after the switch so the event carries the chosen tab name.
        Analytics.getInstance().logEvent(analyticsEvent);

        // The transaction is not added to the back stack, so back does not step through earlier
        // tabs.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, frag, tag)
                .commit();

        return true;
    }
}
