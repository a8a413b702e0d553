package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;
import com.telvorio.manager.views.PullOutListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * In Alice's interview Erin opens the essay, the CodeVue question (score, language,
 * difficulty, description, the sample inputs and outputs; "View code" opens the code screen), the
 * multiple choice (marked correct) and multiple selection questions, the ranking and the MindX
 * games; back on the list Alice's row shows her third-party score, whose results link goes to the
 * browser; Bob left the essay unanswered.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAnswerTypesTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** The view under the root showing the text, or null. */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls the question list to the question's title; returns the title. */
    static View scrollTo(Activity evaluator, String title) {
        PullOutListView details = (PullOutListView) CandidateInterviewTest.detailsView(evaluator).findViewById(R.id.listView);
        ListView list = details.getWrappedList();
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View found = withText(list, title);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no question " + title);
    }

    /** Scrolls the question list to the question's title and taps it; returns the title. */
    static View openQuestion(Activity evaluator, String title) {
        View found = scrollTo(evaluator, title);
        View tappable = found;
        while (!tappable.hasOnClickListeners()) {
            tappable = (View) tappable.getParent();
        }
        AppHost.press(tappable);
        return found;
    }

    /** Opens the question and waits until the details show all the texts (in one string). */
    static String readQuestion(final Activity evaluator, String title, final String... texts) {
        openQuestion(evaluator, title);
        final String[] shown = new String[1];
        boolean all = AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                shown[0] = String.join("|", CandidateInterviewTest.details(evaluator));
                for (String text : texts) {
                    if (!shown[0].contains(text)) {
                        return false;
                    }
                }
                return true;
            }
        }, PositionCandidatesTest.WAIT);
        assertTrue(title + ": " + shown[0], all);
        return shown[0];
    }

    @Test
    public void eachAnswerTypeShowsWhatTheCandidateAnswered() {
        final Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Alice Nguyen", "Q1: Introduction"));
        readQuestion(evaluator, "Q3: Architecture", "Keep a local store as the source of truth and sync in the background.");
        readQuestion(evaluator, "Q4: Sum", "Score: 100", "python", "Difficulty: Easy", "Description: Standard input, one line.",
                "Test 1|3 4|7|Test 2|10 -2|8");
        AppHost.press(withText(CandidateInterviewTest.detailsView(evaluator), "View code"));
        Activity code = AppHost.next(evaluator);
        assertTrue(AppHost.visibleTexts(code.getWindow().getDecorView()).toString(), PositionCandidatesTest.shows(code,
                "python - score 100%", "a, b = map(int, input().split())\nprint(a + b)"));

        readQuestion(evaluator, "Q5: Lifecycle", "onCreate|CORRECT|onStart|onResume");
        readQuestion(evaluator, "Q6: Threads", "AsyncTask.doInBackground|Executor tasks|onClick");
        readQuestion(evaluator, "Q7: Priorities", "FIRST|Crash fixes|SECOND|Refactoring|THIRD|New features");
        readQuestion(evaluator, "Games: Balloons, Keys", "Games results cannot be shown here");

        // back on the list, her row shows the third-party score fetched with her interview
        evaluator.onBackPressed();
        View list = evaluator.findViewById(R.id.listView);
        assertTrue(AppHost.visibleTexts(list).toString(), PositionCandidatesTest.shows(evaluator, "Shaker assessment:", "87%"));
        // bound again, her row still holds one assessment row
        ((BaseAdapter) ((ListView) list).getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        View row = withText(list, "Alice Nguyen");
        while (row.findViewById(R.id.third_party_assessments_layout) == null) {
            row = (View) row.getParent();
        }
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.third_party_assessments_layout)).getChildCount());
        AppHost.press(withText(list, "View results"));
        Intent results = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, results.getAction());
        assertEquals("https://shaker.example/results/5001", results.getDataString());

        CandidateInterviewTest.tapCandidate(evaluator, "Bob Martins");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Bob Martins", "Q1: Introduction"));
        readQuestion(evaluator, "Q3: Architecture", "Bob Martins did not answer");
    }
}
