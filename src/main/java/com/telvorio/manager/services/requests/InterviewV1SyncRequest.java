/*
 * Fetches the full detail of one interview with a GET and merges the JSON reply into the existing
 * Interview object. The URL is built from the position id, or "0" when no position is held,
 * together with the interview id. parseResponse accepts either a bare JSON object or an array
 * whose first element is the interview. It then saves the interview, and the position when one is
 * held, to the network cache.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterviewV1SyncRequest extends BaseSyncRequest {
    
    public static final String TAG = "InterviewSyncRequest";
    
    final Position position;
    final Interview interview;

    public InterviewV1SyncRequest(Interview interview) {
        super(PRIORITY_VISIBLE);
        // This constructor takes the position from the interview's preferred parent, and getUrl
        // and parseResponse both allow for that position being null.
        this.position = interview.getPrefParent();
        this.interview = interview;
    }

    public InterviewV1SyncRequest(Position position, Interview interview) {
        super(PRIORITY_VISIBLE);
        this.position = position;
        this.interview = interview;
    }
    
    public Position getPosition() {
        return position;
    }
    
    public Interview getInterview() {
        return interview;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester,
            AppState appState, TelvoRioApi.Response response) throws JSONException {        
        JSONObject object = null;
        // A parse failure is swallowed here so that the array form can be tried next; text that is
        // neither form makes the JSONArray constructor throw, and that exception leaves the
        // method.
        try {
            object = new JSONObject(response.text);
        }
        catch (JSONException e) {}
        // the response may also be an array holding the interview
        if (object == null) {
            JSONArray array = new JSONArray(response.text);
            object = array.getJSONObject(0);
        }
        interview.parseAllKeys(object);
        interview.save(appState.getNetworkCache());
        if (position != null) {
            position.save(appState.getNetworkCache());
        }
        return new SyncComplete(interview);
    }
    
    public String getUrl(String baseUrl) {
        if (baseUrl == null) {
            return null;
        }        
        // For example, with no position the URL carries "0" where the position id would go.
        return Endpoints.interviewEvaluatorUrlV1(baseUrl, position != null ? position.id : "0", interview.id);
    }

    @Override
    public Request getRequest(String baseUrl) {
        return new GetRequest(getUrl(baseUrl));
    }
    
}
