/*
 * Hosts the video-quality survey for a live interview. It checks that live state still holds an
 * interview, and otherwise clears the state and returns to login. With an interview present, it
 * hands the host and interview to the survey adapter and reports "submit" back to the live state.
 */
package com.telvorio.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvorio.api.adapters.AdapterListener;
import com.telvorio.api.adapters.VideoQualityAdapter;
import com.telvorio.api.model.Interview;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.LiveAppState;

public class LiveVideoQualityActivity extends Activity implements AdapterListener {
    public AppState getState() {
        return AppState.getInstance();
    }

    public LiveAppState getLiveState() {
        return getState().getLiveState();
    }

    public Interview getInterview() {
        return getLiveState().getInterview();
    }

    protected boolean isInterviewValid() {
        return getInterview() != null;
    }

    /**
     * Created with this activity as both arguments, before onCreate runs.
     */
    VideoQualityAdapter adapter = new VideoQualityAdapter(this, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getLiveState().initWindowBackground(this);
        super.onCreate(savedInstanceState);
        if (! isInterviewValid()) {
            getLiveState().clear(getState().getNetworkCache());
            startActivity(new Intent(this, LoginActivity.class));
            // Returning here keeps the adapter from starting without an interview.
            return;
        }
        String webHost = AppState.getInstance().getHost();
        Interview interview = getInterview();

        adapter.onCreate(savedInstanceState, webHost, interview, false);
    }

    @Override
    public void transitionToNextState(String nextState) {
        // Any state name other than "submit" is ignored.
        if ("submit".equals(nextState)) {
            getLiveState().onVideoQualitySurveyFinished(this);
        }
    }

}
