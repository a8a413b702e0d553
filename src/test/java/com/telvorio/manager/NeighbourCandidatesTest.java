package com.telvorio.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;
import com.telvorio.manager.views.PullOutListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On a candidate's interview Erin pulls the question list past its end: the next candidate
 * who took the interview opens; pulled past its top, the previous one opens again. The invited
 * candidate (nothing to watch) is skipped, and a short pull opens nobody.
 */
@RunWith(RobolectricTestRunner.class)
public class NeighbourCandidatesTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /**
     * Drags a finger on the details list from one height to another and lifts it; a pull past the
     * end starts on the bottom row, below the question rows' buttons.
     */
    private static void drag(Activity evaluator, boolean toEnd, int fromY, int toY) {
        PullOutListView details = (PullOutListView) CandidateInterviewTest.detailsView(evaluator).findViewById(R.id.listView);
        ListView list = details.getWrappedList();
        if (toEnd) {
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0);
        MotionEvent start = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, fromY, 0);
        start.addBatch(t + 20, 100, fromY, 1, 1, 0);
        MotionEvent pull = MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 100, toY, 0);
        pull.addBatch(t + 40, 100, toY, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, toY, 0);
        for (MotionEvent event : new MotionEvent[]{down, start, pull, up}) {
            list.dispatchTouchEvent(event);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the header of the details names the candidate (scrolled off or not). */
    private static void opened(final Activity evaluator, final String name) {
        final List<String> header = new ArrayList<>();
        assertTrue(name + " not opened: " + header, AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                header.clear();
                View details = CandidateInterviewTest.detailsView(evaluator);
                View large = details == null ? null : details.findViewById(R.id.header_large);
                header.add(large == null ? null : ((TextView) large.findViewById(R.id.title)).getText().toString());
                return header.contains(name);
            }
        }, PositionCandidatesTest.WAIT));
    }

    @Test
    public void pullingPastTheEndsOpensTheNextAndThePreviousCandidate() {
        final Activity evaluator = PositionCandidatesTest.openSeniorAndroidEngineer();
        // the list's order is random: the candidates with an interview to watch, in that order
        List<String> watchable = new ArrayList<>(PositionCandidatesTest.candidates(evaluator));
        watchable.remove("Carla Diaz");
        CandidateInterviewTest.tapCandidate(evaluator, watchable.get(1));
        opened(evaluator, watchable.get(1));

        // a short pull snaps back
        drag(evaluator, true, 460, 440);
        opened(evaluator, watchable.get(1));

        drag(evaluator, true, 460, 0);
        opened(evaluator, watchable.get(2));

        drag(evaluator, false, 10, 400);
        opened(evaluator, watchable.get(1));
    }

    /** The last candidate, tapped back on the list after the first, has no next one. */
    @Test
    public void theLastCandidateKeepsNoNextOneOfTheCandidateBefore() {
        final Activity evaluator = PositionCandidatesTest.openSeniorAndroidEngineer();
        List<String> watchable = new ArrayList<>(PositionCandidatesTest.candidates(evaluator));
        watchable.remove("Carla Diaz");
        CandidateInterviewTest.tapCandidate(evaluator, watchable.get(0));
        opened(evaluator, watchable.get(0));
        evaluator.onBackPressed();
        CandidateInterviewTest.tapCandidate(evaluator, watchable.get(2));
        opened(evaluator, watchable.get(2));

        drag(evaluator, true, 460, 0);
        AppHost.settle();
        opened(evaluator, watchable.get(2));
    }
}
