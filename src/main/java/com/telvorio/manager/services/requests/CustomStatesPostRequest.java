/*
 * Assigns a custom state to an interview at UI-waiting priority. Only the ids are kept, which lets
 * the Serializable request hold plain Strings. getRequest PUTs a customStateId body to the
 * interview's custom-state endpoint. parseResponse, on a 2xx response, looks up the interview and
 * the account's custom state in the graph, sets the interview's customState and returns a
 * SyncComplete; in every other case it returns a NoOpSyncComplete.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPutRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomStatesPostRequest extends BaseSyncRequest implements Serializable {

    public final String positionId;
    public final String interviewId;
    public final String customStateId;

    public CustomStatesPostRequest(Position position, Interview interview, Interview.CustomState customState) {
        super(PRIORITY_UI_WAITING); // High Priority

        this.positionId = position.id;
        this.interviewId = interview.id;
        this.customStateId = customState.id;
    }

    @Override
    public Request getRequest(String baseUrl) {
        JSONObject jsonRequest = new JSONObject();

        try {
            try {
                // A numeric id is sent as a JSON number, so "12" becomes 12. Non-numeric or
                // out-of-int-range ids fall back to being sent as a string.
                jsonRequest.put("customStateId", Integer.valueOf(customStateId));
            } catch (NumberFormatException e) {
                jsonRequest.put("customStateId", customStateId);
            }
        } catch (JSONException e) {
            // On a JSONException the trace is printed, and the request is still built with
            // whatever body was assembled.
            e.printStackTrace();
        }

        // Only interviewId appears in the URL; positionId is stored but not used here.
        return new JsonPutRequest(Endpoints.interviewCustomStatePut(baseUrl, interviewId), jsonRequest);
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState state, TelvoRioApi.Response response) throws JSONException {
        // Non-2xx responses leave the local graph untouched.
        if (response.code >= 200 && response.code < 300) {
            Interview.CustomState customStateToUse = null;
            Interview i = state.getGraph().getInterview(interviewId);
            JSONifiableMap<Interview.CustomState> customStates = state.getGraph().getAccount().getCustomStates();
            // The custom state is resolved by its id string from the account's map, not from the
            // response body.
            customStateToUse = customStates.get(customStateId);
            if (i != null && customStateToUse != null) {

                // The new state is assigned on the in-memory interview object; this method makes
                // no cache save.
                i.customState = customStateToUse;
                return new SyncComplete(customStateToUse, i);

            }
        }
        return new NoOpSyncComplete();
    }
}
