package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.RatingBar;

import com.telvorio.manager.animation.ExpandableListItemAdapter;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Erin, not yet an evaluator of Dmitri's interview, opens it, expands Q1 and taps its
 * fourth star: the app adds her as evaluator ("Evaluator added"), the server keeps the rating, and
 * reopening the interview shows the four stars again.
 */
@RunWith(RobolectricTestRunner.class)
public class RateQuestionTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** Opens the candidate's interview on Senior Android Engineer; returns the evaluator screen. */
    static Activity openInterview(String name) {
        Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        CandidateInterviewTest.tapCandidate(evaluator, name);
        assertTrue(CandidateInterviewTest.details(evaluator).toString(),
                CandidateInterviewTest.detailsShow(evaluator, name, "Q1: Introduction"));
        return evaluator;
    }

    /** The details list's row of the question with the title, expanded as a tap on it does. */
    static View expandQuestion(final Activity evaluator, final String title) {
        final View[] row = new View[1];
        AppHost.Condition expanded = new AppHost.Condition() {
            @Override
            public boolean holds() {
                row[0] = questionRow(evaluator, title);
                return row[0] != null && ((ExpandableListItemAdapter.ViewHolder) row[0].getTag()).contentParent.isShown();
            }
        };
        if (!expanded.holds()) {
            assertTrue(title + " not listed", row[0] != null);
            AppHost.press(((ExpandableListItemAdapter.ViewHolder) row[0].getTag()).titleView);
        }
        assertTrue(title + " not expanded", AppHost.idleUntil(expanded, PositionCandidatesTest.WAIT));
        return row[0];
    }

    /** The details list's row that shows the question's title now, null if none does. */
    private static View questionRow(Activity evaluator, String title) {
        View v = OtherAnswerTypesTest.withText(CandidateInterviewTest.detailsView(evaluator), title);
        while (v != null && !(v.getTag() instanceof ExpandableListItemAdapter.ViewHolder)) {
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return v;
    }

    /** The candidate's large header; a tap on the small one shows it when a question is open. */
    static View largeHeader(Activity evaluator) {
        View details = CandidateInterviewTest.detailsView(evaluator);
        final View large = details.findViewById(R.id.header_large);
        if (!large.isShown()) {
            // the small header beside it (the neighbours' peeks have small headers too)
            AppHost.press(((View) large.getParent()).findViewById(R.id.header_small));
        }
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return large.isShown();
            }
        }, PositionCandidatesTest.WAIT));
        return large;
    }

    /** Taps the stars on the given one, as a person does. */
    static void tapStar(RatingBar stars, int star) {
        assertTrue("stars not shown", stars.isShown());
        int width = stars.getWidth() - stars.getPaddingLeft() - stars.getPaddingRight();
        float x = stars.getPaddingLeft() + width * (star - 0.5f) / stars.getNumStars();
        float y = stars.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in server answers Erin for the path under /api/v1 (JSON text). */
    static String server(String path) {
        return server(path, "seed-token-erin-0123456789abcdef");
    }

    /** What the stand-in server answers the holder of the token for the path under /api/v1. */
    static String server(String path, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(StandInServerRule.start() + "/api/v1" + path).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the stand-in server's answer for the path satisfies the check. */
    static void awaitServer(final String path, final ServerCheck check) {
        final String[] last = new String[1];
        boolean held = AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                last[0] = server(path);
                try {
                    return check.holds(last[0]);
                } catch (JSONException e) {
                    return false;
                }
            }
        }, PositionCandidatesTest.WAIT);
        assertTrue(path + ": " + last[0], held);
    }

    interface ServerCheck {
        boolean holds(String json) throws JSONException;
    }

    @Test
    public void ratingAQuestionAddsHerAsEvaluatorAndKeepsTheStars() throws JSONException {
        Activity evaluator = openInterview("Dmitri Petrov");
        View q1 = expandQuestion(evaluator, "Q1: Introduction");
        tapStar((RatingBar) q1.findViewById(R.id.answer_stars), 4);

        awaitServer("/positions/2001/interviews/5004/answers/", new ServerCheck() {
            @Override
            public boolean holds(String json) throws JSONException {
                return new JSONArray(json).getJSONObject(0).getJSONObject("myEvaluation").getInt("rating") == 4;
            }
        });
        JSONObject interview = new JSONObject(server("/positions/2001/interviews/5004/"));
        assertTrue(interview.toString(), interview.getJSONObject("myEvaluation").getBoolean("isAssigned"));
        assertEquals("Evaluator added", ShadowToast.getTextOfLatestToast());

        // reopened, the interview shows the server's rating
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Alice Nguyen"));
        openAgain(evaluator, "Dmitri Petrov");
        RatingBar stars = (RatingBar) expandQuestion(evaluator, "Q1: Introduction").findViewById(R.id.answer_stars);
        assertEquals(4f, stars.getRating(), 0f);
    }

    /** Taps the candidate again and waits for her interview. */
    static void openAgain(Activity evaluator, String name) {
        CandidateInterviewTest.tapCandidate(evaluator, name);
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, name, "Q1: Introduction"));
    }
}
