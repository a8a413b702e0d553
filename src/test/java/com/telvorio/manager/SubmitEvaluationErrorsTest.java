package com.telvorio.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Error paths of submitting an evaluation: with rating and decision required, Erin submits Evan's evaluation with
 * neither (both are asked for), then with both and a summary while the server refuses the
 * submission (the failure is reported and the dialog stays to retry).
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitEvaluationErrorsTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void missingRatingAndDecisionAreListedAndARefusedSubmissionIsReported() {
        StandInServerRule.setting("feature.require_recommendations", "true");
        StandInServerRule.setting("fail.submitEvaluation", "400");
        Activity evaluator = PositionCandidatesTest.openPosition("Customer Support Specialist");
        Dialog dialog = SubmitEvaluationTest.openSubmitDialog(evaluator);

        AppHost.press(dialog.findViewById(R.id.submit_feedback));
        String message = SubmitEvaluationTest.errorShown(dialog);
        assertTrue(message, message.contains("• Rating") && message.contains("• Decision"));
        assertFalse(message, message.contains("Rate every response"));

        SubmitEvaluationTest.rateThreeYes(dialog);
        AppHost.type((TextView) dialog.findViewById(R.id.summary_text), "Calm and clear.");
        final View submit = dialog.findViewById(R.id.submit_feedback);
        AppHost.press(submit);
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.showedToast("Could not send the feedback") && submit.isEnabled();
            }
        }, PositionCandidatesTest.WAIT));
        assertTrue(dialog.isShowing());
    }
}
