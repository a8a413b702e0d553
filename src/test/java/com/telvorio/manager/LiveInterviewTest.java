/*
 * Walks the live-interview flow screen by screen, with LiveRoomEngine calls acting for the
 * interviewer's side. The helpers build on each other. welcome opens the intent through
 * LiveInterviewLinkTest, and connectionTest accepts the terms and grants the permissions. passed
 * waits for the test to allow entry, enterLobby presses into LiveInterviewActivity, and lobby
 * chains the last three. Every step asserts the class of the activity it reaches, so a wrong turn
 * fails at that step, and awaitText and dialog poll the UI until WAIT runs out.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.liveroom.LiveRoomEngine;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * From Erin's live-interview intent: the welcome screen; accepting the terms asks
 * for the camera and microphone, the connection test then leads into the lobby; Back before
 * accepting ends the session. In the lobby the info panel adds a tag and a note, a started
 * session's questions are rated; a media (WebRTC) error offers to test again, a participant forced
 * out of a multi-session interview goes back to the lobby. The end of the interview asks for
 * the video quality (the survey is enabled for the interview), then goes to login.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveInterviewTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Before
    public void seed() {
        // Each test restarts from the same server data, since every flow here opens with the same
        // codes.
        StandInServerRule.reset();
    }

    /** Erin's live-interview intent, up to the welcome screen it opens. */
    static Activity welcome() {
        Activity welcome = AppHost.next(LiveInterviewLinkTest.dashboardAfter(LiveInterviewLinkTest.openIntent("K3Q8XZP-4B7T2M", "EVAL01")));
        // The activity's string form is the failure message, so a failure names the screen that
        // opened instead.
        assertTrue(String.valueOf(welcome), welcome instanceof LiveWelcomeActivity);
        return welcome;
    }

    /** Welcome, accept, camera and microphone granted, the connection test passed: the lobby. */
    static Activity lobby() {
        return enterLobby(connectionTest());
    }

    /** Welcome, accept, camera and microphone granted: the connection test, once passed. */
    static Activity connectionTest() {
        final Activity welcome = welcome();
        AppHost.press(welcome.findViewById(R.id.api_welcome_accept));
        // The accept press must ask for permissions; the last request holds both the permissions
        // and the request code used below.
        ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
        // Compared as lists, so both permissions must be asked for in this order, camera first.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        // the system's permission dialog (the intent it is started with) grants both
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(welcome).getNextStartedActivity().getAction());
        // Robolectric answers no permission request by itself: the test grants both in the shadow
        // application, then delivers the result to the activity with the same request code, as the
        // system dialog would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        final Activity test = AppHost.next(welcome);
        assertTrue(String.valueOf(test), test instanceof LiveConnectionTestActivity);
        assertTrue(welcome.isFinishing());
        return passed(test);
    }

    /** The connection test, once it lets the user enter the lobby. */
    static Activity passed(final Activity test) {
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // An enabled enter-lobby button is the sign that the connection test passed; this
                // waits for it rather than for a fixed time.
                return test.findViewById(R.id.api_live_enter_lobby).isEnabled();
            }
        }, ResumeSessionTest.WAIT));
        List<String> texts = AppHost.visibleTexts(test.getWindow().getDecorView());
        // containsAll needs both exact strings among the visible texts; the printed list is the
        // failure message.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Camera: OK", "Microphone: OK")));
        return test;
    }

    static Activity enterLobby(Activity test) {
        AppHost.press(test.findViewById(R.id.api_live_enter_lobby));
        Activity lobby = AppHost.next(test);
        assertTrue(String.valueOf(lobby), lobby instanceof LiveInterviewActivity);
        return lobby;
    }

    @Test
    public void acceptTermsGrantCameraTestTheConnectionAndEnterTheLobby() {
        Activity lobby = lobby();
        List<String> texts = AppHost.visibleTexts(lobby.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(lobby.getString(R.string.api_live_in_lobby)));
    }

    @Test
    public void theEndOfTheInterviewAsksForTheVideoQualityThenGoesToLogin() {
        Activity lobby = lobby();
        // The room engine ends the interview from the other side; the lobby must then start the
        // survey within WAIT.
        assertTrue(LiveRoomEngine.endInterview("K3Q8XZP-4B7T2M"));
        assertTrue(AppHost.idleUntil(AppHost.started(lobby), ResumeSessionTest.WAIT));
        final Activity survey = AppHost.next(lobby);
        assertTrue(String.valueOf(survey), survey instanceof LiveVideoQualityActivity);
        ((RatingBar) survey.findViewById(R.id.api_quality_video)).setRating(4);
        ((RatingBar) survey.findViewById(R.id.api_quality_audio)).setRating(5);
        AppHost.type((TextView) survey.findViewById(R.id.api_quality_comment), "Clear picture");
        AppHost.press(survey.findViewById(R.id.api_quality_submit));
        assertTrue(AppHost.idleUntil(AppHost.started(survey), ResumeSessionTest.WAIT));
        assertEquals(LoginActivity.class.getName(), shadowOf(survey).peekNextStartedActivity().getComponent().getClassName());
        // Checked after login has started, so a failed submission that still went on to login is
        // also caught.
        assertFalse(ShadowToast.showedToast(survey.getString(R.string.api_quality_failed)));
        // Finishing the survey clears the saved live code.
        assertNull(AppState.getInstance().getLiveState().getCode());
    }

    @Test
    public void backBeforeAcceptingEndsTheSessionAndTheWelcomeScreenThenGoesToLogin() {
        Activity welcome = welcome();
        // onBackPressed is called directly, with no key event; the welcome screen must finish and
        // clear the code at once.
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
        assertNull(AppState.getInstance().getLiveState().getCode());
        // Launched again with no live code saved, the welcome screen must forward to login and
        // finish itself.
        welcome = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), LiveWelcomeActivity.class));
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    /** The text of the view under the activity, once it holds the wanted text. */
    static void awaitText(final Activity activity, final int id, final String wanted) {
        // contains is a partial match: the tag "Leader" passes once the tags text holds it among
        // others. Returns nothing; on timeout the assert message lists every visible text.
        boolean shown = AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                TextView view = (TextView) activity.findViewById(id);
                return view != null && view.getText().toString().contains(wanted);
            }
        }, ResumeSessionTest.WAIT);
        assertTrue(wanted + " not in " + AppHost.visibleTexts(activity.getWindow().getDecorView()), shown);
    }

    /** The dialog fragment's dialog under the activity, once shown. */
    static Dialog dialog(final FragmentActivity activity, final String tag) {
        assertTrue(tag, AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                // The fragment can be added before its dialog exists or shows, so all three checks
                // must hold.
                return f != null && f.getDialog() != null && f.getDialog().isShowing();
            }
        }, ResumeSessionTest.WAIT));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void inTheInterviewTagNoteAndRateTheQuestions() {
        final LiveInterviewActivity live = (LiveInterviewActivity) lobby();
        // The panel's buttons are pressed only after its candidate field shows the expected name.
        awaitText(live, R.id.api_live_info_candidate, "Grace Lee");
        // tags from the panel's tags popup, each one stored and shown
        for (String tag : new String[]{"Leader", "Follow up"}) {
            AppHost.press(live.findViewById(R.id.api_live_info_tags));
            // Unqualified R in this file is com.telvorio.api.R, so views from the manager's own
            // layouts, like this popup's add_tag item, need the full com.telvorio.manager.R name.
            AppHost.press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                    .getContentView().findViewById(com.telvorio.manager.R.id.add_tag));
            // Pressing add_tag opens the "frag_tags" dialog, whose text field has the same add_tag
            // id as the popup item.
            Dialog addTag = dialog(live, "frag_tags");
            AppHost.type((TextView) addTag.findViewById(com.telvorio.manager.R.id.add_tag), tag);
            AppHost.press(((AlertDialog) addTag).getButton(AlertDialog.BUTTON_POSITIVE));
            // Each tag must show in the tags text before the loop adds the next one.
            awaitText(live, R.id.api_live_info_tags_text, tag);
        }
        // a note from the panel's notes
        AppHost.press(live.findViewById(R.id.api_live_info_notes));
        AppHost.press(live.findViewById(R.id.api_live_notes_add));
        Dialog addNote = dialog(live, "frag_live_add_note");
        AppHost.type((TextView) addNote.findViewById(com.telvorio.manager.R.id.note_to_add), "Calm under pressure");
        AppHost.press(((AlertDialog) addNote).getButton(AlertDialog.BUTTON_POSITIVE));
        final ListView notes = (ListView) live.findViewById(R.id.api_live_notes_list);
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Exactly one note is expected, and only the end of the item's string form is
                // compared, so text before the note passes.
                return notes.getCount() == 1 && String.valueOf(notes.getItemAtPosition(0)).endsWith("Calm under pressure");
            }
        }, ResumeSessionTest.WAIT));
        // the interviewer starts the session: its questions, rated one by one
        assertTrue(LiveRoomEngine.startInterview("K3Q8XZP-4B7T2M", "7001"));
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                ListView questions = (ListView) live.findViewById(com.telvorio.manager.R.id.listView);
                // All three must hold: the question list has rows, the live info already has
                // answers for room 7001, and the first row's rating bar shows.
                return questions != null && questions.getChildCount() > 0 && !live.getLiveInfo().getAnswers("7001").isEmpty()
                        && questions.getChildAt(0).findViewById(com.telvorio.manager.R.id.rating).isShown();
            }
        }, ResumeSessionTest.WAIT));
        RatingBar rating = (RatingBar) ((ListView) live.findViewById(com.telvorio.manager.R.id.listView)).getChildAt(0)
                .findViewById(com.telvorio.manager.R.id.rating);
        rating.setRating(4);
        // setRating reports its change with fromUser false; calling the listener again with true
        // makes the change look like the user's.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4, true);
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The earlier wait saw these answers non-empty, so get(0) has an element.
                return live.getLiveInfo().getAnswers("7001").get(0).getRating() == 4;
            }
        }, ResumeSessionTest.WAIT));
    }

    @Test
    public void aWebRtcErrorRetriesTheTestAndForcedOutGoesBackToTheLobby() {
        // the camera taken away after the connection test: the media engine fails in the lobby
        Activity test = connectionTest();
        // The camera is denied between the connection test and the lobby, so the media engine
        // fails on entry; it is granted again right after so the retried test can pass.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        FragmentActivity failed = (FragmentActivity) enterLobby(test);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The error dialog's positive button runs the test again, in a new connection test
        // activity.
        AppHost.press(((AlertDialog) dialog(failed, "frag_live_error")).getButton(AlertDialog.BUTTON_POSITIVE));
        Activity retried = AppHost.next(failed);
        assertTrue(String.valueOf(retried), retried instanceof LiveConnectionTestActivity);
        // The retried test must pass and lead into the lobby again, this time cast to
        // LiveInterviewActivity.
        final LiveInterviewActivity live = (LiveInterviewActivity) enterLobby(passed(retried));

        assertTrue(LiveRoomEngine.startInterview("K3Q8XZP-4B7T2M", "7001"));
        // This wait isn't asserted; if the active room never becomes 7001, the forced-out steps
        // below fail instead.
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return "7001".equals(live.getActiveRoomId());
            }
        }, ResumeSessionTest.WAIT);
        // Removing the participant by name through the room engine must show the forced-out
        // dialog.
        assertTrue(LiveRoomEngine.removeParticipant("K3Q8XZP-4B7T2M", "Erin Evans"));
        AppHost.press(((AlertDialog) dialog(live, "frag_live_forced_out")).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Confirming the dialog must move the activity back to its "lobby" room id.
                return "lobby".equals(live.getActiveRoomId());
            }
        }, ResumeSessionTest.WAIT));
    }
}
