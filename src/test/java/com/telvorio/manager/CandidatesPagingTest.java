package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Paging: "Archived role 01" has 105 candidates, the app asks for 50 a page. Erin scrolls
 * to the end of the list and taps "Load more" until it is gone: each tap shows the next page's
 * candidates at the end of the list, until all 105 are listed once.
 */
@RunWith(RobolectricTestRunner.class)
public class CandidatesPagingTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** Waits until the list stops growing (pages already asked for have arrived); returns its size. */
    private static int settled(final Activity evaluator) {
        while (true) {
            final int size = PositionCandidatesTest.candidates(evaluator).size();
            if (!AppHost.idleUntil(new AppHost.Condition() {
                @Override
                public boolean holds() {
                    return PositionCandidatesTest.candidates(evaluator).size() != size;
                }
            }, 3000)) {
                return size;
            }
        }
    }

    /** Whether a visible text of the screen names the candidate. */
    private static boolean showsName(Activity evaluator, String name) {
        for (String text : AppHost.visibleTexts(evaluator.getWindow().getDecorView())) {
            if (text.contains(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void scrollingToLoadMoreShowsTheNextPages() {
        final Activity evaluator = PositionCandidatesTest.openPosition("Archived role 01");
        final ListView list = (ListView) evaluator.findViewById(R.id.listView);
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return PositionCandidatesTest.candidates(evaluator).size() >= 50 && list.getFooterViewsCount() == 1;
            }
        }, PositionCandidatesTest.WAIT));
        for (int taps = 0; list.getFooterViewsCount() == 1 && taps < 3; taps++) {
            final int size = settled(evaluator);
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(PositionCandidatesTest.shows(evaluator, "Load more"));
            assertTrue(showsName(evaluator, PositionCandidatesTest.candidates(evaluator).get(size - 1)));
            int footer = list.getCount() - 1;
            list.performItemClick(list.getChildAt(footer - list.getFirstVisiblePosition()), footer, footer);
            assertTrue(AppHost.idleUntil(new AppHost.Condition() {
                @Override
                public boolean holds() {
                    return PositionCandidatesTest.candidates(evaluator).size() > size;
                }
            }, PositionCandidatesTest.WAIT));
            assertEquals(Math.min(size + 50, 105), settled(evaluator));
        }
        List<String> names = PositionCandidatesTest.candidates(evaluator);
        assertEquals(105, new HashSet<>(names).size());
        // the last page was short: nothing more to load, the last candidate at the end
        assertEquals(0, list.getFooterViewsCount());
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsName(evaluator, names.get(104)));
    }

    /** The position's cache state (read on the main thread) while a sync thread adds pages to its list. */
    @Test
    public void cacheStateIsReadWhileAPageArrives() throws Exception {
        final JsonGraph graph = AppState.getInstance().getGraph();
        final Position position = new Position(new JSONObject("{\"id\": \"2999\"}"));
        final List<Interview> page = Collections.singletonList(new Interview(position, new JSONObject("{\"id\": \"1\"}")));
        Thread sync = new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 20000; i++) {
                    graph.getSortedLists().getSortedInterviews(position).addData(page, ComparatorUtils.SortType.DATE);
                }
            }
        };
        sync.start();
        while (sync.isAlive()) {
            position.getCache().getState(graph);
        }
    }
}
