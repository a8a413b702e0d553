package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Login checks: an empty or malformed email and an empty password are refused on the login
 * screen with their messages, nothing else opening; the server's refusals (bad credentials,
 * cooldown, password reset required, unsupported version) show their messages.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void seed() {
        StandInServerRule.reset();
    }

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

    /** Email, Login (SSO check) when the password is hidden, password, Login; waits for the answer. */
    private static void logIn(final Activity login, String email, String password) {
        TextView emailEdit = (TextView) login.findViewById(R.id.email_edit);
        final TextView passwordEdit = (TextView) login.findViewById(R.id.password_edit);
        final View button = login.findViewById(R.id.login_button);
        if (!email.equals(emailEdit.getText().toString())) {
            AppHost.type(emailEdit, email);
        }
        if (!passwordEdit.isShown()) {
            AppHost.press(button);
            assertTrue(AppHost.idleUntil(new AppHost.Condition() {
                @Override
                public boolean holds() {
                    return passwordEdit.isShown();
                }
            }, ResumeSessionTest.WAIT));
        }
        AppHost.type(passwordEdit, password);
        AppHost.press(button);
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return button.isShown();
            }
        }, ResumeSessionTest.WAIT));
    }

    /** The shown error dialog's message and its positive button's label; presses that button. */
    private static String dialog(Activity login) {
        DialogFragment f = (DialogFragment) ((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("Error");
        AlertDialog dialog = (AlertDialog) f.getDialog();
        String shown = ((TextView) dialog.findViewById(android.R.id.message)).getText() + " / "
                + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText();
        AppHost.press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        return shown;
    }

    @Test
    public void serverRefusalsShowTheirMessages() {
        Activity login = AppHost.launch();
        TextView password = (TextView) login.findViewById(R.id.password_edit);

        logIn(login, "erin.evaluator@acme.example", "wrong#1");
        assertEquals(login.getString(R.string.invalid_credentials), String.valueOf(password.getError()));

        // five wrong passwords put Sam in a cooldown: then even the right one is refused
        for (int i = 1; i <= 5; i++) {
            logIn(login, "sam.reviewer@acme.example", "wrong#" + i);
            assertEquals(login.getString(R.string.invalid_credentials), String.valueOf(password.getError()));
        }
        logIn(login, "sam.reviewer@acme.example", "Review#2026");
        assertEquals(login.getString(R.string.login_incorrect_cooldown) + " / " + login.getString(android.R.string.ok), dialog(login));

        logIn(login, "reset.me@acme.example", "Reset#2026");
        assertEquals(login.getString(R.string.password_reset_error) + " / " + login.getString(R.string.reset_password), dialog(login));
        assertEquals(SERVER.getBaseUrl() + "/accounts/login/", shadowOf(login).getNextStartedActivity().getDataString());

        StandInServerRule.setting("minimumVersion", "9.0");
        logIn(login, "erin.evaluator@acme.example", "Evaluate#2026");
        assertEquals(login.getString(R.string.error_pro_out_of_date) + " / " + login.getString(R.string.errorDownloadUpdate), dialog(login));
        assertEquals("market://details?id=" + login.getPackageName(), shadowOf(login).getNextStartedActivity().getDataString());
        assertNull(AppHost.next(login));
    }
}
