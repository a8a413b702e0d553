/*
 * Checks that the dashboard's dropdown switches tabs and that the chosen tab survives both storage
 * and a relaunch. After login it waits for Positions, then selects Evaluations and Schedule in
 * turn, waiting each time for the matching fragment to show. It reads the stored choice through a
 * fresh UiState, then finishes the dashboard and launches again, expecting the launcher to forward
 * to a dashboard that opens on Schedule. awaitTab is the only wait and polls the fragment in the
 * container.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.manager.fragments.EvaluationListGroupFragment;
import com.telvorio.manager.fragments.PositionsFragment;
import com.telvorio.manager.fragments.ScheduleFragment;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard's dropdown switches between Positions, Evaluations and Schedule; the
 * choice is stored, so a restarted app (its UI state read again from storage) and the next launch
 * open the same tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchTabsTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void dropdownSwitchesTabsAndTheChoiceIsKept() {
        Activity dashboard = Dashboards.logIn("erin.evaluator@acme.example", "Evaluate#2026");
        awaitTab(dashboard, PositionsFragment.class);

        // The fragment swap does not finish at once, so awaitTab waits for it.
        dashboard.getActionBar().setSelectedNavigationItem(DashboardActivity.IDX_EVALUATIONS);
        awaitTab(dashboard, EvaluationListGroupFragment.class);
        dashboard.getActionBar().setSelectedNavigationItem(DashboardActivity.IDX_SCHEDULE);
        awaitTab(dashboard, ScheduleFragment.class);
        // A new UiState is built from AppState, so the check reads what was kept rather than the
        // activity's own fields.
        assertEquals(DashboardActivity.IDX_SCHEDULE, new UiState(AppState.getInstance()).getSelectedNavDropdown());

        // launched again, the stored session opens the dashboard on the same tab
        dashboard.finish();
        Activity login = AppHost.launch();
        // AppHost.started(login) holds once the launcher has started another activity, here the
        // dashboard from the stored session.
        assertTrue(AppHost.idleUntil(AppHost.started(login), Dashboards.WAIT));
        Activity again = AppHost.next(login);
        assertTrue(again instanceof DashboardActivity);
        awaitTab(again, ScheduleFragment.class);
        assertEquals(DashboardActivity.IDX_SCHEDULE, again.getActionBar().getSelectedNavigationIndex());
    }

    /**
     * The fragment's simple name is the message Dashboards.await reports.
     */
    private static void awaitTab(final Activity dashboard, final Class<? extends Fragment> tab) {
        Dashboards.await(tab.getSimpleName(), new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The cast is needed for the support fragment manager; isVisible also rules out a
                // fragment that is attached but not shown yet.
                Fragment shown = ((FragmentActivity) dashboard).getSupportFragmentManager().findFragmentById(R.id.container);
                return tab.isInstance(shown) && shown.isVisible();
            }
        });
    }
}
