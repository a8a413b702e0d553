/*
 * Logs in as Ivan, accepts the account banner and waits for the live position to be listed. It
 * then opens Lena's interview and adds a note through the large header's notes popup. The note is
 * checked twice. First it must appear in the server's comments for interview 5202 of position
 * 2201, fetched with the session's auth token. Then it must reappear in the popup, with the
 * author's name, after the position screen is left and reopened from the dashboard. openLena and
 * openNotes serve both passes, so the second pass retraces the first.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ivan (live position rated per interview, notes on) opens Lena's finished interview,
 * taps the header's notes and adds one: the server keeps it on the interview, and after a
 * refresh the header's notes list it with his name.
 */
@RunWith(RobolectricTestRunner.class)
public class CandidateNotesTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** Taps the large header's notes; returns the popup's content. */
    private static View openNotes(Activity evaluator) {
        AppHost.press(RateQuestionTest.largeHeader(evaluator).findViewById(R.id.notes));
        // The popup is taken as the application's latest one, so it must be the one the notes tap
        // just opened; the assertion also guards against null.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        return popup.getContentView();
    }

    /** Taps the live position on the dashboard and Lena in its list; returns the position's screen. */
    private static Activity openLena(Activity dashboard) {
        ListView list = (ListView) dashboard.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by the position id "2201", not by title; rows whose item is not a
            // Position are skipped.
            if (adapter.getItem(i) instanceof Position && "2201".equals(((Position) adapter.getItem(i)).id)) {
                // The row index doubles as the item id here.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
            }
        }
        // Waits until the dashboard has started an activity, which next then returns as the
        // position's screen.
        assertTrue(AppHost.idleUntil(AppHost.started(dashboard), Dashboards.WAIT));
        Activity evaluator = AppHost.next(dashboard);
        CandidateInterviewTest.tapCandidate(evaluator, "Lena Moss");
        assertTrue(CandidateInterviewTest.details(evaluator).toString(), CandidateInterviewTest.detailsShow(evaluator, "Lena Moss"));
        return evaluator;
    }

    @Test
    public void aCandidateNoteIsKeptAndShownAgain() {
        final Activity dashboard = Dashboards.logIn("ivan@initech.example", "Initech#2026");
        AppHost.press(AccountBannerTest.awaitBanner(dashboard).getButton(DialogInterface.BUTTON_POSITIVE));
        Dashboards.await(dashboard, "position listed", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return Dashboards.positionTitles(dashboard).contains("Operations Manager (Live)");
            }
        });
        Activity evaluator = openLena(dashboard);

        View notes = openNotes(evaluator);
        AppHost.press(notes.findViewById(R.id.add_note));
        // Typed into the popup's own notes field, found inside the popup content rather than the
        // header.
        AppHost.type((TextView) notes.findViewById(R.id.notes), "Well prepared.");
        AppHost.press(notes.findViewById(R.id.submit));
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Polls the server's comments for this interview with the current session's token;
                // a plain contains on the returned text is enough to find the note.
                return RateQuestionTest.server("/positions/2201/interviews/5202/comments/", AppState.getInstance().getAuthToken())
                        .contains("Well prepared.");
            }
        }, Dashboards.WAIT));

        // refreshed: back to the dashboard and in again, the header's notes list it with its author
        evaluator.onBackPressed();
        // A single back press does not finish the screen; the second does, as the next assertion
        // checks.
        evaluator.onBackPressed();
        assertTrue(evaluator.isFinishing());
        // Reopening from the same dashboard builds the position screen and its header anew, so the
        // notes shown come from a fresh load.
        evaluator = openLena(dashboard);
        final View shown = openNotes(evaluator);
        // The failure message is built once, before polling, so it shows the texts from before the
        // wait.
        assertTrue(AppHost.visibleTexts(shown).toString(), AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                List<String> texts = AppHost.visibleTexts(shown);
                // The note counts as shown only when its text and its author's name are both
                // visible.
                return texts.contains("Well prepared.") && texts.contains("Ivan Ito");
            }
        }, Dashboards.WAIT));
    }
}
