/*
 * Fetches one page of evaluations as a JSON array and merges each entry into the graph's
 * evaluation map, using this object as the factory for new entries. It then queues feature fetches
 * for positions still missing ratings or recommendations, updates the sorted list from the same
 * array, and persists the evaluations. Subclasses supply only the URL; the page size comes from
 * SortedEvaluations.NUMBER_PER_REQUEST.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.manager.model.SortedEvaluations;
import com.telvorio.manager.model.SortedListBase;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for paged evaluation fetches of 50 per request, with default priority -100. Subclasses
 * only supply the URL.
 */
public abstract class EvaluationsSyncRequest 
		extends NetworkSortSyncRequest<Evaluation>
        implements JSONifiableMap.InstanceHelper<Evaluation> {
    public static final String TAG = EvaluationsSyncRequest.class.getSimpleName();
    
    /**
     * Used by newInstance, which receives only JSON and needs the graph to build an Evaluation.
     */
    AppState state = AppState.getInstance();
    final SortedListBase sortedList;
    
    public EvaluationsSyncRequest(SortedListBase sortedList) {
    	this(sortedList, PRIORITY_BACKGROUND);
    }
    
    public EvaluationsSyncRequest(SortedListBase sortedList, int priority) {
    	super(sortedList, SortedEvaluations.NUMBER_PER_REQUEST, priority);
    	this.sortedList = sortedList;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester requester, AppState appState, TelvoRioApi.Response response) throws JSONException {

        JSONArray dataObj = new JSONArray(response.text);
        //parse the updated data into the map
        JSONifiableMap<Evaluation> evalMap = appState.getGraph().getEvaluations();
        // parseIntoMap calls back into newInstance, getInstanceType and related hooks on this
        // object.
        evalMap.parseIntoMap(dataObj, this);
        
        //get features for positions
        for (Position pos : appState.getGraph().getPositions().get().values()) {
        	// Each page queues another features request for any position that still lacks either
        	// value.
        	if (pos.features.ratings == null || pos.features.recommendations == null) {
        		requester.addSyncRequest(new FeaturesSyncRequest(pos));
        	}
        }

        //setup sorting
        boolean updated = parseSortedData(appState, dataObj, evalMap);

        appState.getGraph().saveEvaluations(appState.getNetworkCache());
        // Listeners are sent the sorted list only when the sort data changed; otherwise they get a
        // no-op completion.
        return (updated) ? new SyncComplete(sortedList) : new NoOpSyncComplete();
    }
    
    public abstract String getUrl(String base);

    @Override
    public Request getRequest(String baseUrl) {
        // Without a base URL no request is built.
        if (baseUrl == null) {
            return null;
        }
        return new GetRequest(getUrl(baseUrl));
    }

	@Override
	public Evaluation newInstance(JSONObject json) {
		try {
			return new Evaluation(state.getGraph(), json);
		} catch (JSONException e) {
			// A malformed entry is logged and yields null instead of failing the whole page.
			if (Log.isE) Log.e(TAG, "Error parsing evaluator json.", e);
			return null;
		}
	}

	@Override
	public Class getInstanceType() {
		return Evaluation.class;
	}

	@Override
	protected String getId(JSONObject json) throws JSONException {
		return Evaluation.getId(json);
	}
}
