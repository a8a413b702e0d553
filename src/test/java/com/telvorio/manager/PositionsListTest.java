/*
 * Exercises the dashboard's positions list after a login: the first page of 50 with a load-more
 * footer, loading the rest (53 in all), filtering by a search query, and reordering through the
 * sort dialog. A second test checks that the first row lies below the action bar drawn over the
 * content. Every step waits by polling Dashboards.positionTitles under a Dashboards.await
 * condition rather than asserting at once. sortBy opens the sort menu, picks a dialog option and
 * confirms it, then idles the main looper so the reload can start.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toolbar;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Erin's positions (53, 50 a page) on the dashboard: the first page with a
 * load-more footer, the footer loads the rest and goes; the search field filters by title; the
 * sort dialog orders by title or by date.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionsListTest {

    /**
     * One server per class, shared by both tests.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void pagesSearchesAndSortsPositions() {
        final Activity dashboard = Dashboards.logIn("erin.evaluator@acme.example", "Evaluate#2026");
        assertTrue(dashboard instanceof DashboardActivity);
        Dashboards.await(dashboard, "first page", new AppHost.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) dashboard.findViewById(R.id.listView);
                // The wait needs both the 50 titles and the footer, because the footer can appear
                // at a different moment from the rows.
                return Dashboards.positionTitles(dashboard).size() == 50 && list.getFooterViewsCount() == 1;
            }
        });
        ListView list = (ListView) dashboard.findViewById(R.id.listView);
        assertEquals(Dashboards.positionTitles(dashboard).toString(), 1, list.getFooterViewsCount());

        // the footer loads the next page
        int footer = list.getAdapter().getCount() - 1;
        // The footer is counted in the adapter after the data rows, so its position is getCount()
        // - 1; getView builds a view to pass with the click.
        list.performItemClick(list.getAdapter().getView(footer, null, list), footer, footer);
        Dashboards.await("second page", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return Dashboards.positionTitles(dashboard).size() == 53;
            }
        });
        // With all 53 loaded there is no further page, so the footer is removed.
        assertEquals(0, ((ListView) dashboard.findViewById(R.id.listView)).getFooterViewsCount());

        // search by title
        SearchView search = Dashboards.find(dashboard, SearchView.class);
        // Passing false does not submit the query, so the list must filter as the text changes.
        search.setQuery("engineer", false);
        Dashboards.await("filtered", new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The lower-case query matches "Engineer" and "Engineering", so this count also
                // shows that the filter ignores case.
                return Dashboards.positionTitles(dashboard).size() == 2;
            }
        });
        List<String> titles = Dashboards.positionTitles(dashboard);
        assertTrue(titles.toString(), titles.contains("Senior Android Engineer"));
        assertTrue(titles.toString(), titles.contains("Engineering Manager (Live)"));

        // Clearing the query must bring back all 53 loaded titles.
        search.setQuery("", false);
        Dashboards.await(dashboard, "unfiltered", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return Dashboards.positionTitles(dashboard).size() == 53;
            }
        });

        // by title the server's first page is all archived roles; by date the newest come first
        sortBy(dashboard, 0);
        Dashboards.await(dashboard, "by title", new AppHost.Condition() {
            @Override
            public boolean holds() {
                List<String> titles = Dashboards.positionTitles(dashboard);
                // Only 50 titles remain after sorting, so a new sort reloads from the first page
                // and drops the rows loaded earlier.
                return titles.size() == 50 && titles.get(0).equals("Archived role 01")
                        && titles.get(49).equals("Archived role 50");
            }
        });
        sortBy(dashboard, 1);
        Dashboards.await(dashboard, "by date", new AppHost.Condition() {
            @Override
            public boolean holds() {
                List<String> titles = Dashboards.positionTitles(dashboard);
                // The first four titles are compared in order; the list still holds only one page.
                return titles.size() == 50 && titles.subList(0, 4).equals(Arrays.asList("Engineering Manager (Live)",
                        "Customer Support Specialist", "Senior Android Engineer", "Archived role 01"));
            }
        });
        // After the re-sort the list holds one page again, so the load-more footer is back.
        assertEquals(1, ((ListView) dashboard.findViewById(R.id.listView)).getFooterViewsCount());
    }

    @Test
    public void theFirstRowStartsBelowTheShownActionBar() {
        final Activity dashboard = Dashboards.logIn("erin.evaluator@acme.example", "Evaluate#2026");
        Dashboards.await(dashboard, "rows", new AppHost.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) dashboard.findViewById(R.id.listView);
                return list != null && list.getChildCount() > 0;
            }
        });
        // the window lays the bar over the content (FEATURE_ACTION_BAR_OVERLAY)
        assertTrue(dashboard.getActionBar().isShowing());
        Rect bar = new Rect(), row = new Rect();
        Dashboards.find(dashboard, Toolbar.class).getGlobalVisibleRect(bar);
        ((ListView) dashboard.findViewById(R.id.listView)).getChildAt(0).getGlobalVisibleRect(row);
        // Both rectangles are in global coordinates, so the first row's top must be at or below
        // the bar's bottom even though the bar overlays the content.
        assertTrue(row + " under " + bar, row.top >= bar.bottom);
    }

    private static void expect(final Activity dashboard, final List<String> titles) {
        Dashboards.await(dashboard, "expected " + titles, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return Dashboards.positionTitles(dashboard).equals(titles);
            }
        });
    }

    private static void sortBy(Activity dashboard, int option) {
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_sort));
        // The condition never holds, so this just idles the main looper up to the 100 bound so the
        // dialog can appear; the result is ignored.
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, 100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A click with a null view selects the option by index: the test uses 0 for title and 1
        // for date.
        dialog.getListView().performItemClick(null, option, option);
        AppHost.press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Another never-true wait idles up to 300 so the confirmed sort can begin reloading; the
        // caller's await then checks the outcome.
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, 300);
    }
}
