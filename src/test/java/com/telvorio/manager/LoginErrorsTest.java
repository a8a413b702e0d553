package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2's input checks: an empty or malformed email and an empty password are refused on the
 * login screen with their messages, nothing else opening.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void emptyOrMalformedEmailAndEmptyPasswordAreRefused() {
        Activity login = AppHost.launch();
        TextView email = (TextView) login.findViewById(R.id.email_edit);
        final TextView password = (TextView) login.findViewById(R.id.password_edit);
        View button = login.findViewById(R.id.login_button);

        AppHost.press(button);
        assertEquals(login.getString(R.string.invalid_email), String.valueOf(email.getError()));
        AppHost.type(email, "erin.evaluator");
        AppHost.press(button);
        assertEquals(login.getString(R.string.invalid_email), String.valueOf(email.getError()));
        assertTrue(!password.isShown());

        AppHost.type(email, "erin.evaluator@acme.example");
        AppHost.press(button);
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return password.isShown();
            }
        }, ResumeSessionTest.WAIT));
        AppHost.press(button);
        assertEquals(login.getString(R.string.invalid_password), String.valueOf(password.getError()));
        assertNull(AppHost.next(login));
    }
}
