package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;
import com.telvorio.manager.views.PullOutListView;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On the live position Erin opens Henry's interview: its first session's questions show
 * with her rating of the first answer and its notes; the session dropdown lists both sessions,
 * and choosing the canceled follow-up shows that session, which asked nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionsTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** The view of the question's row holding the id. */
    private static View inRow(Activity evaluator, String title, int id) {
        View row = OtherAnswerTypesTest.scrollTo(evaluator, title);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }

    /** Whether a question row in the list has stars to show (when opened). */
    private static boolean starsShown(Activity evaluator) {
        PullOutListView details = (PullOutListView) CandidateInterviewTest.detailsView(evaluator).findViewById(R.id.listView);
        ListView list = details.getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View stars = row.findViewById(R.id.answer_stars);
            if (row.findViewById(R.id.header_large) == null && stars != null && stars.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSessionsQuestionsRatingsAndNotesShowAndTheDropdownSwitchesSession() {
        final Activity evaluator = PositionCandidatesTest.openPosition("Engineering Manager (Live)");
        CandidateInterviewTest.tapCandidate(evaluator, "Henry Ford");
        assertTrue(CandidateInterviewTest.details(evaluator).toString(), CandidateInterviewTest.detailsShow(evaluator,
                "Henry Ford", "Technical round", "Q1: Team building"));
        // the answers of the session arrive: Erin's rating of the first, notes on both
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ((RatingBar) inRow(evaluator, "Q1: Team building", R.id.answer_stars)).getRating() == 3f;
            }
        }, PositionCandidatesTest.WAIT));
        assertEquals(0f, ((RatingBar) inRow(evaluator, "Q2: Conflict", R.id.answer_stars)).getRating(), 0f);
        assertEquals(View.VISIBLE, inRow(evaluator, "Q1: Team building", R.id.answer_notes).getVisibility());

        OtherAnswerTypesTest.scrollTo(evaluator, "Henry Ford");
        assertTrue(starsShown(evaluator));
        AppHost.press(OtherAnswerTypesTest.withText(CandidateInterviewTest.detailsView(evaluator), "Technical round"));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(AppHost.visibleTexts(popup.getContentView()).containsAll(Arrays.asList("Technical round", "Follow-up")));
        ListView sessions = (ListView) popup.getContentView().findViewById(R.id.listView);
        sessions.performItemClick(sessions.getChildAt(1), 1, 1);
        assertFalse(popup.isShowing());
        assertTrue(CandidateInterviewTest.details(evaluator).toString(),
                CandidateInterviewTest.detailsShow(evaluator, "Henry Ford", "Follow-up"));
        // the canceled follow-up has no answers: no question shows stars
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !starsShown(evaluator);
            }
        }, PositionCandidatesTest.WAIT));
    }
}
