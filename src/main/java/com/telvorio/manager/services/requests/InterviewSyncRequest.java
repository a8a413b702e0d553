/*
 * Fetches one interview, parses it into the existing Interview object, saves it and, if needed,
 * fills in its parent position. It then queues a features fetch for that position and, when
 * recursive, queues follow-up requests for its answers and assessments or its sessions, its public
 * link, Shaker details and comments. fileEstimateOnly narrows that fan-out to the data needed for
 * file size estimates. The nested PublicLinkSyncRequest fetches the interview's public code.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.BetaEndpoints;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterviewSyncRequest extends BaseSyncRequest {
    public static final String TAG = InterviewSyncRequest.class.getSimpleName();

    /**
     * Stores the public code on the interview; the literal string "null" is stored as no link.
     * Parse errors are only logged, and the interview is still returned.
     */
    public static class PublicLinkSyncRequest extends BaseSyncRequest {
    	final Interview interview;
        public PublicLinkSyncRequest(int priority, Interview i) {
        	super(priority);
        	this.interview = i;
        }
        
        @Override
    	public SyncComplete parseResponse(SyncRequester requester, AppState appState, TelvoRioApi.Response response) throws JSONException {
            try {
            	interview.publicLink = new JSONObject(response.text).getString("code");
            	if ("null".equals(interview.publicLink)) {
            		interview.publicLink = null;
            	}
            } catch (JSONException e) {
                if (Log.isE) Log.e(TAG, "Could not parse interview code");
            }
            return new SyncComplete(interview);
        }
        
		@Override
        public Request getRequest(String baseUrl) {
        	Position pos = interview.getPrefParent();
            return new GetRequest(Endpoints.publicInterviewCodeUrl(baseUrl, pos.id, interview.id));
        }
    }
    
    Position position;
	final Interview interview;
	/**
	 * Passed on to AnswersSyncRequest, and suppresses the public link, Shaker and comments
	 * requests.
	 */
	boolean fileEstimateOnly = false;

	public InterviewSyncRequest(Position pos, Interview i) {
    	super(PRIORITY_VISIBLE);
    	this.position = pos;
    	this.interview = i;
    }

    /**
     * The position may be null here; parseResponse then takes it from the parsed interview.
     */
    public InterviewSyncRequest(Interview i) {
        this(i.getPrefParent(), i);
    }

    public Position getPosition() { return position; }
    public Interview getInterview() { return interview; }
    public void setFileEstimateOnly(boolean fileEstimateOnly) { this.fileEstimateOnly = fileEstimateOnly; }

    @Override
    public SyncComplete parseResponse(SyncRequester requester, AppState appState, TelvoRioApi.Response response) throws JSONException {
    	JSONObject data = null;
    	// Parsing as an object is tried first; on failure the text is parsed as an array, and a
    	// failure there throws.
    	try {
        	data = new JSONObject(response.text);
    	} catch (JSONException e) { }
    	
    	if (data == null) {
        	JSONArray list = new JSONArray(response.text);
        	if(list.length() > 0){
        		data = list.getJSONObject(0);
        	}
    	}
    	
    	// An empty array gives a completion with no interview.
    	if (data == null) {
    		return new SyncComplete(null);
    	}
    	
        interview.parseAllKeys(data);
        interview.save(appState.getNetworkCache());

        // grab the parent position if it wasn't set
        if (position == null) {
        	// The interview's own position becomes the preferred parent and is put into the
        	// graph's map, so later lookups share this same object.
        	position = interview.position;
        	interview.setPrefParent(position);
        	interview.positionId = position.getId();
            
        	//add to the map since our object is being used
            appState.getGraph().getPositions().get().put(position.getId(), position);
        }

        // Position features are fetched only when they are not yet loaded, and the position is
        // saved at that point.
        if (!position.features.isLoaded()) {
            requester.addSyncRequest(new FeaturesSyncRequest(position), isRecursive);
            position.save(appState.getNetworkCache());
        }

        if (isRecursive) {
            doRecursiveCalls(requester, appState.getGraph(), isRecursive);
        }

        return new SyncComplete(interview);
    }

	public void doRecursiveCalls(SyncRequester requester, JsonGraph json, boolean isRecursive) {
		// Non-live positions get answers and assessments, and live positions get sessions; exactly
		// one of the two branches runs.
		if (!position.isLiveInterview()) {
			AnswersSyncRequest r = new AnswersSyncRequest(position, interview);
	        r.setFileEstimateOnly(fileEstimateOnly);
	        requester.addSyncRequest(r, isRecursive);
            requester.addSyncRequest(new AssessmentsSyncRequest(interview), isRecursive);
		}

        if (position.isLiveInterview()) {
            requester.addSyncRequest(new SessionsSyncRequest(position, interview), isRecursive);
        }

	    if (!fileEstimateOnly && position.isPublicLinkEnabled(json.getAccount())) {
	        // The public link request inherits this request's priority.
	        requester.addSyncRequest(new PublicLinkSyncRequest(priority, interview), isRecursive);
	    }

	    if (!fileEstimateOnly && interview.hasShakerIntegration) {
	    	//Get interview details once we have updated our position
	        CompoundSyncRequest csr = new CompoundSyncRequest();
            csr.addRequest(new SinglePositionSyncRequest(position.id));
            csr.addRequest(new ShakerInterviewDetailsUrl(position, interview));

	        requester.addSyncRequest(csr, isRecursive);
	    }
	    
	    if (!fileEstimateOnly) {
	    	requester.addSyncRequest(new CommentsSyncRequest(interview), isRecursive);
	    }
	}

	public String getUrl(String base) {
		// Without a position, both the position id and the tags flag fall back to null and false.
		return (base == null) ? null : BetaEndpoints.interviewUrl(base, (position != null) ? position.id : null, interview.id, (position != null) ? position.isTagsEnabled() : false);
	}

    @Override
    public Request getRequest(String baseUrl) {
        return new GetRequest(getUrl(baseUrl));
    }
}
