/*
 * Pages through the interviews of one position in server sort order and merges each page into the
 * graph's shared interview map and the position's sorted list. The URL goes to the live-interview
 * endpoint or the standard one, depending on the position, and passes the inherited start, page
 * size, sort type and the position's tags setting. parseResponse first parses the page into the
 * map. On recursive syncs of a live-interview position, it then queues a detail request per
 * interview. Finally it updates the sorted list and saves every interview, returning
 * NoOpSyncComplete when parseSortedData reports no change.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.instancer.InterviewInstanceHelper;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.BetaEndpoints;
import com.telvorio.manager.model.SortedInterviews;
import com.telvorio.manager.model.SortedLists;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterviewsSyncRequest extends NetworkSortSyncRequest<Interview> {
    final Position position;
    
    public InterviewsSyncRequest(Position position, SortedLists sortedLists) {
        // Uses the default page size from SortedInterviews at background priority.
        this(position, sortedLists, SortedInterviews.NUMBER_PER_REQUEST);
    }
    
    public InterviewsSyncRequest(Position position, SortedLists sortedLists, int numberPerRequest) {
        this(position, sortedLists, numberPerRequest, PRIORITY_BACKGROUND);
    }
    
    public InterviewsSyncRequest(Position position, SortedLists sortedLists, int numberPerRequest, int priority) {
        // The superclass reads this position's sorted list to fix the first index and the sort
        // type of the page.
        super(sortedLists.getSortedInterviews(position), numberPerRequest, priority);
        this.position = position;        
    }
    
    public Position getPosition() {
        return position;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester,
            AppState appState, TelvoRioApi.Response response)
            throws JSONException {
        final JSONArray array = new JSONArray(response.text);
        JSONifiableMap<Interview> interviews = appState.getGraph()
                .getInterviews();
        // The page is parsed into the map first, because both the id lookups below and
        // parseSortedData read the interviews back from the graph by id.
        interviews.parseIntoMap(array, new InterviewInstanceHelper(position));
        
        if (isRecursive) {
            if (position.isLiveInterview()) {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String interviewId = obj.getString("id");
                    // Each id in the reply is resolved against the interviews just parsed into the
                    // graph.
                    Interview interview = appState.getGraph().getInterview(interviewId);
                    
                    // Detail requests are queued only on a recursive sync of a live-interview
                    // position, and the recursive flag is passed on to them.
                    syncRequester.addSyncRequest(new InterviewV1SyncRequest(position, interview), isRecursive);
                }
            }
        }

        // The list handed to the completion is read from the graph's sorted lists.
        SortedInterviews sortedInterviews = appState.getGraph().getSortedLists().getSortedInterviews(position);
        boolean dataChanged = parseSortedData(appState, array, interviews);
        // The interviews are saved whether or not the sorted data changed.
        appState.getGraph().saveInterviews(appState.getNetworkCache());
        
        if(dataChanged) {
            return new SyncComplete(sortedInterviews);
        } else {
            return new NoOpSyncComplete();
        }
    }
    
    public String getUrl(String baseUrl) {
        if (baseUrl == null) {
            return null;
        }
        if (position.isLiveInterview()) {
            return BetaEndpoints.liveInterviewUrl(baseUrl, position.id, startPosition,
                    numberPerRequest, sortType, position.isTagsEnabled());
        }
        else {
            return BetaEndpoints.interviewUrl(baseUrl, position.id, startPosition,
                    numberPerRequest, sortType, position.isTagsEnabled());
        }
    }

    @Override
    public Request getRequest(String baseUrl) {
        String url = getUrl(baseUrl);
        // A null base URL yields no request at all.
        if (url == null) {
            return null;
        }
        return new GetRequest(url);
    }
}
