/*
 * Marks an evaluation complete for a position, interview and user by sending a PUT whose body sets
 * isComplete to true. The body is built again on each getRequest call. On success, parseResponse
 * ignores the response text, shows a short global toast and returns a no-op completion, changing
 * no model data here. All three fields are strings, which keeps the Serializable request simple.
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

public class SubmitEvaluationSyncRequest extends BaseSyncRequest implements Serializable {

    private final String position;
    private final String interview;
    private final String username;

    public SubmitEvaluationSyncRequest(final String position, final String interview, final String username) {
        super(PRIORITY_UI_WAITING);
        this.position = position;
        this.interview = interview;
        this.username = username;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester reqr, AppState state, TelvoRioApi.Response response) throws JSONException {
        // Uses the AppState singleton rather than the state argument passed in.
        AppState.getInstance().showGlobalToast(R.string.eval_complete, Toast.LENGTH_SHORT);
        return new NoOpSyncComplete();
    }

    @Override
    public Request getRequest(String baseUrl) {
        JSONObject json = new JSONObject();
        try {
            // A fixed key with a boolean value is not expected to make put throw, so the catch
            // below is not expected to run.
            json.put("isComplete", true);

        } catch (JSONException je) {
            throw new RuntimeException("Bad json format while creating interview add request.");
        }
        return new JsonPutRequest(getUrl(baseUrl), json);
    }

    public String getUrl(String baseUrl) {
        // Returns null for a null base URL, and that value goes straight into the JsonPutRequest
        // above.
        return baseUrl != null ? Endpoints.submitEvaluation(baseUrl, position, interview, username) : null;
    }
}
