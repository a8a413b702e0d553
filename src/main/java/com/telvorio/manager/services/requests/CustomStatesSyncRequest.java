/*
 * Fetches the account's custom states at high priority. The response JSON array is parsed into the
 * account's custom-state map through a CustomStateInstanceHelper bound to that account. The
 * account's links are then saved to the network cache, and a ListSyncComplete over the map is
 * returned.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.ListSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.instancer.CustomStateInstanceHelper;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomStatesSyncRequest extends BaseSyncRequest {
    Account account;

    public CustomStatesSyncRequest(Account account) {
        super(PRIORITY_HIGH); // High Priority
        this.account = account;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState state, TelvoRioApi.Response response) throws JSONException {
        JSONArray ja = new JSONArray(response.text);
        JSONifiableMap<Interview.CustomState> customStates = account.getCustomStates();
        // The parse fills the map object the account already holds, so the returned
        // ListSyncComplete refers to the account's own map.
        customStates.parseIntoMap(ja, new CustomStateInstanceHelper(account));

        account.saveLinks(state.getNetworkCache(), true);

        return new ListSyncComplete(customStates, Interview.CustomState.class, account);
    }

    @Override
    public Request getRequest(String baseUrl) {
        // A null base URL yields no request instead of a GetRequest.
        if (baseUrl == null) return null;
        return new GetRequest(getUrl(baseUrl));
    }

    public String getUrl(String baseUrl) {
        if (baseUrl == null) {
            return null;
        }
        return Endpoints.customStatesUrl(baseUrl);
    }
}
