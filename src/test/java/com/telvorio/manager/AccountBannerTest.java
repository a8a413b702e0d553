/*
 * Robolectric tests of the account notification banner shown after login. Before each test, the
 * user logs in through the dashboard helper. awaitBanner then polls until the support fragment
 * tagged "BannerFragment" has a showing dialog, and the setup asserts that the fragment cannot be
 * cancelled. The positive button must close the banner, set the shown flag in AppState and leave
 * the dashboard open. The negative button must finish the dashboard, open the login screen and
 * clear both the shown and auto-login flags, and a fresh login must show the banner again.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ivan's account has a notification banner: after login the dashboard shows it, not
 * cancellable; "I agree" closes it and marks it shown; "Logout" ends the session and opens the
 * login screen, where logging in again asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountBannerTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    private Activity dashboard;
    private AlertDialog banner;

    /** Waits until the dashboard shows the account's banner; returns it. */
    static AlertDialog awaitBanner(final Activity dashboard) {
        // A one-element array lets the anonymous condition hand the dialog back, since it can only
        // capture final locals.
        final AlertDialog[] banner = new AlertDialog[1];
        Dashboards.await("banner", new AppHost.Condition() {
            @Override
            public boolean holds() {
                DialogFragment f = (DialogFragment) ((FragmentActivity) dashboard).getSupportFragmentManager()
                        .findFragmentByTag("BannerFragment");
                // The fragment can exist before its dialog is created, so the dialog stays null
                // until then.
                banner[0] = f == null ? null : (AlertDialog) f.getDialog();
                // Only a dialog that is actually showing ends the wait; a created but hidden one
                // keeps polling.
                return banner[0] != null && banner[0].isShowing();
            }
        });
        return banner[0];
    }

    @Before
    public void logInAsIvan() {
        dashboard = Dashboards.logIn("ivan@initech.example", "Initech#2026");
        banner = awaitBanner(dashboard);
        // Fails if the fragment is missing or cancelable, so the test proves the banner cannot be
        // dismissed without choosing a button.
        assertFalse(((FragmentActivity) dashboard).getSupportFragmentManager().findFragmentByTag("BannerFragment") == null
                || ((DialogFragment) ((FragmentActivity) dashboard).getSupportFragmentManager()
                .findFragmentByTag("BannerFragment")).isCancelable());
    }

    @Test
    public void agreeClosesTheBanner() {
        AppHost.press(banner.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(banner.isShowing());
        assertTrue(AppState.getInstance().isBannerShown());
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void logoutEndsTheSession() {
        AppHost.press(banner.getButton(DialogInterface.BUTTON_NEGATIVE));
        // Waits, bounded by Dashboards.WAIT, until the dashboard has started another activity
        // before asking which one it was.
        assertTrue(AppHost.idleUntil(AppHost.started(dashboard), Dashboards.WAIT));
        assertTrue(dashboard.isFinishing());
        Activity login = AppHost.next(dashboard);
        assertTrue(login instanceof LoginActivity);
        // Logout must reset the shown flag; otherwise the banner would not be asked again on the
        // next login, which the last step checks.
        assertFalse(AppState.getInstance().isBannerShown());
        assertFalse(AppState.getInstance().isAutoLogin());

        // logging in again asks again
        awaitBanner(Dashboards.logIn(login, "ivan@initech.example", "Initech#2026"));
    }
}
