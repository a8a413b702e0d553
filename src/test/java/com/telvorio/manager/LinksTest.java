/*
 * Checks where the login screen leads when it is opened with a VIEW intent whose URI is built on
 * the server rule's base URL. openLink builds and launches that intent. afterDashboard waits for
 * login to start the dashboard and returns what the dashboard started next. assertEvaluatorOn
 * checks that intent together with the selection held in the AppState singleton. openLinkAndLogIn
 * adds an email parameter and presses the login button twice, and toasts and errorMessage poll for
 * the feedback a failure gives.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Links the system hands to the login screen. A direct-access link opens the
 * evaluator on its interview (a used-up one shows the too-many-views error); after the login an
 * interview or position link opens the evaluator on it, or tells of no permission.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * One rule serves every test of the class; openLink reads its base URL, so the links only
     * resolve while the rule is active.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void seed() {
        // Runs before every test so each one starts from the same server data, whatever earlier
        // tests did.
        StandInServerRule.reset();
    }

    static Activity openLink(String pathAndQuery) {
        // The path is appended to the base URL as given, so it must begin with "/"; setClass names
        // LoginActivity directly instead of letting the system resolve the VIEW intent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(SERVER.getBaseUrl() + pathAndQuery))
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        return AppHost.launch(link);
    }

    /** Login → dashboard → the activity the dashboard's restore point starts (null if none). */
    static Intent afterDashboard(Activity login) {
        // Fails here when login starts nothing within WAIT, for example when it stays on an error.
        assertTrue(AppHost.idleUntil(AppHost.started(login), ResumeSessionTest.WAIT));
        Activity dashboard = AppHost.next(login);
        assertTrue(dashboard instanceof DashboardActivity);
        // This wait isn't asserted: when the dashboard starts nothing, the peek below yields null.
        AppHost.idleUntil(AppHost.started(dashboard), ResumeSessionTest.WAIT);
        return shadowOf(dashboard).peekNextStartedActivity();
    }

    static void assertEvaluatorOn(Intent started, String position, String interview) {
        assertEquals(EvaluatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(position, AppState.getInstance().getUiState().getSelectedPosition());
        assertEquals(interview, AppState.getInstance().getUiState().getSelectedInterview());
    }

    /** The message of the login screen's error dialog, null while none shows. */
    static String errorMessage(Activity login) {
        // Each step is null-guarded, so while the fragment, its dialog or the message view is
        // missing the method returns null and can serve as a polling condition.
        DialogFragment f = (DialogFragment) ((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("Error");
        Dialog dialog = f == null ? null : f.getDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void directAccessLinkOpensItsInterview() {
        // No password is typed: this link alone gets past the login screen.
        assertEvaluatorOn(afterDashboard(openLink("/evaluate/auto/dal-5002-erin-7f3a9c")), "2001", "5002");
    }

    static boolean toasts(final String text) {
        // ShadowToast.showedToast matches any toast shown so far in the test, so a toast from an
        // earlier step of the same test also satisfies the wait.
        return AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.showedToast(text);
            }
        }, ResumeSessionTest.WAIT);
    }

    /** Opens a link naming Erin (the login screen takes her email from it) and logs in with her password. */
    static Activity openLinkAndLogIn(String pathAndQuery) {
        // The email is joined with "&", so the given path must already carry a "?", as in
        // "/?positionId=2002", which becomes "/?positionId=2002&email=…".
        Activity login = openLink(pathAndQuery + "&email=erin.evaluator@acme.example");
        final TextView password = (TextView) login.findViewById(R.id.password_edit);
        // The first press sends only the email; the password field appears afterwards, and its
        // showing within WAIT is asserted.
        AppHost.press(login.findViewById(R.id.login_button));
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return password.isShown();
            }
        }, ResumeSessionTest.WAIT));
        AppHost.type(password, "Evaluate#2026");
        AppHost.press(login.findViewById(R.id.login_button));
        return login;
    }

    @Test
    public void interviewLinkOpensTheEvaluatorOnTheInterview() {
        assertEvaluatorOn(afterDashboard(openLinkAndLogIn("/evaluate/x/5012?")), "2002", "5012");
    }

    @Test
    public void positionLinkOpensTheEvaluatorOrTellsOfNoPermission() {
        Intent started = afterDashboard(openLinkAndLogIn("/?positionId=2002"));
        assertEquals(EvaluatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2002", AppState.getInstance().getUiState().getSelectedPosition());
        // The second and third logins run in the same test, and their refusals show as toasts, not
        // as the error dialog.
        Activity login = openLinkAndLogIn("/?positionId=2004");
        assertTrue(toasts(login.getString(R.string.login_no_permission_position)));
        login = openLinkAndLogIn("/?interviewId=5011&positionId=2004");
        assertTrue(toasts(login.getString(R.string.login_no_permission_interview)));
    }

    @Test
    public void usedUpDirectAccessLinkShowsTooManyViews() {
        final Activity login = openLink("/evaluate/auto/dal-5001-sam-used-up");
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return errorMessage(login) != null;
            }
        }, ResumeSessionTest.WAIT));
        assertEquals(login.getString(R.string.auto_login_too_many_views), errorMessage(login));
    }
}
