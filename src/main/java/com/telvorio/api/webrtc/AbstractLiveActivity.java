/*
 * Holds one LiveRoomEngine connection per activity instance and reacts to its listener, which
 * updates the status line, the questions panel and the fields read by getActiveRoomId,
 * getActiveSession and isInterviewStarted. Rooms are entered only through joinRoom, both at start
 * and when an interview starts, and joinRoom does nothing without an engine, so connecting must
 * come first. leave disconnects, nulls the engine and cancels the notification; after that, joins
 * and chat sends do nothing. A removal that arrives while the activity is paused is kept in
 * forcedOutPending and shown on the next onResumeFragments.
 */
package com.telvorio.api.webrtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.fragments.LiveManagerInfoFragment;
import com.telvorio.api.fragments.LiveQuestionsFragment;
import com.telvorio.api.fragments.errors.LiveErrorFragment;
import com.telvorio.api.fragments.errors.LiveForcedOutErrorFragment;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Session;
import com.telvorio.liveroom.LiveRoomEngine;

/**
 * Base of the live interview screen. With a valid interview, onCreate connects to the live room
 * of getCode() at getHost() (audio only and chat as the flags say), joins the "lobby" room, shows
 * an ongoing notification and adds the info panel (LiveManagerInfoFragment, tag "frag_live_info")
 * into R.id.live_info_frag. When the other side starts the interview in a session room this
 * activity joins that room and shows the session's questions (LiveQuestionsFragment) over the info
 * panel; when it ends the interview, onInterviewComplete follows. Being removed from the room shows
 * LiveForcedOutErrorFragment (the subclass implements its OnBootedOutComplete); engine errors go
 * to onWebRTCError. Events are logged through getServerLogger().
 * With an invalid interview onCreate only sets the content view: subclasses check after super.
 */
public abstract class AbstractLiveActivity extends FragmentActivity implements LiveErrorFragment.OnLiveErrorAction {
    public static final String TAG = "AbstractLiveActivity";
    /**
     * joinRoom closes the questions panel when moving here, and onRoomJoined treats every other
     * room id as a session room.
     */
    public static final String ROOM_LOBBY = "lobby";
    public static final String FRAG_LIVE_INFO = "frag_live_info";
    public static final String FRAG_FORCED_OUT = "frag_live_forced_out";
    /**
     * Created as a channel only on Android O and later; older versions ignore the id.
     */
    static final String NOTIFICATION_CHANNEL = "live_interview";
    /**
     * The same id is used by notify in showNotification and by cancel in leave, so the ongoing
     * notification is replaced, never duplicated.
     */
    static final int NOTIFICATION_ID = 0x11fe;

    protected abstract String getHost();

    protected abstract String getCode();

    protected abstract String getUserFullName();

    protected abstract String getUsername();

    /**
     * Searched on every joinRoom call. A null array and sessions with a null id are both
     * tolerated.
     */
    protected abstract Session[] getInitialSessions();

    /**
     * Called before super.onCreate and before the content view exists, so implementations must not
     * depend on either.
     */
    protected abstract boolean isInterviewValid();

    protected abstract boolean isChatAllowed();

    protected abstract boolean isAudioOnly();

    protected abstract boolean isCandidate();

    /**
     * Fetched once in onCreate and only for a valid interview; a null result makes log write only
     * to the local log.
     */
    protected abstract LiveServerLogger getServerLogger();

    protected abstract void onInterviewComplete();

    protected abstract void onWebRTCError(int error);

    protected abstract Intent getNotificationIntent();

    protected abstract int getNotificationIcon();

    public abstract boolean isMaybeAllowed();

    public abstract boolean isNotesAllowed();

    public abstract boolean isRatingsAllowed();

    public abstract boolean isRecommendationsAllowed();

    public abstract int getGradingScale();

    /** True between onResume and onPause. */
    protected boolean isActivityVisible;

    private LiveInfo liveInfo;
    /**
     * Null before onCreate connects, for an invalid interview, and after leave; each use checks
     * for null.
     */
    private LiveRoomEngine engine;
    private LiveServerLogger serverLogger;
    /**
     * Set by joinRoom before the engine confirms the join, cleared on removal, and left unchanged
     * by leave.
     */
    private String activeRoomId;
    /**
     * Only replaced when a session id matches the room, so joining the lobby keeps the previous
     * session.
     */
    private Session activeSession;
    private boolean interviewStarted;
    /**
     * Set on removal and cleared by showForcedOut, so the dialog appears once even if the activity
     * was paused when the removal came.
     */
    private boolean forcedOutPending;

