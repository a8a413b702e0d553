package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Erin has Fatima's interview open when the network goes: the screen tells her so, the
 * rating she gives waits with its count on the overlay, and reaches the server once the network
 * is back.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOfflineTest {

    /**
     * As a class rule the server and the "telvorio.server" property are set up once for the class,
     * before Robolectric creates the test's application.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** The network turns to the type (ConnectivityManager.TYPE_*) or off; Android broadcasts it. */
    static void network(Activity activity, Integer type) {
        DownloadPositionTest.network(type);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A condition that always holds, with a zero timeout, makes idleUntil run the main looper
        // once and return, so the broadcast is delivered before the caller checks.
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return true;
            }
        }, 0);
    }

    @After
    public void tearDown() {
        // Waits out the sync requests this test started, so none of them reports into the screens
        // of the next test.
        AppHost.settle();
    }

    /** The candidate's large header, opened with a tap on the small one if a question is open. */
    static View largeHeader(Activity evaluator) {
        final View details = CandidateInterviewTest.detailsView(evaluator);
        final View large = details.findViewById(R.id.header_large);
        View small = details.findViewById(R.id.header_small);
        // The small header is tapped only when it shows and the large one does not; otherwise the
        // large one is awaited as it is.
        if (!large.isShown() && small.isShown()) {
            AppHost.press(small);
        }
        // Besides being shown, the header must be laid out: tapStar places its touch from the
        // bar's width and height, and a zero size would put every tap at the edge.
        Dashboards.await("no large header", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return large.isShown() && large.getHeight() > 0;
            }
        });
        return large;
    }

    /** A finger taps the star (1 = first) of the rating bar. */
    static void tapStar(RatingBar bar, int star) {
        assertTrue(bar.isShown() && bar.isEnabled());
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // The touch lands in the middle of the chosen star; with five stars, paddings of 10 and
        // 200 px between them, star 4 gives x = 10 + 200 * 3.5 / 5 = 150.
        float x = bar.getPaddingLeft() + width * (star - 0.5f) / bar.getNumStars();
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A DOWN and an UP at the same point, 50 ms apart, make a tap the bar takes as a rating.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Erin's rating of Fatima as the app holds it. */
    private static int rating() {
        Interview fatima = AppState.getInstance().getGraph().getInterview("5012");
        // With no evaluation of Erin's yet, the rating counts as 0.
        return fatima.myEvaluation == null ? 0 : fatima.myEvaluation.getRating();
    }

    static List<String> texts(Activity activity) {
        return AppHost.visibleTexts(activity.getWindow().getDecorView());
    }

    @Test
    public void aRatingGivenOfflineWaitsWithItsCountAndSyncsWhenTheNetworkReturns() {
        // The app starts online, so the position and the candidate load from the server.
        DownloadPositionTest.network(ConnectivityManager.TYPE_WIFI);
        final Activity evaluator = PositionCandidatesTest.openPosition("Customer Support Specialist");
        CandidateInterviewTest.tapCandidate(evaluator, "Fatima Khan");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Fatima Khan"));

        // A null type turns the network off.
        network(evaluator, null);
        assertTrue(AppState.getInstance().isOfflineMode());
        assertTrue(texts(evaluator).toString(), texts(evaluator).contains(evaluator.getString(R.string.will_sync_when_network_returns)));

        tapStar((RatingBar) largeHeader(evaluator).findViewById(R.id.answer_stars), 4);
        // The overlay's text for exactly one waiting request.
        final String pending = evaluator.getString(R.string._pending_requests, 1);
        Dashboards.await("no pending count: " + texts(evaluator), new AppHost.Condition() {
            @Override
            public boolean holds() {
                return texts(evaluator).contains(pending);
            }
        });
        assertEquals(2, rating());

        network(evaluator, ConnectivityManager.TYPE_WIFI);
        Dashboards.await("the rating did not sync: " + texts(evaluator), new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Both have to hold: the count gone from the screen and the app holding the rating
                // of 4 stars.
                return !texts(evaluator).contains(pending) && rating() == 4;
            }
        });
        assertTrue(AppState.getInstance().getFailedSyncRequests().isEmpty());
    }
}
