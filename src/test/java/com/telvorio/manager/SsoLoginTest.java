package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first Login press finds that Olga's email uses SSO and opens the SSO page in
 * a custom tab; once she signed in there, the return link logs her in and the dashboard shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoLoginTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** Olga logs in through SSO from the launcher; returns the dashboard it opens. */
    static Activity ssoLogIn() throws Exception {
        // a device without Chrome's custom tab service (Robolectric would connect a null one)
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        Activity login = AppHost.launch();
        AppHost.type((TextView) login.findViewById(R.id.email_edit), "olga.sso@globex.example");
        AppHost.press(login.findViewById(R.id.login_button));
        assertTrue(AppHost.idleUntil(AppHost.started(login), ResumeSessionTest.WAIT));
        Intent tab = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        String ssoUrl = tab.getDataString();
        assertTrue(ssoUrl, ssoUrl.startsWith(SERVER.getBaseUrl() + "/sso/idp/?secret="));

        // the browser's part: Olga signs in at the identity provider, which sends her back
        HttpURLConnection idp = (HttpURLConnection) new URL(ssoUrl + "&username=olga.sso@globex.example").openConnection();
        idp.setInstanceFollowRedirects(false);
        assertEquals(302, idp.getResponseCode());
        String back = idp.getHeaderField("Location");
        idp.disconnect();
        assertEquals(SERVER.getBaseUrl() + "/sso/complete/?sso-login=complete", back);

        // the system hands the return link to the running (singleTask) login screen
        new Instrumentation().callActivityOnNewIntent(login, new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        assertTrue(AppHost.idleUntil(AppHost.started(login), ResumeSessionTest.WAIT));
        Activity dashboard = AppHost.next(login);
        assertTrue(String.valueOf(dashboard), dashboard instanceof DashboardActivity);
        return dashboard;
    }

    @Test
    public void ssoEmailOpensTheSsoPageAndTheReturnLinkLogsIn() throws Exception {
        Activity dashboard = ssoLogIn();
        assertTrue(ResumeSessionTest.showsPosition(dashboard, "Sales Lead"));
        assertEquals(AppState.SSOState.SSO_LOGGED_IN, AppState.getInstance().getSSOState());
    }
}
