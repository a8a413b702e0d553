package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RatingBar;

import com.telvorio.manager.testing.StandInServerRule;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On Customer Support Specialist (rated per interview) Erin opens Fatima's finished
 * evaluation and taps the fourth of the header's stars: the server keeps the rating, and reopened
 * the header shows four stars.
 */
@RunWith(RobolectricTestRunner.class)
public class RateCandidateTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void theHeaderStarsRateTheCandidate() throws JSONException {
        Activity evaluator = PositionCandidatesTest.openPosition("Customer Support Specialist");
        CandidateInterviewTest.tapCandidate(evaluator, "Fatima Khan");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Fatima Khan", "Q1: Angry customer"));
        // rated per interview, an open question has no stars of its own
        assertFalse(RateQuestionTest.expandQuestion(evaluator, "Q1: Angry customer").findViewById(R.id.answer_stars).isShown());
        RatingBar stars = (RatingBar) RateQuestionTest.largeHeader(evaluator).findViewById(R.id.answer_stars);
        assertEquals(2f, stars.getRating(), 0f);
        RateQuestionTest.tapStar(stars, 4);
        RateQuestionTest.awaitServer("/positions/2002/interviews/5012/", new RateQuestionTest.ServerCheck() {
            @Override
            public boolean holds(String json) throws JSONException {
                return new JSONObject(json).getJSONObject("myEvaluation").getInt("rating") == 4;
            }
        });

        // reopened, the header shows the server's rating
        CandidateInterviewTest.tapCandidate(evaluator, "Evan Wright");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Evan Wright"));
        CandidateInterviewTest.tapCandidate(evaluator, "Fatima Khan");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Fatima Khan", "Q1: Angry customer"));
        stars = (RatingBar) RateQuestionTest.largeHeader(evaluator).findViewById(R.id.answer_stars);
        assertEquals(4f, stars.getRating(), 0f);
    }
}
