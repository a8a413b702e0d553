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

/**
 * Job 7: links the system hands to the login screen. A direct-access link opens the evaluator on
 * its interview; a used-up one shows the too-many-views error.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void seed() {
        StandInServerRule.reset();
    }

    static Activity openLink(String pathAndQuery) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(SERVER.getBaseUrl() + pathAndQuery))
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        return AppHost.launch(link);
    }

    /** Login → dashboard → the activity the dashboard's restore point starts (null if none). */
    static Intent afterDashboard(Activity login) {
        assertTrue(AppHost.idleUntil(AppHost.started(login), ResumeSessionTest.WAIT));
        Activity dashboard = AppHost.next(login);
        assertTrue(dashboard instanceof DashboardActivity);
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
        DialogFragment f = (DialogFragment) ((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("Error");
        Dialog dialog = f == null ? null : f.getDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void directAccessLinkOpensItsInterview() {
        assertEvaluatorOn(afterDashboard(openLink("/evaluate/auto/dal-5002-erin-7f3a9c")), "2001", "5002");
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
