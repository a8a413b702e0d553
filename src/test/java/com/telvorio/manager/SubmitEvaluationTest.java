package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Erin opens Evan's interview (Customer Support Specialist, rated per interview), taps
 * Submit evaluation, gives three stars, Yes and a summary and submits: the dialog closes, the
 * server keeps the completed evaluation and the note, and reopened the interview offers "Update
 * evaluation" with the three stars. Then the check that every answer is rated.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitEvaluationTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    private static final String EVAN = "/positions/2002/interviews/5011/";

    @Before
    public void seed() {
        StandInServerRule.reset();
    }

    /** Opens Evan's interview and taps Submit evaluation; returns the dialog it opens. */
    static Dialog openSubmitDialog(Activity evaluator) {
        CandidateInterviewTest.tapCandidate(evaluator, "Evan Wright");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Evan Wright", "Q1: Angry customer"));
        AppHost.press(RateQuestionTest.largeHeader(evaluator).findViewById(R.id.submit_eval_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void submittingRatingDecisionAndSummaryCompletesTheEvaluation() throws JSONException {
        Activity evaluator = PositionCandidatesTest.openPosition("Customer Support Specialist");
        final Dialog dialog = openSubmitDialog(evaluator);
        rateThreeYes(dialog);
        AppHost.type((TextView) dialog.findViewById(R.id.summary_text), "Calm and clear.");
        AppHost.press(dialog.findViewById(R.id.submit_feedback));
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !dialog.isShowing();
            }
        }, PositionCandidatesTest.WAIT));

        JSONObject mine = new JSONObject(RateQuestionTest.server(EVAN)).getJSONObject("myEvaluation");
        assertEquals(mine.toString(), 3, mine.getInt("rating"));
        assertEquals(mine.toString(), "yes", mine.getString("decision"));
        assertTrue(mine.toString(), mine.getBoolean("isComplete"));
        assertTrue(RateQuestionTest.server(EVAN + "comments/").contains("Calm and clear."));

        // reopened, the interview shows the finished evaluation from the server
        CandidateInterviewTest.tapCandidate(evaluator, "Fatima Khan");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Fatima Khan"));
        CandidateInterviewTest.tapCandidate(evaluator, "Evan Wright");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Evan Wright", "Q1: Angry customer"));
        View header = RateQuestionTest.largeHeader(evaluator);
        assertEquals("Update evaluation", ((TextView) header.findViewById(R.id.submit_eval_button)).getText().toString());
        assertEquals(3f, ((RatingBar) header.findViewById(R.id.answer_stars)).getRating(), 0f);
    }

    @Test
    public void unratedAnswersAreListedWhenEveryAnswerMustBeRated() {
        StandInServerRule.setting("feature.require_rate_all_questions", "true");
        Activity evaluator = RateQuestionTest.openInterview("Alice Nguyen");
        AppHost.press(RateQuestionTest.largeHeader(evaluator).findViewById(R.id.submit_eval_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppHost.press(dialog.findViewById(R.id.submit_feedback));
        String message = errorShown(dialog);
        assertTrue(message, message.contains("• Rate every response before submitting"));
        assertFalse(message, message.contains("• Rating") || message.contains("• Decision"));
    }

    /**
     * Taps Yes, then three stars, and waits until the app holds both as the server took them. Yes
     * goes first: the stars' answer re-fetches the interview, and a re-fetch that reached the
     * server before the Yes would put the decision back to none in the app.
     */
    static void rateThreeYes(Dialog dialog) {
        AppHost.press(dialog.findViewById(R.id.yes));
        awaitEvaluation(0);
        RateQuestionTest.tapStar((RatingBar) dialog.findViewById(R.id.rating), 3);
        awaitEvaluation(3);
    }

    private static void awaitEvaluation(final int rating) {
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                Evaluation mine = AppState.getInstance().getGraph().getInterview("5011").myEvaluation;
                return mine.getRating() == rating && "yes".equals(mine.getDecisionRaw(null));
            }
        }, PositionCandidatesTest.WAIT));
    }

    /** The texts of the error dialog shown over the submit dialog, which it then closes. */
    static String errorShown(Dialog submitDialog) {
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error != submitDialog && error.isShowing());
        String message = AppHost.visibleTexts(error.getWindow().getDecorView()).toString();
        assertTrue(message, message.contains("Cannot submit the evaluation"));
        error.dismiss();
        return message;
    }
}
