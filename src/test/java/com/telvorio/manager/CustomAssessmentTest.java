package com.telvorio.manager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.List;

import org.json.JSONException;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Erin opens Bob's interview, taps More, then the assessment ("Culture fit"), picks
 * "Moderate" and OK: the server keeps it, and reopened Bob's More shows "Moderate".
 */
@RunWith(RobolectricTestRunner.class)
public class CustomAssessmentTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void aChosenAssessmentIsKeptAndShown() {
        Activity evaluator = RateQuestionTest.openInterview("Bob Martins");
        CustomStatusTest.choose(CustomStatusTest.openMore(evaluator).findViewById(R.id.custom_assessment), "Moderate");
        RateQuestionTest.awaitServer("/positions/2001/interviews/5002/", new RateQuestionTest.ServerCheck() {
            @Override
            public boolean holds(String json) throws JSONException {
                return json.contains("\"customAssessmentOptionId\":\"412\"");
            }
        });

        // reopened, Bob's More shows the server's assessment
        RateQuestionTest.openAgain(evaluator, "Alice Nguyen");
        RateQuestionTest.openAgain(evaluator, "Bob Martins");
        List<String> texts = AppHost.visibleTexts(CustomStatusTest.openMore(evaluator));
        assertTrue(texts.toString(), texts.contains("Moderate"));
    }
}
