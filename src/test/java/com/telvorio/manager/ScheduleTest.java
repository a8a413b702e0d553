package com.telvorio.manager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvorio.api.model.evaluator.ScheduledInterview;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Schedule tab lists the user's live interviews (canceled sessions left out, one row per
 * interview: its first session) by start date;
 * a user with none sees the empty view.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void listsMySessionsByStartDate() {
        Activity dashboard = Dashboards.logIn("erin.evaluator@acme.example", "Evaluate#2026");
        dashboard.getActionBar().setSelectedNavigationItem(DashboardActivity.IDX_SCHEDULE);
        expect(dashboard, Arrays.asList("7011", "7001"));
        assertTrue(!dashboard.findViewById(R.id.group_no_schedule).isShown());
    }

    @Test
    public void noSessionsShowsTheEmptyView() {
        final Activity dashboard = Dashboards.logIn("nina.new@acme.example", "Welcome#2026");
        dashboard.getActionBar().setSelectedNavigationItem(DashboardActivity.IDX_SCHEDULE);
        Dashboards.await("empty view", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return dashboard.findViewById(R.id.group_no_schedule) != null
                        && dashboard.findViewById(R.id.group_no_schedule).isShown();
            }
        });
        assertTrue(sessionIds(dashboard).isEmpty());
    }

    private static List<String> sessionIds(Activity dashboard) {
        List<String> ids = new ArrayList<>();
        ListView list = (ListView) dashboard.findViewById(R.id.listView);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ScheduledInterview) {
                ids.add(((ScheduledInterview) adapter.getItem(i)).id);
            }
        }
        return ids;
    }

    private static void expect(final Activity dashboard, final List<String> ids) {
        if (!AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return sessionIds(dashboard).equals(ids);
            }
        }, Dashboards.WAIT)) {
            throw new AssertionError("expected " + ids + " but was " + sessionIds(dashboard));
        }
    }
}
