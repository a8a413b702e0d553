package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard's Logout deletes the token on the server, clears the saved session and
 * goes back to the login screen, which stays there (no auto login); the next user to log in there
 * sees their own positions.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void logoutDeletesTheTokenAndReturnsToTheLoginScreen() throws Exception {
        ResumeSessionTest.savedSession("seed-token-erin-0123456789abcdef");
        Activity login = AppHost.launch();
        assertTrue(AppHost.idleUntil(AppHost.started(login), ResumeSessionTest.WAIT));
        Activity dashboard = AppHost.next(login);
        assertTrue(ResumeSessionTest.showsPosition(dashboard, "Senior Android Engineer"));

        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_logout));
        assertTrue(AppHost.idleUntil(AppHost.started(dashboard), ResumeSessionTest.WAIT));
        assertTrue(dashboard.isFinishing());
        Activity again = AppHost.next(dashboard);
        assertTrue(again instanceof LoginActivity);
        assertNull(AppState.getInstance().getAuthToken());
        assertFalse(AppState.getInstance().isAutoLogin());
        assertEquals(View.VISIBLE, again.findViewById(R.id.login_button).getVisibility());
        assertNull(AppHost.next(again));

        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.getBaseUrl() + "/api/v1/version/").openConnection();
        c.setRequestProperty("Authorization", "Bearer seed-token-erin-0123456789abcdef");
        assertEquals(401, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void theNextLoginShowsTheNextUsersPositions() {
        Activity dashboard = Dashboards.logIn("sam.reviewer@acme.example", "Review#2026");
        assertTrue(ResumeSessionTest.showsPosition(dashboard, "Data Analyst"));
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_logout));
        assertTrue(AppHost.idleUntil(AppHost.started(dashboard), ResumeSessionTest.WAIT));

        dashboard = Dashboards.logIn(AppHost.next(dashboard), "erin.evaluator@acme.example", "Evaluate#2026");
        assertTrue(ResumeSessionTest.showsPosition(dashboard, "Customer Support Specialist"));
        assertFalse(Dashboards.positionTitles(dashboard).contains("Data Analyst"));
    }
}
