/*
 * Runs four failing live-interview openings in one test, using the helpers of
 * LiveInterviewLinkTest, and checks each by the dialog, toast or started activity that reports it.
 * No reset runs between the steps, so each step sees the server data and AppState the previous one
 * left.
 */
package com.telvorio.manager;

import static com.telvorio.manager.LiveInterviewLinkTest.dashboardAfter;
import static com.telvorio.manager.LiveInterviewLinkTest.dialogShown;
import static com.telvorio.manager.LiveInterviewLinkTest.openIntent;
import static com.telvorio.manager.LiveInterviewLinkTest.openLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Error paths of a live-interview link: a taken interview, one of another type, a canceled one and a disabled
 * feature each tell why instead of opening the welcome screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveInterviewErrorsTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void takenOtherTypeCanceledAndDisabledInterviewsTellWhy() {
        Activity dashboard = dashboardAfter(openLink("/interviews/R7T2M9K-8P3Q4W/manager/EVAL02"));
        assertEquals(dashboard.getString(R.string.errorDownloadInterviewTakenMsg), dialogShown(dashboard, "frag_error_dialog"));
        // After the taken-interview dialog the dashboard has also started the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).peekNextStartedActivity().getComponent().getClassName());
        dashboard = dashboardAfter(openLink("/?code=D6F2H8J-5K3L7M&participantCode=EVAL04"));
        assertEquals(dashboard.getString(R.string.error_ondemand_interview), dialogShown(dashboard, "frag_redirect_od"));
        // The redirect for an interview of another type leaves no live code saved.
        assertEquals(null, AppState.getInstance().getLiveState().getCode());
        // The returned dashboard isn't kept; the earlier one only serves to resolve the toast's
        // string.
        dashboardAfter(openIntent("M4N8P2Q-7R5S3T", "EVAL03"));
        assertTrue(ShadowToast.showedToast(dashboard.getString(R.string.login_could_not_download_interview)));
        // This intent is checked on the login screen itself: its "Error" dialog and the
        // auto-login-disabled flag in AppState.
        Activity login = openIntent("B9X4K2L-6N5P3R", "IVAN01");
        assertEquals(login.getString(R.string.login_incorrect_no_data), dialogShown(login, "Error"));
        assertTrue(AppState.getInstance().getLiveState().isAutoLoginDisabled());
    }
}
