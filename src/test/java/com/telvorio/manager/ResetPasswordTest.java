package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Once the SSO check has shown the password field, Reset password hands the browser the
 * reset page (of the default portal, no host being known yet).
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void resetPasswordOpensTheResetPageInTheBrowser() {
        Activity login = AppHost.launch();
        final TextView password = (TextView) login.findViewById(R.id.password_edit);
        AppHost.type((TextView) login.findViewById(R.id.email_edit), "erin.evaluator@acme.example");
        AppHost.press(login.findViewById(R.id.login_button));
        // Polls until the password field is shown, bounded by the shared WAIT; if it never shows,
        // the test fails here before reset is pressed.
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return password.isShown();
            }
        }, ResumeSessionTest.WAIT));
        AppHost.press(login.findViewById(R.id.reset_password_button));
        // If nothing was started, this is null and the next line throws a NullPointerException
        // instead of an assertion message.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://portal.example/accounts/password/reset/", browser.getDataString());
    }
}
