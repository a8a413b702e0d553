package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * On Alice's interview Erin taps the assessment action and its popup: the app asks the
 * server's Shaker integration for the assessment and hands its page to the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakerAssessmentTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void seed() {
        StandInServerRule.reset();
    }

    @Test
    public void theAssessmentOpensInTheBrowser() {
        Activity evaluator = ShareLinksTest.tapHeaderAction("Alice Nguyen", R.id.assessment);
        AppHost.press(ShareLinksTest.popup().findViewById(R.id.shaker_assessment_btn));
        assertTrue(AppHost.idleUntil(AppHost.started(evaluator), PositionCandidatesTest.WAIT));
        Intent browser = shadowOf(evaluator).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().matches(
                java.util.regex.Pattern.quote(SERVER.getBaseUrl() + "/integrations/shaker/assessments/") + "\\w+/"));
    }

    @Test
    public void aDisabledIntegrationTellsTheAssessmentIsUnavailable() {
        // the account switched the integration off
        StandInServerRule.setting("shakerDisabled", "true");
        Activity evaluator = ShareLinksTest.tapHeaderAction("Alice Nguyen", R.id.assessment);
        AppHost.press(ShareLinksTest.popup().findViewById(R.id.shaker_assessment_btn));
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.showedToast("The assessment is not available");
            }
        }, PositionCandidatesTest.WAIT));
        assertNull(shadowOf(evaluator).getNextStartedActivity());
    }
}
