/*
 * Robolectric tests of the add-evaluator dialog on a candidate's interview. The server is reset
 * before each test. openAddEvaluator taps the header action and waits for the dialog fragment,
 * which find locates even when it is nested in child fragment managers. pressAndSee presses a
 * button and waits until the dialog shows every given text. assignedOnServer reads the interview's
 * evaluator list from the server to confirm an assignment. The three tests cover picking a user
 * from server suggestions, email and name validation together with refusal of an existing
 * evaluator, and dropping a lookup answer that arrives after the email changed or the dialog
 * closed.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * On Alice's interview Erin adds an evaluator: she picks Nina from the server's
 * suggestions, Next finds her name, OK assigns her on the server; the dialog then offers to add
 * another or be done.
 */
@RunWith(RobolectricTestRunner.class)
public class AddEvaluatorTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void seed() {
        // Assignments made by one test stay on the server, so reseeding keeps the "not assigned"
        // and "already an evaluator" checks independent of test order.
        StandInServerRule.reset();
    }

    /** Opens the add-evaluator dialog on Alice's interview. */
    static AlertDialog openAddEvaluator() {
        final Activity evaluator = ShareLinksTest.tapHeaderAction("Alice Nguyen", R.id.add_evaluator);
        // A one-element array so the anonymous condition can return the fragment it found.
        final DialogFragment[] dialog = new DialogFragment[1];
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The dialog fragment may live in a child manager of another fragment, so a plain
                // findFragmentByTag on the activity could miss it.
                dialog[0] = (DialogFragment) find(((FragmentActivity) evaluator).getSupportFragmentManager(), "frag_add_evaluator");
                // getDialog() is null until the fragment creates its dialog, so it is checked
                // before isShowing().
                return dialog[0] != null && dialog[0].getDialog() != null && dialog[0].getDialog().isShowing();
            }
        }, PositionCandidatesTest.WAIT));
        return (AlertDialog) dialog[0].getDialog();
    }

    /** The fragment with the tag in the manager or in its fragments' own managers. */
    static Fragment find(FragmentManager manager, String tag) {
        // Searches depth-first: this manager first, then each added fragment's child manager in
        // list order. The loop stops at the first hit. For example, if the tag sits under the
        // second fragment, the first pass returns null and the second pass returns the fragment.
        Fragment found = manager.findFragmentByTag(tag);
        for (int i = 0; found == null && manager.getFragments() != null && i < manager.getFragments().size(); i++) {
            Fragment f = manager.getFragments().get(i);
            // Null entries and fragments that are not added yield null, which keeps the loop going
            // rather than ending the search.
            found = f == null || !f.isAdded() ? null : find(f.getChildFragmentManager(), tag);
        }
        return found;
    }

    /** Presses the dialog's button and waits until the dialog shows all the texts. */
    static void pressAndSee(final AlertDialog dialog, int button, final String... texts) {
        AppHost.press(dialog.getButton(button));
        boolean shown = AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // containsAll ignores order and extra texts, so the dialog may show more than the
                // listed strings.
                return AppHost.visibleTexts(dialog.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(texts));
            }
        }, PositionCandidatesTest.WAIT);
        // Reads the texts again for the message, so a timeout reports what the dialog actually
        // showed.
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView()).toString(), shown);
    }

    /** Whether the user is assigned to Alice's interview on the server. */
    static boolean assignedOnServer(String username) throws Exception {
        String[] r = ShareLinksTest.call("GET", "/api/v1/positions/2001/interviews/5001/evaluators/");
        // Index 0 holds the status and index 1 the body, which doubles as the failure message when
        // the status is not 200.
        assertEquals(r[1], "200", r[0]);
        JSONArray evaluators = new JSONArray(r[1]);
        for (int i = 0; i < evaluators.length(); i++) {
            JSONObject e = evaluators.getJSONObject(i);
            // The first entry with the username decides; a user absent from the list counts as not
            // assigned.
            if (username.equals(e.getString("username"))) {
                return e.getJSONObject("interviewContext").getBoolean("isAssigned");
            }
        }
        return false;
    }

    @Test
    public void anEvaluatorPickedFromTheSuggestionsIsAssigned() throws Exception {
        AlertDialog dialog = openAddEvaluator();
        final AutoCompleteTextView email = (AutoCompleteTextView) dialog.findViewById(R.id.email_edit);
        // the first answer gives the field its suggestions, the next letters filter them
        AppHost.type(email, "n");
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return email.getAdapter() != null;
            }
        }, PositionCandidatesTest.WAIT));
        TagCandidateTest.pickSuggestion(dialog, email, "nin", 1);
        assertEquals("nina.new@acme.example", email.getText().toString());

        // The first OK looks the email up and shows the found user's names. The second OK assigns
        // the user and resets the form, offering ADD ANOTHER and DONE.
        pressAndSee(dialog, AlertDialog.BUTTON_POSITIVE, "Nina", "Novak", "This user exists and can be added", "OK");
        pressAndSee(dialog, AlertDialog.BUTTON_POSITIVE, "[Email]", "ADD ANOTHER", "DONE");
        assertTrue(assignedOnServer("nina.new@acme.example"));
        // The negative button, labelled DONE here, must close the dialog.
        AppHost.press(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theEmailAndNamesAreCheckedAndAnAssignedEvaluatorIsRefused() throws Exception {
        AlertDialog dialog = openAddEvaluator();
        TextView email = (TextView) dialog.findViewById(R.id.email_edit);
        // An empty email is rejected before any lookup.
        pressAndSee(dialog, AlertDialog.BUTTON_POSITIVE, "[Email]", "(Required)");
        AppHost.type(email, "not-an-email");
        pressAndSee(dialog, AlertDialog.BUTTON_POSITIVE, "not-an-email", "(Enter a valid email)");

        // someone the server does not know: the names are asked for
        AppHost.type(email, "new.person@acme.example");
        // An unknown email makes the dialog ask for names, and pressing OK with them empty marks
        // both as required without assigning anyone.
        pressAndSee(dialog, AlertDialog.BUTTON_POSITIVE, "[First name]", "[Last name]", "OK");
        pressAndSee(dialog, AlertDialog.BUTTON_POSITIVE, "[First name]", "(Required)", "[Last name]");
        assertEquals("Required", String.valueOf(((TextView) dialog.findViewById(R.id.last_edit)).getError()));
        assertFalse(assignedOnServer("new.person@acme.example"));

        // Sam is an evaluator of the interview already
        AppHost.type(email, "sam.reviewer@acme.example");
        pressAndSee(dialog, AlertDialog.BUTTON_POSITIVE, "Sam", "Reyes", "This user is already an evaluator");
        // For an existing evaluator, OK only shows a toast, and the dialog stays open.
        AppHost.press(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(ShadowToast.showedToast("This user is already an evaluator"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aLookupAnsweredAfterTheEmailIsEditedOrTheDialogIsClosedIsDropped() {
        AlertDialog dialog = openAddEvaluator();
        TextView email = (TextView) dialog.findViewById(R.id.email_edit);
        // a slow network: Nina's lookup answers after her email has been edited
        StandInServerRule.setting("responseDelayMillis", "300");
        AppHost.type(email, "nina.new@acme.example");
        AppHost.press(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Removing one character makes the pending answer belong to a different email, so the name
        // fields must stay hidden after it lands.
        AppHost.type(email, "nina.new@acme.exampl");
        AppHost.settle();
        assertFalse(dialog.findViewById(R.id.first_edit).isShown());

        // and after Cancel: on a phone, an exception on any of the app's threads ends the app
        final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        // The previous handler is restored in finally, so the collecting handler does not outlive
        // this test even if a step throws.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread instead of letting them end the run, so a late
        // answer that throws after Cancel is caught here.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            AppHost.type(email, "nina.new@acme.example");
            AppHost.press(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            AppHost.press(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
            AppHost.settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertFalse(dialog.isShowing());
        // Comparing the string form with "[]" makes a failure print the collected exceptions.
        assertEquals("[]", crashes.toString());
    }
}
