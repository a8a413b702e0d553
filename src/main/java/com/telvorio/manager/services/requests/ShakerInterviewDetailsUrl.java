/*
 * Asks the server whether one interview's integration icon should be disabled, and stores that
 * flag on the interview. The URL is built from the position's account id, the position id and the
 * interview id. parseResponse reads the boolean from the returned JSON object and returns a
 * completion naming the interview field it changed.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class ShakerInterviewDetailsUrl extends BaseSyncRequest {

    final Position position;
    final Interview interview;

    public ShakerInterviewDetailsUrl(Position position, Interview interview) {
        super(PRIORITY_VISIBLE);
        this.position = position;
        this.interview = interview;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester reqr, AppState state, TelvoRioApi.Response response) throws JSONException {
        // Building the object and reading disable_shaker_icon both throw JSONException on bad
        // input, and that exception goes back to the caller, so the flag is left as it was.
        JSONObject responseObject = new JSONObject(response.text);

        // put into model
        this.interview.isShakerIntegrationDisabled = responseObject.getBoolean("disable_shaker_icon");

        // The completion carries the new value, the owning interview and the field's name as a
        // string.
        return new SyncComplete(this.interview.isShakerIntegrationDisabled, this.interview, "isShakerIntegrationDisabled");
    }

    @Override
    public Request getRequest(String baseUrl) {
        return baseUrl != null ? new GetRequest(getUrl(baseUrl)) : null;
    }

    public String getUrl(String baseUrl) {
        return baseUrl != null ? Endpoints.shakerEvaluationsUrl(baseUrl, this.position.account.id, this.position.id, this.interview.id) : null;
    }

}
