package com.telvorio.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.ScheduledInterview;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A tap on a scheduled live interview downloads it and opens its welcome screen; a
 * live-joinable candidate row with an invalid code, or one the server does not know, tells the
 * code is invalid.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinLiveInterviewTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void seed() {
        StandInServerRule.reset();
    }

    /** Waits for the row whose item the finder picks and taps it. */
    static void tapRow(final Activity activity, final Class<?> type, final String id) {
        final int[] row = {-1};
        Dashboards.await("no row " + id, new AppHost.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) activity.findViewById(R.id.listView);
                ListAdapter adapter = list == null ? null : list.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    Object item = adapter.getItem(i);
                    if (type.isInstance(item) && id.equals(item instanceof Interview ? ((Interview) item).id
                            : ((ScheduledInterview) item).id)) {
                        row[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        ListView list = (ListView) activity.findViewById(R.id.listView);
        list.setSelection(row[0]);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(row[0] - list.getFirstVisiblePosition()), row[0], row[0]);
    }

    @Test
    public void scheduleRowOpensTheWelcomeScreen() {
        Activity dashboard = Dashboards.logIn("erin.evaluator@acme.example", "Evaluate#2026");
        dashboard.getActionBar().setSelectedNavigationItem(DashboardActivity.IDX_SCHEDULE);
        tapRow(dashboard, ScheduledInterview.class, "7001");
        Dashboards.await("no welcome screen", AppHost.started(dashboard));
        Activity welcome = AppHost.next(dashboard);
        assertTrue(String.valueOf(welcome), welcome instanceof LiveWelcomeActivity);
        String texts = AppHost.visibleTexts(welcome.getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains("Erin Evans") && texts.contains("Live interview: Engineering Manager (Live)"));
    }

    @Test
    public void candidateRowWithAnInvalidOrUnknownCodeTellsTheCodeIsInvalid() {
        final Activity evaluator = PositionCandidatesTest.openPosition("Engineering Manager (Live)");
        final String invalid = evaluator.getString(R.string.dlgInvalidCodeTitle);
        tapRow(evaluator, Interview.class, "5026");
        assertTrue(ShadowToast.showedToast(invalid));
        ShadowToast.reset();
        tapRow(evaluator, Interview.class, "5025");
        Dashboards.await("no invalid-code toast", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.showedToast(invalid);
            }
        });
        assertFalse("the download progress dialog still shows", ShadowDialog.getLatestDialog().isShowing());
    }
}