    private final LiveRoomEngine.Listener roomListener = new LiveRoomEngine.Listener() {
        @Override
        public void onRoomJoined(String roomId) {
            log("joined room " + roomId);
            // Any room other than the lobby shows the in-session status.
            setStatus(ROOM_LOBBY.equals(roomId) ? R.string.api_live_in_lobby : R.string.api_live_in_session);
        }

        @Override
        public void onInterviewStarted(String roomId) {
            log("interview started in room " + roomId);
            // The flag is set before joining. joinRoom sets activeSession from the room id, and
            // showQuestions reads it, so calling showQuestions first would use the previous
            // session or none.
            interviewStarted = true;
            joinRoom(roomId);
            showQuestions();
        }

        @Override
        public void onInterviewEnded() {
            log("interview ended");
            interviewStarted = false;
            // Disconnects and cancels the notification before the subclass reacts. The engine is
            // then null, so later joins and chat sends are ignored.
            leave();
            onInterviewComplete();
        }

        @Override
        public void onRemoved() {
            log("removed from room " + activeRoomId);
            // The engine stays connected. Only the room state and the questions panel are reset,
            // and the dialog shows now if visible, otherwise at the next onResumeFragments.
            activeRoomId = null;
            interviewStarted = false;
            closeQuestions();
            forcedOutPending = true;
            if (isActivityVisible) {
                showForcedOut();
            }
        }

        @Override
        public void onChatMessage(String from, String message) {
            TextView chatLog = (TextView) findViewById(R.id.api_live_chat_log);
            // The newline goes only before lines after the first; e.g. "host: hi" then "\nhost:
            // ok" gives two lines without a leading blank one.
            chatLog.append((chatLog.length() > 0 ? "\n" : "") + from + ": " + message);
        }

        @Override
        public void onError(int error) {
            log("WebRTC error: " + error);
            onWebRTCError(error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean valid = isInterviewValid();
        // Panels saved with an interview that is gone (e.g. after the process died) are not restored.
        super.onCreate(valid ? savedInstanceState : null);
        setContentView(R.layout.api_live_activity);
        // Created even for an invalid interview, so getLiveInfo returns a value after any
        // onCreate.
        liveInfo = new LiveInfo(getHost());
        if (!valid) {
            if (Log.isW) Log.w(TAG, "no valid live interview");
            return;
        }
        serverLogger = getServerLogger();

        boolean audioOnly = isAudioOnly();
        findViewById(R.id.api_live_self).setVisibility(audioOnly ? View.GONE : View.VISIBLE);
        findViewById(R.id.api_live_audio_only).setVisibility(audioOnly ? View.VISIBLE : View.GONE);
        boolean chat = isChatAllowed();
        findViewById(R.id.api_live_chat).setVisibility(chat ? View.VISIBLE : View.GONE);
        // The text is trimmed; empty or whitespace-only input, or a send after leave, is ignored
        // and the input is kept.
        findViewById(R.id.api_live_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText input = (EditText) findViewById(R.id.api_live_chat_input);
                String text = input.getText().toString().trim();
                if (engine != null && text.length() > 0) {
                    engine.sendChat(text);
                    input.setText("");
                }
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // The tag check stops a recreated activity, whose fragments were restored, from adding a
        // second info panel.
        if (fm.findFragmentByTag(FRAG_LIVE_INFO) == null) {
            fm.beginTransaction().add(R.id.live_info_frag, new LiveManagerInfoFragment(), FRAG_LIVE_INFO).commit();
        }

        log("connecting to " + getCode() + " as " + getUsername() + (audioOnly ? ", audio only" : "")
                + (chat ? ", chat" : "") + (isCandidate() ? ", candidate" : ""));
        // Connection comes before joinRoom, because joinRoom returns at once while the engine is
        // null.
        engine = LiveRoomEngine.connect(this, getHost(), getCode(), getUserFullName(), audioOnly, chat, roomListener);
        showNotification();
        joinRoom(ROOM_LOBBY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Runs after onResume, once fragments are resumed, so the dialog transaction can commit;
        // this is where a removal during a pause gets shown.
        if (forcedOutPending) {
            showForcedOut();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so a removal arriving from here on is deferred instead of
        // shown.
        isActivityVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        leave();
        super.onDestroy();
    }

    /**
     * Moves this participant to a room: "lobby" or the id of one of the interview's sessions.
     */
    protected void joinRoom(String roomId) {
        // A no-op before connecting, after leave, and for an invalid interview.
        if (engine == null) {
            return;
        }
        activeRoomId = roomId;
        Session[] sessions = getInitialSessions();
        // If several sessions share the id, the last match wins; with no match the previous
        // session stays.
        for (int i = 0; sessions != null && i < sessions.length; i++) {
            if (sessions[i].id != null && sessions[i].id.equals(roomId)) {
                activeSession = sessions[i];
            }
        }
        if (ROOM_LOBBY.equals(roomId)) {
            closeQuestions();
        }
        setStatus(R.string.api_live_connecting);
        engine.joinRoom(roomId);
    }

    public LiveInfo getLiveInfo() {
        return liveInfo;
    }

    /** The room joined last, or null when not in one. */
    public String getActiveRoomId() {
        return activeRoomId;
    }

    /** The session whose room was joined last, or null before any. */
    public Session getActiveSession() {
        return activeSession;
    }

    public boolean isInterviewStarted() {
        return interviewStarted;
    }

    private void showForcedOut() {
        // The flag is cleared first, and the tag check stops a repeated removal from stacking a
        // second dialog.
        forcedOutPending = false;
        if (getSupportFragmentManager().findFragmentByTag(FRAG_FORCED_OUT) == null) {
            new LiveForcedOutErrorFragment().show(getSupportFragmentManager(), FRAG_FORCED_OUT);
        }
    }

    /**
     * The session's questions go over the info panel (close returns to it), when there are
     * questions to rate or note and the position is known.
     */
    private void showQuestions() {
        // A null interviewForTags means the position is unknown, and isFinishing avoids adding
        // panels to an activity that is going away.
        com.telvorio.api.model.evaluator.Interview interview = liveInfo.interviewForTags;
        if (activeSession == null || activeSession.questions.isEmpty() || interview == null
                || !(isRatingsAllowed() || isNotesAllowed()) || isFinishing()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(LiveQuestionsFragment.TAG) == null) {
            // Replaced with a back-stack entry under the same tag, so closeQuestions can pop back
            // to the info panel. commitAllowingStateLoss lets this run from a room callback after
            // the state is saved.
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                    .replace(R.id.live_info_frag, LiveQuestionsFragment.getInstance(interview.positionId, interview.id), LiveQuestionsFragment.TAG)
                    .addToBackStack(LiveQuestionsFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    private void closeQuestions() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack throws once the state is saved, so in that case the panel is left in place.
        if (fm.findFragmentByTag(LiveQuestionsFragment.TAG) != null && !fm.isStateSaved()) {
            // INCLUSIVE pops the questions entry itself, along with anything pushed above it.
            fm.popBackStack(LiveQuestionsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Can run more than once, from onInterviewEnded and onDestroy; a second call only cancels the
     * notification again.
     */
    private void leave() {
        if (engine != null) {
            engine.disconnect();
            engine = null;
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.api_live_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later call replace the extras of the
        // existing pending intent instead of creating another.
        PendingIntent intent = PendingIntent.getActivity(this, 0, getNotificationIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so the user cannot swipe it away; it goes away only through the cancel in
        // leave.
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getString(R.string.api_live_notification_text))
                .setContentIntent(intent)
                .setOngoing(true)
                .build();
        nm.notify(NOTIFICATION_ID, notification);
    }

    private void setStatus(int stringId) {
        ((TextView) findViewById(R.id.api_live_status)).setText(stringId);
    }

    private void log(String message) {
        if (Log.isD) Log.d(TAG, message);
        // Goes to the server only after onCreate has fetched a logger for a valid interview;
        // earlier messages stay local.
        if (serverLogger != null) {
            serverLogger.log(message);
        }
    }
}
