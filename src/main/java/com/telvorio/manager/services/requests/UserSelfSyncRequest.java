/*
 * Fetches the current user's own profile and installs it as the live self user. It also copies the
 * profile's keys into the graph's stored user, and identifies that user to analytics when a uuid
 * is present. The same parsed JSON object feeds the new User and the graph record, and the
 * completion carries the new User.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.User;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSelfSyncRequest extends BaseSyncRequest {

    public static final String TAG = "SelfInfoSyncRequest";

    public UserSelfSyncRequest() {
        super(PRIORITY_UI_WAITING);
    }

    @Override
    public SyncComplete parseResponse(SyncRequester reqr, AppState state, TelvoRioApi.Response response) throws JSONException {
        JSONObject responseObject = new JSONObject(response.text);
        User u = new User(responseObject);
        state.getLiveState().setSelf(u);
        // The graph's user is filled from the same JSON rather than being replaced by u.
        state.getGraph().getUser().parseAllKeys(responseObject);
        // Without a uuid, identify is not called, so the analytics identity is left unchanged.
        if (u.uuid != null) Analytics.getInstance().identify(u.uuid);
        return new SyncComplete(u);
    }

    public String getUrl(String baseUrl) {
        return baseUrl != null ? Endpoints.usersSelf(baseUrl) : null;
    }

    @Override
    public Request getRequest(String baseUrl) {
        return new GetRequest(getUrl(baseUrl));
    }
}
