/*
 * Loads the sections of one position and replaces the position's section array with them. The
 * class acts as its own array instance helper: parseIntoArray calls newInstance for each JSON
 * object, giving a Section tied to the position, and calls newArrayInstance to get a typed array.
 * After parsing, the position's links are saved to the network cache. A list completion then
 * carries the array, the Section type and the parent position.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Section;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.ListSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionsSyncRequest extends BaseSyncRequest implements JSONifiableArray.ArrayInstanceHelper<Section> {

    final Position position;

    /**
     * Takes a generic parent and accepts only a Position; any other type, or null (instanceof is
     * false for null), throws a RuntimeException.
     */
    @SuppressWarnings("unused")
    public SectionsSyncRequest(JSONifiable prefParent) {
        super(PRIORITY_VISIBLE);
        if (prefParent instanceof Position) {
            this.position = (Position) prefParent;
        } else {
            throw new RuntimeException("Unexpected link parent.");
        }
    }

    public SectionsSyncRequest(Position position) {
        super(PRIORITY_VISIBLE);
        this.position = position;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester reqr, AppState state, TelvoRioApi.Response response) throws JSONException {
        JSONArray responseArray = new JSONArray(response.text);

        // put into model
        JSONifiableArray<Section> sectionsArray = position.getSectionsArray();
        // Passing this as the helper means each element comes from newInstance below, so every
        // parsed Section is created with this position.
        sectionsArray.parseIntoArray(responseArray, this);


        //return a complete with the new array
        position.saveLinks(state.getNetworkCache());
        // The links are saved just before this, so the completion is built only after the cache
        // holds the new section list.
        return new ListSyncComplete(sectionsArray, Section.class, position);
    }

    @Override
    public Request getRequest(String baseUrl) {
        // getUrl also returns null for a null base, and this check keeps a GetRequest from being
        // built around that null.
        return baseUrl != null ? new GetRequest(getUrl(baseUrl)) : null;
    }

    public String getUrl(String baseUrl) {
        return baseUrl != null ? Endpoints.sectionsUrl(baseUrl, position.id) : null;
    }

    @Override
    public Section newInstance(JSONObject jsonObject) {
        return new Section(position, jsonObject);
    }

    @Override
    public Section[] newArrayInstance(int length) {
        return new Section[length];
    }
}
