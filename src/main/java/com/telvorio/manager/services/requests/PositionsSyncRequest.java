/*
 * Pages through all positions, updating the graph's position map and its sorted position list.
 * parseResponse parses the page into the map. On recursive syncs it then queues interview, section
 * and question requests for every position in the map, not only those on this page. After that it
 * updates the sorted list and saves the positions, returning NoOpSyncComplete when parseSortedData
 * reports an unchanged refresh. getUrl yields null for a null base URL, and getRequest then
 * returns null.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.instancer.PositionInstanceHelper;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.model.SortedLists;
import com.telvorio.manager.model.SortedPositions;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;

public class PositionsSyncRequest extends NetworkSortSyncRequest<Position> {
    public PositionsSyncRequest(SortedLists sortedLists) {
        // The two-argument superclass constructor applies background priority.
        super(sortedLists.getSortedPositions(), SortedPositions.NUMBER_PER_REQUEST);
    }
    
    public PositionsSyncRequest(SortedLists sortedLists, int priority) {
        super(sortedLists.getSortedPositions(), SortedPositions.NUMBER_PER_REQUEST, priority);
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester,
            AppState appState, TelvoRioApi.Response response)
            throws JSONException {        
        final JSONArray array = new JSONArray(response.text);
        JSONifiableMap<Position> positions = appState.getGraph().getPositions();
        SortedLists sortedLists = appState.getGraph().getSortedLists();
        positions.parseIntoMap(array, new PositionInstanceHelper(appState.getGraph()));
        
        if (isRecursive) {
            // The loop walks the whole map, so each recursive page queues requests again for
            // positions parsed by earlier pages.
            for (Position position : positions.get().values()) {
                // Each child request inherits the recursive flag; InterviewsSyncRequest passes it
                // on to the detail requests for live interviews.
                syncRequester.addSyncRequest(new InterviewsSyncRequest(position, sortedLists), isRecursive);
                syncRequester.addSyncRequest(new SectionsSyncRequest(position), isRecursive);
                syncRequester.addSyncRequest(new QuestionsSyncRequest(position), isRecursive);
            }
        }
        
        boolean success = parseSortedData(appState, array, positions);
        appState.getGraph().savePositions(appState.getNetworkCache());
        
        if(success) {
            return new SyncComplete(sortedLists.getSortedPositions());
        } else {
            return new NoOpSyncComplete();
        }
    }

    @Override
    public Request getRequest(String baseUrl) {
        String url = getUrl(baseUrl);
        if(url == null) {
            return null;
        }

        return new GetRequest(url);
    }
    
    public String getUrl(String baseUrl) {
        return (baseUrl != null) ? Endpoints.positionsUrl(baseUrl, startPosition, numberPerRequest, sortType) : null;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public ComparatorUtils.SortType getSortType() {
        return sortType;
    }
}
