package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A live-interview link or intent saves the codes, logs in with them, downloads the
 * interview and opens its welcome screen; a taken interview, one of another type or a disabled
 * feature shows its dialog instead (LiveInterviewErrorsTest, in its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveInterviewLinkTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    static Activity openIntent(String code, String participant) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("interviewCode", code).putExtra("participantCode", participant);
        return AppHost.launch(dropStarted(intent));
    }

    /** Forgets the activities the screens of an earlier step started (Robolectric keeps them in one list). */
    static Intent dropStarted(Intent next) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        return next;
    }

    /** The dashboard the live login opens, once the interview download has ended. */
    static Activity dashboardAfter(Activity login) {
        assertTrue(AppHost.idleUntil(AppHost.started(login), ResumeSessionTest.WAIT));
        final Activity dashboard = AppHost.next(login);
        assertTrue(dashboard instanceof DashboardActivity);
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(dashboard).peekNextStartedActivity() != null || dialogText(dashboard, null) != null;
            }
        }, ResumeSessionTest.WAIT);
        return dashboard;
    }

    /** The message of the dialog with the tag (any tag when null) over the activity; null while none shows. */
    static String dialogText(Activity activity, String tag) {
        for (android.support.v4.app.Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && (tag == null || tag.equals(f.getTag()))) {
                Dialog dialog = ((DialogFragment) f).getDialog();
                TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
                if (message != null) {
                    return message.getText().toString();
                }
            }
        }
        return null;
    }

    /** The message of the dialog with the tag, once it shows. */
    static String dialogShown(final Activity activity, final String tag) {
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return dialogText(activity, tag) != null;
            }
        }, ResumeSessionTest.WAIT);
        return dialogText(activity, tag);
    }

    static Activity openLink(String pathAndQuery) {
        dropStarted(null);
        return LinksTest.openLink(pathAndQuery);
    }

    @Test
    public void intentOpensTheWelcomeScreen() {
        Activity welcome = AppHost.next(dashboardAfter(openIntent("K3Q8XZP-4B7T2M", "EVAL01")));
        assertTrue(welcome instanceof LiveWelcomeActivity);
        assertEquals("EVAL01", AppState.getInstance().getLiveState().getParticipantCode());
        String texts = AppHost.visibleTexts(welcome.getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains("Erin Evans") && texts.contains("Live interview: Engineering Manager (Live)"));
    }
}
