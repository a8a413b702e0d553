/*
 * Fetches the interview sessions list for one user, merges it into the app graph's schedule map,
 * and reports whether the sorted schedule's order changed. getRequest builds the URL from the
 * stored username. parseResponse parses the JSON array into the schedule map, dropping entries
 * that are no longer present. It then hands the same array to the inherited sort step and saves
 * the schedule to the network cache before choosing which completion to return.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.ScheduledInterview;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.instancer.ScheduleInstanceHelper;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.model.SortedLists;
import com.telvorio.manager.model.SortedSchedule;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleSyncRequest extends NetworkSortSyncRequest<ScheduledInterview> {

    /**
     * Kept so the completion can hand back the same sorted schedule that the constructor gave to
     * the base class.
     */
    final SortedLists sortedLists;
    final String username;

    public ScheduleSyncRequest(SortedLists sortedLists, String username) {
        // Pages of NUMBER_PER_REQUEST at the base class's default priority, PRIORITY_BACKGROUND.
        super(sortedLists.getSortedSchedule(), SortedSchedule.NUMBER_PER_REQUEST);
        this.sortedLists = sortedLists;
        this.username = username;
    }

    @Override
    public Request getRequest(String baseUrl) {
        return new GetRequest(Endpoints.interviewSessionsUrl(baseUrl, this.username));
    }

    @Override
    public SyncComplete parseResponse(SyncRequester reqr, AppState state, TelvoRioApi.Response response) throws JSONException {
        JSONArray responseArray = new JSONArray(response.text);

        // put into model
        JSONifiableMap<ScheduledInterview> scheduleMap = state.getGraph().getSchedule();
        // Runs before parseSortedData, which receives this same map, so the map already matches
        // this response when sorting reads it.
        scheduleMap.parseIntoMapPurgeOldValues(responseArray, new ScheduleInstanceHelper(), state.getNetworkCache());

        // Inherited from NetworkSortSyncRequest; its result chooses between a full SyncComplete
        // and a NoOpSyncComplete below.
        boolean order_changed = parseSortedData(state, responseArray, scheduleMap);

        // The schedule is saved whether or not the order changed, so the cache matches the merged
        // map even when listeners get a no-op.
        state.getGraph().saveSchedule(state.getNetworkCache());

        //return a complete with the new array
        return order_changed ? new SyncComplete(sortedLists.getSortedSchedule()) : new NoOpSyncComplete();
    }

}
