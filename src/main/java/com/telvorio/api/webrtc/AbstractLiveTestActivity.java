/*
 * Drives the pre-interview check screen. onCreate wires the retry and enter-lobby buttons. Then,
 * only for a valid interview, it captures the server logger and starts two independent jobs.
 * checkTaken is a background request that may end in onInterviewTaken. runTest hands the device
 * and network test to LiveRoomEngine and fills the result rows when its listener fires. Both
 * callbacks check the destroyed flag first, and every message goes through log, which writes
 * locally and also forwards to the server logger when one was captured.
 */
package com.telvorio.api.webrtc;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.liveroom.LiveRoomEngine;

/**
 * The connection test before the live interview: re-reads the interview of getCode() from the
 * server (an interview taken meanwhile goes to onInterviewTaken), tests the camera (unless audio
 * only), the microphone and the network to getHost(), and offers "enter lobby"
 * (onEnterLobbyClicked) once they pass. Results are logged through getServerLogger().
 * With an invalid interview onCreate only sets the content view: subclasses check after super.
 */
public abstract class AbstractLiveTestActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "AbstractLiveTest";

    protected abstract String getHost();

    protected abstract String getCode();

    protected abstract String getUserFullName();

    protected abstract boolean isAudioOnly();

    protected abstract void onInterviewTaken();

    protected abstract void onEnterLobbyClicked();

    protected abstract LiveServerLogger getServerLogger();

    protected abstract boolean isCandidate();

    /**
     * Set once in onCreate, before either job starts, so their log calls can reach it. It stays
     * null for an invalid interview, and log then writes only to the local log.
     */
    private LiveServerLogger serverLogger;
    /**
     * Raised in onDestroy. The taken check and the test listener both read it, so a result that
     * arrives after the activity is gone neither touches views nor calls the subclass hooks.
     */
    private boolean destroyed;

    /**
     * Whether there is a live interview to test for; by default whether the app has one.
     */
    protected boolean isInterviewValid() {
        // A missing adapter counts the same as an adapter without a live interview: both give
        // false.
        ApiState.AppStateAdapter adapter = ApiState.getInstance().getAppStateAdapter();
        return adapter != null && adapter.getLiveInterview() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_live_test);
        // The listeners are attached before the validity check, so the buttons respond even when
        // onCreate returns early.
        findViewById(R.id.api_live_test_retry).setOnClickListener(this);
        findViewById(R.id.api_live_enter_lobby).setOnClickListener(this);
        if (!isInterviewValid()) {
            if (Log.isW) Log.w(TAG, "no valid live interview");
            return;
        }
        serverLogger = getServerLogger();
        // checkTaken returns at once and its answer arrives later, so the test below starts
        // without waiting and either result may come first.
        checkTaken();
        runTest();
    }

    @Override
    protected void onDestroy() {
        // Raised before super.onDestroy so that any callback delivered afterwards already sees it.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.api_live_test_retry) {
            // Retry repeats the whole test. runTest disables this button until the result arrives,
            // so runs do not overlap through the UI.
            runTest();
        } else if (v.getId() == R.id.api_live_enter_lobby) {
            log("enter lobby");
            onEnterLobbyClicked();
        }
    }

    /** Asks the server whether the interview has been taken since it was downloaded. */
    private void checkTaken() {
        final Context context = getApplicationContext();
        final String url = Endpoints.interviewUrl(getHost(), getCode());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                TelvoRioApi.Response response = new TelvoRioApi().executeRequest(context, new GetRequest(url),
                        new TelvoRioApi.IgnoreCallback());
                // No response, or any status of 300 and above, is treated as not taken. A failed
                // request therefore leaves the user on this screen rather than sending them to
                // onInterviewTaken.
                if (response == null || response.code >= 300) {
                    return false;
                }
                try {
                    return new Interview(context, response.text).isTaken;
                } catch (ParseException e) {
                    // A body that does not parse is likewise reported as not taken.
                    if (Log.isE) Log.e(TAG, "bad interview: " + e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean taken) {
                // Every path in doInBackground returns a non-null Boolean, so the unboxing here
                // cannot fail.
                if (taken && !destroyed) {
                    log("interview already taken");
                    onInterviewTaken();
                }
            }
        }.execute();
    }

    private void runTest() {
        // Both buttons stay disabled until onTestResult, which is the only place they are enabled
        // again.
        findViewById(R.id.api_live_test_retry).setEnabled(false);
        findViewById(R.id.api_live_enter_lobby).setEnabled(false);
        ((TextView) findViewById(R.id.api_live_test_status)).setText(R.string.api_live_test_running);
        // Read once so that the camera row, the pass rule and the logged line all use the value
        // the test was started with.
        final boolean audioOnly = isAudioOnly();
        LiveRoomEngine.testConnection(this, getHost(), audioOnly, new LiveRoomEngine.TestListener() {
            @Override
            public void onTestResult(boolean camera, boolean microphone, long roundTripMillis) {
                if (destroyed) {
                    return;
                }
                String ok = getString(R.string.api_live_test_ok);
                String failed = getString(R.string.api_live_test_failed);
                ((TextView) findViewById(R.id.api_live_test_camera)).setText(getString(R.string.api_live_test_camera,
                        audioOnly ? getString(R.string.api_live_test_not_used) : camera ? ok : failed));
                ((TextView) findViewById(R.id.api_live_test_microphone)).setText(getString(R.string.api_live_test_microphone,
                        microphone ? ok : failed));
                ((TextView) findViewById(R.id.api_live_test_network)).setText(getString(R.string.api_live_test_network,
                        roundTripMillis >= 0 ? getString(R.string.api_live_test_ms, (int) roundTripMillis) : failed));
                // Pass rule: the microphone works, the camera works unless audio only, and the
                // round trip is non-negative. Example: audio only, camera false, microphone true
                // and 120 ms passes. The same run with a round trip of -1 fails, and the network
                // row then shows the failed text.
                boolean passed = microphone && (audioOnly || camera) && roundTripMillis >= 0;
                ((TextView) findViewById(R.id.api_live_test_status)).setText(passed ? ok : failed);
                findViewById(R.id.api_live_test_retry).setEnabled(true);
                // Retry is always enabled again, while entering the lobby is possible only after a
                // passing run.
                findViewById(R.id.api_live_enter_lobby).setEnabled(passed);
                log("connection test for " + getUserFullName() + ": camera " + (audioOnly ? "unused" : camera)
                        + ", microphone " + microphone + ", round trip " + roundTripMillis + " ms"
                        + (isCandidate() ? ", candidate" : ""));
            }
        });
    }

    private void log(String message) {
        // The local line depends on the debug level flag; the server copy does not.
        if (Log.isD) Log.d(TAG, message);
        if (serverLogger != null) {
            serverLogger.log(message);
        }
    }
}
