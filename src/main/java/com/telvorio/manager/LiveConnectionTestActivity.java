/*
 * Manager-side connection test run before a live interview. It feeds the shared live state (host,
 * code, own user and interview) into the library's test activity and reports itself as not a
 * candidate. If the interview or own user is missing at creation, it clears the live state and
 * starts the login screen. Entering the lobby opens the live interview and finishes this screen,
 * and an interview already taken clears the state and returns to login.
 */
package com.telvorio.manager;

import android.content.Intent;
import android.os.Bundle;

import com.telvorio.api.model.Interview;
import com.telvorio.api.model.evaluator.User;
import com.telvorio.api.webrtc.AbstractLiveTestActivity;
import com.telvorio.api.webrtc.LiveServerLogger;
import com.telvorio.manager.persist.AppState;

public class LiveConnectionTestActivity extends AbstractLiveTestActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        // The window background is set up before super.onCreate runs the base activity's setup.
        getState().getLiveState().initWindowBackground(this);
        super.onCreate(savedInstanceState);

        if (!isInterviewValid()) {
            getState().getLiveState().clear(getState().getNetworkCache());
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    public AppState getState() {
        return AppState.getInstance();
    }

    @Override protected String getHost() {
        return getState().getHost();
    }

    @Override protected String getCode() {
        return getState().getLiveState().getCode();
    }

    @Override protected String getUserFullName() {
        User me = getState().getLiveState().getSelf();
        // With no user, the name is an empty string rather than null.
        if (me != null)
            return me.firstName + " " + me.lastName;
        else
            return "";
    }

    @Override protected boolean isAudioOnly() {
        // The call is audio only unless the interview has live video enabled.
        return !getInterview().liveInterviewVideoEnabled;
    }

    @Override protected void onInterviewTaken() {
        getState().getLiveState().clearAndSendToLogin(this);
    }

    @Override protected void onEnterLobbyClicked() {
        startActivity(new Intent(this, LiveInterviewActivity.class));
        finish();
    }

    @Override protected LiveServerLogger getServerLogger() {
        // Each call builds a new logger labelled with the user's full name.
        return new LiveInterviewActivity.TelvoRioApiServerLogger(getApplicationContext(), getUserFullName());
    }

    protected boolean isInterviewValid() {
        return getInterview() != null && getState().getLiveState().getSelf() != null;
    }

    public Interview getInterview() {
        return getState().getLiveState().getInterview();
    }

    @Override protected boolean isCandidate() {
        return false;
    }
}
