/*
 * Sends a hiring decision for an interview as a JSON PUT of {"decision": ...} with the suppress
 * header. After a reply it writes the raw decision into the cached interview's own evaluation and
 * saves the interview. It returns a completion whose value is the localized decision text and
 * whose description is "decision". isRecommendation lets listeners pick out such a completion for
 * a given interview.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.Interview;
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

public class RecommendationSyncRequest extends BaseSyncRequest implements Serializable {

    private static final String HTTP_X_SUPPRESS_COMPLETE_EVALUATION = "X-Suppress-Complete-Evaluation";

    private final String position;
    private final String interview;
    private final String decision;
    /**
     * The localized text is only handed back in the completion and never sent to the server.
     */
    private final String localizedDecision;

    public RecommendationSyncRequest(String position, String interview, String decision, String localizedDecision) {
        super(PRIORITY_UI_WAITING);

        this.position = position;
        this.interview = interview;
        this.decision = decision;
        this.localizedDecision = localizedDecision;
    }
    
    public String getPosition() {
        return position;
    }
    
    public String getInterview() {
        return interview;
    }

    public String getLocalizedDecision() {
        return localizedDecision;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester,
            AppState appState, TelvoRioApi.Response response) throws JSONException {

        Interview interview = appState.getGraph().getInterview(this.interview);
        // Unlike the rating requests, a missing evaluation here means nothing is saved and no
        // refresh is queued.
        if (interview == null || interview.myEvaluation == null) {
            return new NoOpSyncComplete();
        }
        
        interview.myEvaluation.decision = decision;
        interview.save(appState.getNetworkCache());

        return new SyncComplete(localizedDecision, interview, "decision");
    }

    @Override
    public Request getRequest(String baseUrl) {
        JSONObject data = new JSONObject();
        try {
            data.put("decision", decision);
        } catch (JSONException e) {
            // should not happen
            throw new RuntimeException("Bad json format while creating interview add request.");
        }

        JsonPutRequest r = new JsonPutRequest(getUrl(baseUrl), data);
        r.setRequestHeaders(HTTP_X_SUPPRESS_COMPLETE_EVALUATION, "true");
        return r;
    }

    public String getUrl(String baseUrl) {
        if (baseUrl == null) {
            return null;
        }
        return Endpoints.decisionUrl(baseUrl, position, interview);
    }

    public static boolean isRecommendation(SyncComplete complete, Interview interview) {
        // A completion counts only if its description is "decision" and its parent check passes
        // for this interview.
        return "decision".equals(complete.getDescription()) && complete.checkParent(interview);
    }
}
