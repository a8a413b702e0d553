package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.view.Menu;
import android.widget.ActionMenuView;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * On a position Erin may edit, Add opens the invite dialog for that position; OK sends
 * the candidate to the server. Missing names or email, or a malformed email, keep the dialog open
 * with the fields' errors.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteCandidateTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void seed() {
        StandInServerRule.reset();
    }

    /** Opens the position's invite dialog through the evaluator's Add menu item (in the overflow). */
    private static DialogFragment openInvite() {
        Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        Menu menu = Dashboards.find(evaluator, ActionMenuView.class).getMenu();
        assertTrue(menu.findItem(R.id.action_add).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.action_add, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) ((FragmentActivity) evaluator).getSupportFragmentManager().findFragmentByTag("frag_invite_candidate");
    }

    private static void fill(AlertDialog dialog, String first, String last, String email) {
        AppHost.type((TextView) dialog.findViewById(R.id.first_edit), first);
        AppHost.type((TextView) dialog.findViewById(R.id.last_edit), last);
        AppHost.type((TextView) dialog.findViewById(R.id.email_edit), email);
    }

    private static String error(AlertDialog dialog, int field) {
        CharSequence error = ((TextView) dialog.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void invitedCandidateReachesTheServer() throws Exception {
        DialogFragment invite = openInvite();
        AlertDialog dialog = (AlertDialog) invite.getDialog();
        final String sent = invite.getString(R.string.invite_request_sent);
        fill(dialog, " Zoe ", "Quinn", "zoe.quinn@example.org");
        AppHost.press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(!dialog.isShowing());
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return sent.equals(ShadowToast.getTextOfLatestToast());
            }
        }, PositionCandidatesTest.WAIT));

        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.getBaseUrl() + "/api/beta/positions/2001/interviews/?q=Zoe").openConnection();
        c.setRequestProperty("Authorization", "Bearer seed-token-erin-0123456789abcdef");
        InputStream in = c.getInputStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(body, body.contains("\"firstName\":\"Zoe\"") && body.contains("zoe.quinn@example.org"));
    }

    @Test
    public void missingOrMalformedFieldsKeepTheDialogOpen() {
        DialogFragment invite = openInvite();
        AlertDialog dialog = (AlertDialog) invite.getDialog();
        String required = invite.getString(R.string.required_field);
        AppHost.press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(dialog.isShowing());
        assertEquals(required, error(dialog, R.id.first_edit));
        assertEquals(required, error(dialog, R.id.last_edit));
        assertEquals(required, error(dialog, R.id.email_edit));

        fill(dialog, "Zoe", "Quinn", "zoe.quinn@");
        AppHost.press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(dialog.isShowing());
        assertEquals(invite.getString(R.string.invalid_email), error(dialog, R.id.email_edit));
    }
}
