/*
 * Sends one user's recommendation for an interview on a position as a PUT whose body holds a
 * single recommendation field. The body is rebuilt on each getRequest call from the stored string.
 * On success, parseResponse ignores the response text, shows a short global toast and returns a
 * no-op completion, so no model state changes here. Like the other submit request, it is
 * Serializable and holds only strings.
 */
package com.telvorio.manager.services.requests;

import android.widget.Toast;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPutRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitFeedbackSyncRequest extends BaseSyncRequest implements Serializable {

    private final String position;
    private final String interview;
    private final String username;
    private final String recommendation;

    public SubmitFeedbackSyncRequest(final String position, final String interview,
                                     final String username, final String recommendation) {
        super(PRIORITY_UI_WAITING);
        this.position = position;
        this.interview = interview;
        this.username = username;
        this.recommendation = recommendation;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester reqr, AppState state, TelvoRioApi.Response response) throws JSONException {
        // Reaches the toast through the AppState singleton, not through the state argument.
        AppState.getInstance().showGlobalToast(R.string.feedback_sent, Toast.LENGTH_SHORT);
        return new NoOpSyncComplete();
    }

    @Override
    public Request getRequest(String baseUrl) {
        JSONObject json = new JSONObject();
        try {
            // A null recommendation makes put remove the key, so the body would be an empty JSON
            // object.
            json.put("recommendation", this.recommendation);

        } catch (JSONException je) {
            throw new RuntimeException("Bad json format while creating interview add request.");
        }
        return new JsonPutRequest(getUrl(baseUrl), json);
    }

    public String getUrl(String baseUrl) {
        // A null base URL gives a null URL, which is passed to JsonPutRequest as it is.
        return baseUrl != null ? Endpoints.submitFeedback(baseUrl, position, interview, username) : null;
    }
}
