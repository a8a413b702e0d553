/*
 * Runs a concrete subclass of AbstractLiveActivity under Robolectric against a server that a class
 * rule starts once for all tests. The tests drive the room through LiveRoomEngine's static calls
 * to start the interview, remove a participant and end it, then check how the activity follows.
 * Host reads every interview flag from the static interview field, so each test sets that field
 * before building the activity, and null stands for no interview. Server-backed tests install a
 * session token, fetch the live interview into that field and start reloads on plain threads. They
 * then idle the main looper in loops of 10 ms sleeps until the views change. idle only drains the
 * main looper, so work on other threads is waited for by those polling loops.
 */
package com.telvorio.api.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.fragments.LiveManagerInfoFragment;
import com.telvorio.api.fragments.LiveNotesFragment;
import com.telvorio.api.fragments.LiveQuestionsFragment;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.fragments.errors.LiveErrorFragment;
import com.telvorio.api.fragments.errors.LiveForcedOutErrorFragment;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Session;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.manager.testing.StandInServerRule;
import com.telvorio.liveroom.LiveRoomEngine;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import okhttp3.Dispatcher;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AbstractLiveActivityTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /**
     * Static because Robolectric creates the activity and Host can only reach the interview
     * through this field; tests assign it before each build.
     */
    static Interview interview;
    /**
     * Returned by getCode and passed to every LiveRoomEngine call, so both sides address the same
     * room.
     */
    static final String CODE = "K3Q8XZP-4B7T2M";

    /** A host like the app's: the flag getters read the interview unchecked. */
    public static class Host extends AbstractLiveActivity implements LiveForcedOutErrorFragment.OnBootedOutComplete {
        /**
         * Callbacks are recorded as strings so tests can check with contains which of them
         * happened.
         */
        final List<String> events = new ArrayList<String>();

        /**
         * Points the activity at the class rule's server, whose URL is only known at run time.
         */
        @Override protected String getHost() { return SERVER.getBaseUrl(); }
        @Override protected String getCode() { return CODE; }
        @Override protected String getUserFullName() { return "Eve Evaluator"; }
        @Override protected String getUsername() { return "eve@example.com"; }
        /**
         * Null sessions when there is no interview, in line with isInterviewValid.
         */
        @Override protected Session[] getInitialSessions() { return interview != null ? interview.sessions : null; }
        @Override protected boolean isInterviewValid() { return interview != null; }
        @Override protected boolean isChatAllowed() { return interview.allowChat; }
        /**
         * Audio-only is the inverse of the interview's video flag; the microphone test turns video
         * off through the JSON.
         */
        @Override protected boolean isAudioOnly() { return !interview.liveInterviewVideoEnabled; }
        @Override public boolean isMaybeAllowed() { return interview.maybe_recommendations_allowed; }
        @Override public boolean isNotesAllowed() { return interview.notes_allowed; }
        @Override public boolean isRatingsAllowed() { return interview.ratings_allowed; }
        @Override public boolean isRecommendationsAllowed() { return interview.recommendations_allowed; }
        @Override public int getGradingScale() { return interview.grading_scale; }
        @Override protected boolean isCandidate() { return false; }
        /**
         * Each message becomes a "log " event; the end-of-interview test looks for "log interview
         * ended".
         */
        @Override protected LiveServerLogger getServerLogger() {
            return new LiveServerLogger() {
                @Override public void log(String message) { events.add("log " + message); }
            };
        }
        @Override protected void onInterviewComplete() { events.add("complete"); }
        /**
         * Records the error and, only while the activity is visible, shows LiveErrorFragment under
         * frag_live_error, which the microphone test looks up and answers.
         */
        @Override protected void onWebRTCError(int error) {
            events.add("error " + error);
            if (isActivityVisible) {
                LiveErrorFragment.getInstance(error, CODE, "WebRTC error: " + error).show(getSupportFragmentManager(), "frag_live_error");
            }
        }
        @Override protected Intent getNotificationIntent() { return new Intent(this, Host.class); }
        @Override protected int getNotificationIcon() { return android.R.drawable.sym_def_app_icon; }
        @Override public void onRetryConnectionTest() { events.add("retry"); }
        @Override public void onExitWithoutSurvey() { events.add("exit"); }
        /**
         * Rejoining the lobby here is what the forced-out test checks after clicking the dialog's
         * positive button.
         */
        @Override public void onBootedOut() { events.add("booted"); joinRoom("lobby"); }
    }

    @Test
    public void survivesOnCreateWithoutAnInterview() throws Exception {
        interview = null;
        // setup runs the full create-to-resume sequence with no interview; nothing may then be
        // shown, joined, logged or notified.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("frag_live_info"));
        assertNull(host.getActiveRoomId());
        // getLiveInfo is non-null even without an interview.
        assertNotNull(host.getLiveInfo());
        assertTrue(host.events.isEmpty());
        assertTrue(notifications().isEmpty());
        controller.pause().stop().destroy();

        // panels saved while the interview was there are dropped when it is gone
        interview = new Interview(RuntimeEnvironment.getApplication(), "{\"code\":\"" + CODE + "\",\"notes_allowed\":true}");
        // Camera and microphone are granted so the first activity starts with the interview
        // present before its state is saved.
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<Host> first = Robolectric.buildActivity(Host.class).setup();
        Bundle saved = new Bundle();
        // pause comes before saveInstanceState, following the platform's order; the Bundle now
        // holds the first activity's fragment state.
        first.pause().saveInstanceState(saved);
        interview = null;
        // Restored from that Bundle while interview is null, the activity must not bring back the
        // info fragment.
        ActivityController<Host> restored = Robolectric.buildActivity(Host.class).setup(saved);
        idle();
        assertNull(restored.get().getSupportFragmentManager().findFragmentByTag("frag_live_info"));
        restored.pause().stop().destroy();
        // The first controller was only paused, so it is stopped and destroyed here after the
        // restored one.
        first.stop().destroy();
    }

    @Test
    public void joinsTheLobbyFollowsTheOtherSideAndEndsTheInterview() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Chat is allowed and there are two sessions, so the test can follow the room into s2 and
        // read that session's name.
        interview = new Interview(RuntimeEnvironment.getApplication(), "{\"code\":\"" + CODE + "\",\"allowChat\":true,"
                + "\"sessions\":[{\"id\":\"s1\",\"name\":\"One\"},{\"id\":\"s2\",\"name\":\"Two\"}]}");
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        idle();
        // With isCandidate false the info panel is LiveManagerInfoFragment, and the activity
        // starts in the lobby room.
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("frag_live_info") instanceof LiveManagerInfoFragment);
        assertEquals("lobby", host.getActiveRoomId());
        assertEquals(View.VISIBLE, host.findViewById(R.id.api_live_chat).getVisibility());
        // While the activity is in the room one ongoing notification is posted; it is gone once
        // the interview ends.
        assertEquals(1, notifications().size());
        assertTrue((notifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // startInterview returns true here because the activity is connected under the code, and
        // the activity then moves into the s2 room.
        assertTrue(LiveRoomEngine.startInterview(CODE, "s2"));
        idle();
        assertEquals("s2", host.getActiveRoomId());
        assertEquals("Two", host.getActiveSession().name);
        assertTrue(host.isInterviewStarted());

        // removed: the forced-out dialog leads to the host's onBootedOut, which rejoins the lobby
        assertTrue(LiveRoomEngine.removeParticipant(CODE, "Eve Evaluator"));
        idle();
        // Removal clears the started flag before the dialog is answered.
        assertFalse(host.isInterviewStarted());
        // The forced-out dialog is a DialogFragment wrapping an AlertDialog; clicking its positive
        // button leads to the host's onBootedOut.
        DialogFragment forcedOut = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("frag_live_forced_out");
        ((AlertDialog) forcedOut.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(host.events.contains("booted"));
        assertEquals("lobby", host.getActiveRoomId());

        // Ending the interview calls onInterviewComplete, logs through the server logger and
        // removes the notification.
        assertTrue(LiveRoomEngine.endInterview(CODE));
        idle();
        assertTrue(host.events.contains("complete"));
        assertTrue(host.events.contains("log interview ended"));
        assertTrue(notifications().isEmpty());
        assertFalse(LiveRoomEngine.endInterview(CODE)); // nobody connected any more
        controller.pause().stop().destroy();
    }

    @Test
    public void reportsMissingMicrophoneAsError() throws Exception {
        // Nothing is granted in this test and video is off, and the activity reports ERROR_MEDIA
        // through onWebRTCError.
        interview = new Interview(RuntimeEnvironment.getApplication(), "{\"code\":\"" + CODE + "\",\"liveInterviewVideoEnabled\":false}");
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        idle();
        assertTrue(controller.get().events.contains("error " + LiveRoomEngine.ERROR_MEDIA));
        // The activity is visible, so the error dialog was shown; its negative button leads to
        // onExitWithoutSurvey.
        DialogFragment error = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("frag_live_error");
        ((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(controller.get().events.contains("exit"));
        // In audio-only mode the self view stays hidden.
        assertEquals(View.GONE, controller.get().findViewById(R.id.api_live_self).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void infoPanelReloadsTheInterviewFromAWorkerThreadAndQuestionsFollowTheSession() throws Exception {
        ActivityController<Host> controller = startWithServerInterview();
        final Host host = controller.get();
        final LiveManagerInfoFragment panel = (LiveManagerInfoFragment) host.getSupportFragmentManager().findFragmentByTag("frag_live_info");
        // Only the id is set, so the position id and the candidate asserted below can only come
        // from the server's reply.
        host.getLiveInfo().interviewForTags = new com.telvorio.api.model.evaluator.Interview(
                new org.json.JSONObject("{\"id\":\"" + interview.id + "\"}"));
        // requestTagsSync runs on a plain thread, so any view change it makes has to reach the
        // main looper, which the loop below idles.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                panel.requestTagsSync(host.getLiveInfo());
            }
        });
        worker.start();
        // join only waits for the worker; the loop then idles the main looper, up to 500 rounds of
        // 10 ms, until the candidate name shows.
        worker.join();
        TextView candidate = (TextView) host.findViewById(R.id.api_live_info_candidate);
        for (int i = 0; i < 500 && !candidate.getText().toString().contains("Grace"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(candidate.getText().toString(), candidate.getText().toString().contains("Grace Lee"));
        // The position id came from the server, since only the id was set above.
        assertEquals("2003", host.getLiveInfo().interviewForTags.positionId);
        assertTrue(host.findViewById(R.id.api_live_info_tags).isEnabled());
        assertEquals(View.VISIBLE, host.findViewById(R.id.api_live_info_notes).getVisibility());

        // the session's questions go over the panel while the session runs
        LiveRoomEngine.startInterview(CODE, "7001");
        idle();
        // Starting session 7001 puts LiveQuestionsFragment into live_info_frag in place of the
        // info panel.
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.live_info_frag) instanceof LiveQuestionsFragment);
        // Per-question mode and then the answers arrive asynchronously, hence the two polling
        // loops.
        for (int i = 0; i < 500 && !host.getLiveInfo().isPerQuestion(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(host.getLiveInfo().isPerQuestion());

        // a rating the server refuses with an HTTP error is not kept on the row's answer
        for (int i = 0; i < 500 && host.getLiveInfo().getAnswers("7001").isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The rating before the change is kept to compare with the value after the refused update.
        Answer answer = host.getLiveInfo().getAnswers("7001").get(0);
        int before = answer.getRating();
        ListView rows = (ListView) host.getSupportFragmentManager().findFragmentById(R.id.live_info_frag).getView().findViewById(R.id.listView);
        // The first row's view is built straight from the adapter to reach its RatingBar and its
        // listener.
        RatingBar bar = (RatingBar) rows.getAdapter().getView(0, null, rows).findViewById(R.id.rating);
        // Makes the server answer the rate-answer call with 403 until the setting is cleared.
        StandInServerRule.setting("fail.rateAnswer", "403");
        // Calling the listener directly with fromUser true stands in for the user choosing 4
        // stars.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
        // The dispatcher of the session's OkHttp client shows when the rating call is no longer
        // running; only then is the main looper idled so its result is applied.
        Dispatcher calls = ((HttpConnectionNetworkContext) NetworkContext.getInstance()).getClient().dispatcher();
        for (int i = 0; i < 500 && calls.runningCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        idle();
        // The setting is cleared straight away so the 403 cannot reach later requests.
        StandInServerRule.setting("fail.rateAnswer", "");
        assertEquals(before, answer.getRating());
        // Removing the participant ends the session view, and the info panel returns to
        // live_info_frag.
        LiveRoomEngine.removeParticipant(CODE, "Eve Evaluator");
        idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.live_info_frag) instanceof LiveManagerInfoFragment);
        controller.pause().stop().destroy();
    }

    @Test
    public void notesReloadFromAWorkerThread() throws Exception {
        ActivityController<Host> controller = startWithServerInterview();
        Host host = controller.get();
        // Here the position id is given up front, and the notes are loaded for that position and
        // interview.
        host.getLiveInfo().interviewForTags = new com.telvorio.api.model.evaluator.Interview(
                new org.json.JSONObject("{\"id\":\"" + interview.id + "\",\"positionId\":\"2003\"}"));
        // Clicking the notes button opens LiveNotesFragment under frag_live_notes.
        host.findViewById(R.id.api_live_info_notes).performClick();
        idle();
        final LiveNotesFragment notes = (LiveNotesFragment) host.getSupportFragmentManager().findFragmentByTag("frag_live_notes");
        final ListView list = (ListView) host.findViewById(R.id.api_live_notes_list);
        View empty = host.findViewById(R.id.api_live_notes_empty);
        // With no comments yet, the empty view becomes visible and the list stays at 0 rows.
        for (int i = 0; i < 500 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(0, list.getCount());

        // The comment is added on the server through the API, outside the fragment, so only a
        // refresh can bring it into the list.
        TelvoRioApi.Response added = new TelvoRioApi().executeRequest(RuntimeEnvironment.getApplication(),
                new JsonPostRequest(Endpoints.commentsUrl(SERVER.getBaseUrl(), "2003", interview.id),
                        new org.json.JSONObject("{\"text\":\"Clear answers\"}")), new TelvoRioApi.IgnoreCallback());
        // Any status below 300 counts as the comment having been created.
        assertTrue(added.code < 300);
        // refresh runs on a plain thread; the loop below idles the main looper until the new row
        // appears.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                notes.refresh();
            }
        });
        worker.start();
        worker.join();
        for (int i = 0; i < 500 && list.getCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, list.getCount());
        // Only the end of the row's text is checked, since the comment body comes last.
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).endsWith("Clear answers"));
        assertEquals(View.GONE, empty.getVisibility());
        controller.pause().stop().destroy();
    }

    /** Signed in with a seeded token, the live interview as the server gives it, the activity set up. */
    private static ActivityController<Host> startWithServerInterview() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A new session with a token is installed globally, so both the fetch below and the
        // activity's own requests send it.
        HttpConnectionNetworkContext session = new HttpConnectionNetworkContext(RuntimeEnvironment.getApplication());
        session.setAuthToken("seed-token-erin-0123456789abcdef");
        NetworkContext.setInstance(session);
        // The JSON the server returns for the code becomes the static interview that Host reads.
        TelvoRioApi.Response live = new TelvoRioApi().executeRequest(RuntimeEnvironment.getApplication(),
                new GetRequest(Endpoints.interviewUrl(SERVER.getBaseUrl(), CODE)), new TelvoRioApi.IgnoreCallback());
        interview = new Interview(RuntimeEnvironment.getApplication(), live.text);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        idle();
        return controller;
    }

    /**
     * Grants on the application's shadow, where the activity's permission checks look.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Lists the notifications the shadow NotificationManager currently holds, so cancelled ones no
     * longer appear.
     */
    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * Runs everything already queued on the main looper; work still running on other threads is
     * not waited for.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
