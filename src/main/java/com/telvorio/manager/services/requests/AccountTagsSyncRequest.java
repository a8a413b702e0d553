/*
 * Loads the tag list of one account at low priority. The response array is parsed into the
 * account's tag map through a TagInstanceHelper bound to that account, and the account's links are
 * saved to the network cache. The result reports the map, the Tag type and the account as parent.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.Tag;
import com.telvorio.api.model.evaluator.completes.ListSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.instancer.TagInstanceHelper;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountTagsSyncRequest extends BaseSyncRequest {

    /**
     * Owner of the tag map that is filled and source of the id in the URL, so it must be non-null
     * before getUrl or parseResponse runs.
     */
    final Account account;

    public AccountTagsSyncRequest(Account account) {
        super(PRIORITY_LOW);
        this.account = account;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState appState, TelvoRioApi.Response response) throws JSONException {
        JSONArray responseJSON = new JSONArray(response.text);
        JSONifiableMap<Tag> tagMap = account.getTags();

        // update model
        tagMap.parseIntoMap(responseJSON, new TagInstanceHelper(account));

        // update cache
        account.saveLinks(appState.getNetworkCache());

        return new ListSyncComplete(tagMap, Tag.class, account);
    }

    @Override
    public Request getRequest(String tokenId) {
        if (tokenId == null)
            return null;
        return new GetRequest(getUrl(tokenId));
    }

    public String getUrl(String tokenId) {
        if (tokenId == null)
            return null;
        return Endpoints.Tags.accountTags(tokenId, account.id);
    }

    /**
     * Reports this request as not pruneable.
     */
    @Override
    public boolean isPruneable() {
        return false;
    }
}
