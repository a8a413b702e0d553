package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.fragments.EvaluationListFragment;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;
import com.telvorio.manager.views.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Evaluations tab lists Erin's evaluations to do (4) and completed (2), newest
 * first, all on one page (no load-more footer); the completed tab shows the others; the search
 * field filters by candidate; the sort dialog orders by name.
 */
@RunWith(RobolectricTestRunner.class)
public class EvaluationsListTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void listsToDoAndCompletedSearchesAndSorts() {
        final Activity dashboard = Dashboards.logIn("erin.evaluator@acme.example", "Evaluate#2026");
        dashboard.getActionBar().setSelectedNavigationItem(DashboardActivity.IDX_EVALUATIONS);
        expect(dashboard, false, Arrays.asList("5022", "5003", "5011", "5002"));
        assertEquals(0, list(dashboard, false).getFooterViewsCount());

        AppHost.press(dashboard.findViewById(R.id.completed));
        expect(dashboard, true, Arrays.asList("5012", "5001"));
        AppHost.press(dashboard.findViewById(R.id.todo));

        SearchView search = Dashboards.find(dashboard, SearchView.class);
        search.setQuery("carla", false);
        expect(dashboard, false, Arrays.asList("5003"));
        search.setQuery("", false);
        expect(dashboard, false, Arrays.asList("5022", "5003", "5011", "5002"));

        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_sort));
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null;
            }
        }, Dashboards.WAIT);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        AppHost.press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        expect(dashboard, false, Arrays.asList("5002", "5003", "5011", "5022"));
        expect(dashboard, true, Arrays.asList("5001", "5012"));
    }

    /** A completed row is reused for positions that show one, the other, then both options. */
    @Test
    public void aReusedRowPutsTheDecisionBackUnderTheStars() throws Exception {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.item_evaluation_completed, null);
        ViewUtils.loadEvaluationDetails(null, row, null, position(false, true), "Undecided");
        ViewUtils.loadEvaluationDetails(null, row, null, position(true, false), "Undecided");
        ViewUtils.loadEvaluationDetails(null, row, null, position(true, true), "Undecided");
        RelativeLayout.LayoutParams text = (RelativeLayout.LayoutParams) row.findViewById(R.id.recommendation).getLayoutParams();
        RelativeLayout.LayoutParams stars = (RelativeLayout.LayoutParams) row.findViewById(R.id.answer_stars).getLayoutParams();
        assertEquals(R.id.answer_stars, text.getRule(RelativeLayout.BELOW));
        assertEquals(0, text.getRule(RelativeLayout.CENTER_IN_PARENT));
        assertEquals(0, stars.getRule(RelativeLayout.CENTER_IN_PARENT));
    }

    private static Position position(boolean ratings, boolean recommendations) throws Exception {
        return new Position(new JSONObject().put("ratingMax", 5).put("features", new JSONObject()
                .put("ratings", new JSONObject().put("allow", ratings))
                .put("recommendations", new JSONObject().put("allow", recommendations))));
    }

    private static ListView list(Activity dashboard, boolean completed) {
        Fragment group = ((FragmentActivity) dashboard).getSupportFragmentManager().findFragmentByTag("frag_evaluations");
        for (Fragment page : group.getChildFragmentManager().getFragments()) {
            if (page instanceof EvaluationListFragment && ((EvaluationListFragment) page).isCompleted() == completed
                    && page.getView() != null) {
                return (ListView) page.getView().findViewById(R.id.listView);
            }
        }
        return null;
    }

    private static List<String> interviewIds(Activity dashboard, boolean completed) {
        List<String> ids = new ArrayList<>();
        ListView list = list(dashboard, completed);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Evaluation) {
                ids.add(((Evaluation) adapter.getItem(i)).interviewId);
            }
        }
        return ids;
    }

    private static void expect(final Activity dashboard, final boolean completed, final List<String> ids) {
        if (!AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return interviewIds(dashboard, completed).equals(ids);
            }
        }, Dashboards.WAIT)) {
            throw new AssertionError("expected " + ids + " but was " + interviewIds(dashboard, completed));
        }
    }
}
