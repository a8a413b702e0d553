/*
 * Manager-side live interview screen that supplies the shared live-session base class with data
 * from the app's live state: host, room code, current user, initial sessions and per-interview
 * feature flags. The interview is cached after the first successful read. Validity needs both an
 * interview and a current user, and when that check fails at creation the live state is cleared
 * and the login screen is started. Completion, survey exit, connection retry and forced-out events
 * are handed back to the live state, and WebRTC errors appear as an error dialog.
 */
package com.telvorio.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvorio.api.fragments.errors.LiveErrorFragment;
import com.telvorio.api.fragments.errors.LiveForcedOutErrorFragment;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Session;
import com.telvorio.api.model.evaluator.User;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveServerLogger;
import com.telvorio.manager.persist.AppState;

import java.lang.ref.WeakReference;

public class LiveInterviewActivity extends AbstractLiveActivity implements LiveForcedOutErrorFragment.OnBootedOutComplete {
    /**
     * Forwards live-server log messages to AppState under the user's full name, but only while the
     * Context it was built with is still reachable; once that Context is collected, messages are
     * dropped silently.
     */
    public static class TelvoRioApiServerLogger implements LiveServerLogger {
        /**
         * Held weakly so the logger never keeps the Context alive on its own.
         */
        WeakReference<Context> m_Context;
        String fullUserName;
        public TelvoRioApiServerLogger(Context context, String fullUserName) {
            m_Context = new WeakReference<Context>(context);
            this.fullUserName = fullUserName;
        }

        @Override
        public void log(String message) {
            Context context = m_Context.get();
            if (context == null) return;
            AppState.getInstance().liveServerLog(fullUserName, message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (! isInterviewValid()) {
            getState().getLiveState().clear(getState().getNetworkCache());
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    public AppState getState() {
        return AppState.getInstance();
    }
    Interview interview;

    /**
     * Reads the interview from live state until it gets a non-null value, then keeps that value
     * for the life of this activity, so later changes in live state are not seen here.
     */
    public Interview getInterview() {
        if (interview == null) {
            interview = getState().getLiveState().getInterview();
        }
        return interview;
    }

    @Override
    protected String getHost() {
        return getState().getHost();
    }

    @Override
    protected String getCode() {
        return getState().getLiveState().getCode();
    }

    @Override
    protected String getUserFullName() {
        User self = getState().getLiveState().getSelf();
        return self == null ? "" : self.fullName;
    }

    @Override
    protected String getUsername() {
        User self = getState().getLiveState().getSelf();
        return self == null ? "" : self.username;
    }

    @Override
    protected Session[] getInitialSessions() {
        // Returns null instead of sessions when either the interview or the current user is
        // missing.
        return isInterviewValid() ? getInterview().sessions : null;
    }

    @Override
    protected boolean isInterviewValid() {
        return getInterview() != null && getState().getLiveState().getSelf() != null;
    }


    @Override
    protected boolean isChatAllowed() {
        // This and the flag getters below read the cached interview directly, so they expect
        // isInterviewValid() to be true.
        return getInterview().allowChat;
    }

    @Override
    protected boolean isAudioOnly() {
        return ! getInterview().liveInterviewVideoEnabled;
    }

    @Override
    public boolean isMaybeAllowed() {
        return getInterview().maybe_recommendations_allowed;
    }

    @Override
    public boolean isNotesAllowed() {
        return getInterview().notes_allowed;
    }

    @Override
    public boolean isRatingsAllowed() {
        return getInterview().ratings_allowed;
    }

    @Override
    public boolean isRecommendationsAllowed() {
        return getInterview().recommendations_allowed;
    }

    @Override
    public int getGradingScale() {
        return getInterview().grading_scale;
    }

    @Override
    protected boolean isCandidate() {
        return false;
    }

    @Override
    protected LiveServerLogger getServerLogger() {
        // A new logger is built on each call, with the application context and the full name
        // current at that moment ("" when no user is known).
        return new TelvoRioApiServerLogger(getApplicationContext(), getUserFullName());
    }

    @Override
    protected void onInterviewComplete() {
        // Passing true here and false in onExitWithoutSurvey is the only difference between the
        // two finish paths.
        getState().getLiveState().onInterviewFinished(this, getInterview(), true);
    }

    @Override
    public void onRetryConnectionTest() {
        getState().getLiveState().onRetryConnectionTest(this);
    }

    @Override
    public void onExitWithoutSurvey() {
        getState().getLiveState().onInterviewFinished(this, getInterview(), false);
    }

    @Override
    protected void onWebRTCError(int error) {
        if (isActivityVisible) {
            // The error code comes from getLiveInterview(), not from the cached interview used
            // everywhere else.
            LiveErrorFragment.getInstance(error, getState().getLiveInterview().code, "Live interview (manager) WebRTC error: " + error).show(getSupportFragmentManager(), "frag_live_error");
        }
    }

    @Override
    public void onBootedOut() {
        // Multi-session interviews keep the user connected by moving them to the "lobby" room,
        // while single-session ones clear the live state and go to login.
        if (getInterview().isMultiSession()) {
            joinRoom("lobby"); // send them back to the lobby
        } else {
            getState().getLiveState().clearAndSendToLogin(this);
        }
    }

    @Override
    protected Intent getNotificationIntent() {
        return new Intent(this, LiveInterviewActivity.class);
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.notification_icon;
    }
}
