/*
 * Fetches one position by id, merges it into the graph's position map, and saves both the position
 * and the map's ids to the network cache. When recursive, it also queues interviews, sections and
 * questions requests for that position. The features request is queued whether or not the sync is
 * recursive and carries the current recursion flag. Callers can pick the priority; the
 * one-argument constructor uses the UI-waiting level.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.instancer.PositionInstanceHelper;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class SinglePositionSyncRequest extends BaseSyncRequest {
    /**
     * Holds the position id, not a Position object; getPositionId returns it unchanged.
     */
    final private String position;

    public SinglePositionSyncRequest(final String position) {
        super(PRIORITY_UI_WAITING);
        this.position = position;
    }

    public SinglePositionSyncRequest(final String position, final int priority) {
        super(priority);
        this.position = position;
    }

    public String getPositionId() {
        return position;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester reqr, AppState state, TelvoRioApi.Response response) throws JSONException {
        JSONifiableMap<Position> positionMap = state.getGraph().getPositions();
        JSONObject responseObject = new JSONObject(response.text);

        // put into model
        Position positions = positionMap.parseIntoMap(responseObject, new PositionInstanceHelper(state.getGraph()));

        // add the sync requests
        if (isRecursive) {
            // The interviews request also receives the graph's sorted lists along with the merged
            // position.
            reqr.addSyncRequest(new InterviewsSyncRequest(positions, state.getGraph().getSortedLists()), isRecursive);
            reqr.addSyncRequest(new SectionsSyncRequest(positions), isRecursive);
            reqr.addSyncRequest(new QuestionsSyncRequest(positions), isRecursive);
        }
        // Sits outside the isRecursive block, so features are requested even on a non-recursive
        // sync.
        reqr.addSyncRequest(new FeaturesSyncRequest(positions), isRecursive);
        positions.save(state.getNetworkCache());
        // The ids are saved after the entry itself, following the merge of this position into the
        // map.
        positionMap.saveIds(state.getNetworkCache());

        return new SyncComplete(positions);
    }

    @Override
    public Request getRequest(String baseUrl) {
        return new GetRequest(getUrl(baseUrl));
    }

    public String getUrl(String baseUrl) {
        return baseUrl != null ? Endpoints.positionUrl(baseUrl, this.position) : null;
    }

}
