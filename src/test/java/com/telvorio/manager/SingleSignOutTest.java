package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.net.URI;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * After an SSO session, Logout opens the login screen on the single sign-out page: its
 * web view loads the server's SSO logout page with the app's session cookies, and the app's own
 * session is forgotten.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOutTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void logoutAfterSsoLoadsTheSsoLogoutPageWithTheSessionCookies() throws Exception {
        Activity dashboard = SsoLoginTest.ssoLogIn();
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_logout));
        assertTrue(AppHost.idleUntil(AppHost.started(dashboard), ResumeSessionTest.WAIT));
        assertTrue(shadowOf(dashboard).peekNextStartedActivity().getBooleanExtra(LoginActivity.SHOW_SLO, false));
        Activity login = AppHost.next(dashboard);

        DialogFragment slo = (DialogFragment) ((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("SLO");
        WebView web = (WebView) slo.getDialog().findViewById(R.id.webview);
        assertEquals(SERVER.getBaseUrl() + "/accounts/sso/logout/", shadowOf(web).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(URI.create(SERVER.getBaseUrl()).getHost());
        assertTrue(String.valueOf(cookies), cookies != null && cookies.contains("sessionid="));
        assertTrue(AppState.getInstance().getNetworkContext().getCookieManager().getCookieStore().getCookies().isEmpty());
    }
}
