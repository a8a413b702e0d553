package com.telvorio.api.persist;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.views.PopupHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the library knows of the app's state: the adapter the app registers (which may also be
 * the {@link PopupProvider}), the current host and the live interview code.
 *
 * Server log lines go out in the background, in order, with the session:
 * POST {host}/api/v1/logs/   body {"message": "<text>", "code": "<live interview code or null>"}
 * 2xx (201) {}; the answer is not read, and a line that fails is dropped.
 */
public class ApiState {
    private static final String TAG = "ApiState";
    private static final ApiState instance = new ApiState();

    private volatile AppStateAdapter appStateAdapter;
    private volatile String host;
    private volatile String code;
    private final ExecutorService logExecutor = Executors.newSingleThreadExecutor();

    public static ApiState getInstance() {
        return instance;
    }

    public void setAppStateAdapter(AppStateAdapter adapter) {
        appStateAdapter = adapter;
    }

    public AppStateAdapter getAppStateAdapter() {
        return appStateAdapter;
    }

    /** The adapter, when it also provides the popups; else null. */
    public PopupProvider getPopupProvider() {
        AppStateAdapter adapter = appStateAdapter;
        return (adapter instanceof PopupProvider) ? (PopupProvider) adapter : null;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void serverLog(final Context context, final String message) {
        final String logHost = host;
        if (Log.isD) Log.d(TAG, "serverLog: " + message);
        if (logHost == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("message", message);
            body.put("code", (code != null) ? code : JSONObject.NULL);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        final JsonPostRequest request = new JsonPostRequest(logHost + "/api/v1/logs/", body);
        logExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new TelvoRioApi().executeRequest(context, request, new TelvoRioApi.IgnoreCallback());
            }
        });
    }

    public interface AppStateAdapter {
        boolean isDebug();

        boolean isLiveInterviewActive();

        com.telvorio.api.model.Interview getLiveInterview();

        com.telvorio.api.model.Interview getInterview();
    }

    public interface PopupProvider {
        PopupHelper getTagsPopup(FragmentActivity activity, String tagsJson, com.telvorio.api.model.evaluator.Interview interview);

        void refreshTagsPopup(PopupHelper helper, com.telvorio.api.model.evaluator.Interview interview);

        DialogFragment getLiveAddNote(String question, String id, String questionContentId);
    }
}
