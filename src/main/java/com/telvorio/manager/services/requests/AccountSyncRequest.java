/*
 * Fetches the signed-in account at high priority, parses every key into the graph's shared
 * Account, and saves that account to the network cache. It then queues follow-up requests for the
 * same account object: custom states always, and features only when this is not an auto login.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSyncRequest extends BaseSyncRequest {

    /**
     * When true, the features request is skipped and only the custom states request is queued
     * after parsing.
     */
    private final boolean isAutoLogin;

    public AccountSyncRequest(boolean isAutoLogin) {
        super(PRIORITY_HIGH);
        this.isAutoLogin = isAutoLogin;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState appState, TelvoRioApi.Response response) throws JSONException {
        // The account is updated in place, so holders of the graph's Account see the new values
        // without a new object.
        JSONObject responseJSON = new JSONObject(response.text);
        Account account = appState.getGraph().getAccount();

        // update model
        account.parseAllKeys(responseJSON);

        // update cache
        account.save(appState.getNetworkCache());

        // add child requests
        if (!isAutoLogin) {
            syncRequester.addSyncRequest(new FeaturesSyncRequest(account), false);
        }
        syncRequester.addSyncRequest(new CustomStatesSyncRequest(account), false);

        return new SyncComplete(account);
    }

    @Override
    public com.telvorio.api.network.requests.Request getRequest(String tokenId) {
        // A null token gives a null request, and getUrl likewise returns null.
        if (tokenId == null)
            return null;
        return new GetRequest(getUrl(tokenId));
    }

    public String getUrl(String tokenId) {
        if (tokenId == null)
            return null;
        return Endpoints.accountSelf(tokenId);
    }
}
