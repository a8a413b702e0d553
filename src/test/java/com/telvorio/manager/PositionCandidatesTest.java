/*
 * Drives the app from its launch screen through login and the dashboard into the evaluator screen
 * of a named position, then checks the candidate list and the question texts shown beside it.
 * openPosition logs in, or skips the login when the session is already open, then polls the
 * dashboard's adapter for the Position row with the wanted title, clicks it and returns the
 * activity that click started. openSeniorAndroidEngineer adds a wait for exactly four candidates.
 * candidates and shows read the screen back for the assertions. The other test classes in the
 * package reuse these static helpers and WAIT.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the launcher Erin logs in, taps "Senior Android Engineer" on the dashboard: the
 * evaluator screen lists the position's candidates.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionCandidatesTest {

    /**
     * Bound passed to every AppHost.idleUntil call here and by the other tests that reuse it; each
     * caller checks idleUntil's boolean result.
     */
    static final long WAIT = 30000;

    /**
     * A class rule, so all tests of this class share one server and whatever state it keeps
     * between them.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** Logs Erin in from the launcher and opens the position with the title; returns its screen. */
    static Activity openPosition(String title) {
        final Activity login = AppHost.launch();
        final TextView email = (TextView) login.findViewById(R.id.email_edit);
        // a login an earlier test of this JVM left in the app's process state goes straight on
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Either the email field has appeared or the login screen has already started its
                // successor, so both a fresh and a kept login end this wait.
                return email.isShown() || AppHost.started(login).holds();
            }
        }, WAIT);
        // Credentials are typed only when the login screen has not moved on by itself.
        if (!AppHost.started(login).holds()) {
            final TextView password = (TextView) login.findViewById(R.id.password_edit);
            View button = login.findViewById(R.id.login_button);
            AppHost.type(email, "erin.evaluator@acme.example");
            AppHost.press(button);
            // The login takes two steps on the same button: the password field shows only after
            // the email is submitted.
            assertTrue(AppHost.idleUntil(new AppHost.Condition() {
                @Override
                public boolean holds() {
                    return password.isShown();
                }
            }, WAIT));
            AppHost.type(password, "Evaluate#2026");
            AppHost.press(button);
            // Once login has started the next activity, AppHost.next(login) can fetch it as the
            // dashboard.
            assertTrue(AppHost.idleUntil(AppHost.started(login), WAIT));
        }
        final Activity dashboard = AppHost.next(login);
        // A one-element array lets the anonymous condition report the found position; it stays -1
        // until a title matches.
        final int[] row = {-1};
        final String wanted = title;
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) dashboard.findViewById(R.id.listView);
                ListAdapter adapter = list == null ? null : list.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    // The instanceof check skips adapter items that are not Position, so a footer
                    // or other extra row cannot match.
                    if (adapter.getItem(i) instanceof Position && wanted.equals(((Position) adapter.getItem(i)).title)) {
                        row[0] = i;
                        return true;
                    }
                }
                return false;
            }
        }, WAIT));
        ListView list = (ListView) dashboard.findViewById(R.id.listView);
        // getChildAt counts only the laid-out children, so the adapter position is shifted by the
        // first visible one: row 7 with position 5 first visible is child 2.
        list.performItemClick(list.getChildAt(row[0] - list.getFirstVisiblePosition()), row[0], row[0]);
        assertTrue(AppHost.idleUntil(AppHost.started(dashboard), WAIT));
        Activity evaluator = AppHost.next(dashboard);
        // On a wrong activity type the failure message names the activity that did start.
        assertTrue(String.valueOf(evaluator), evaluator instanceof EvaluatorActivity);
        return evaluator;
    }

    /** Opens "Senior Android Engineer" and waits until the list holds its 4 candidates; returns its screen. */
    static Activity openSeniorAndroidEngineer() {
        final Activity evaluator = openPosition("Senior Android Engineer");
        // On timeout this throws with the names actually listed, not a bare assertion failure.
        if (!AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return candidates(evaluator).size() == 4;
            }
        }, WAIT)) {
            throw new AssertionError("not 4 candidates: " + candidates(evaluator));
        }
        return evaluator;
    }

    /** Waits until the screen shows all the texts. */
    static boolean shows(final Activity activity, final String... texts) {
        return AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // containsAll ignores order and extra texts, so the screen may show more than
                // asked for.
                return AppHost.visibleTexts(activity.getWindow().getDecorView()).containsAll(Arrays.asList(texts));
            }
        }, WAIT);
    }

    /** The names in the candidate list, in its order. */
    static List<String> candidates(Activity evaluator) {
        List<String> names = new ArrayList<>();
        ListView list = (ListView) evaluator.findViewById(R.id.listView);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only Interview items give names; other adapter items are skipped.
            if (adapter.getItem(i) instanceof Interview) {
                Interview interview = (Interview) adapter.getItem(i);
                names.add(interview.firstName + " " + interview.lastName);
            }
        }
        return names;
    }

    @Test
    public void openingAPositionListsItsCandidatesAndTheQuestions() {
        Activity evaluator = openSeniorAndroidEngineer();
        List<String> names = candidates(evaluator);
        // Together with the size check below, this requires exactly these four names in any order.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Alice Nguyen", "Bob Martins", "Carla Diaz", "Dmitri Petrov")));
        assertEquals(names.toString(), 4, names.size());
        // the group's sections and questions load for the candidate shown beside the list
        boolean shown = shows(evaluator, "Technical", "Q1: Introduction", "Q4: Sum", "Senior Android Engineer");
        // On failure the message lists every visible text so the missing one can be seen.
        assertTrue(AppHost.visibleTexts(evaluator.getWindow().getDecorView()).toString(), shown);
    }
}
