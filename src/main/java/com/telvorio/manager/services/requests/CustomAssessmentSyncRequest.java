/*
 * Sets or clears the custom assessment option on an interview at UI-waiting priority. A non-null
 * optionId sends a JSON PUT carrying the option id, and a null optionId sends a DELETE. On
 * response, the locally stored interview's own evaluation is rewritten to match, the interview is
 * saved, and a SyncComplete with the option's value is returned under the "customAssessment" key.
 * Every field is a String id, and the class is Serializable, so canSerialize returns true.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.DeleteRequest;
import com.telvorio.api.network.requests.JsonPutRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAssessmentSyncRequest extends BaseSyncRequest implements Serializable {

    private final String assessmentId;
    private final String optionId;
    private final String position;
    private final String interview;

    public CustomAssessmentSyncRequest(String position, String interview, String assessmentId, String optionId) {
        super(PRIORITY_UI_WAITING); // Top Priority
        this.position = position;
        this.interview = interview;
        this.assessmentId = assessmentId;
        this.optionId = optionId;
    }

    public String getPosition() {
        return this.position;
    }

    public String getInterview() {
        return this.interview;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState state, TelvoRioApi.Response response) throws JSONException {
        // Grab interview
        Interview i = state.getGraph().getInterview(interview);
        // If the graph lacks the interview or the interview has no own evaluation, nothing changes
        // locally and a NoOpSyncComplete is returned.
        if (i != null && i.myEvaluation != null) {
            if(optionId == null) {
                // Clearing replaces the whole array with an empty one, which drops any other
                // custom assessment entries as well.
                i.myEvaluation.customAssessmentEvaluations = new Evaluation.CustomAssessment[0];
            } else {
                // Setting likewise replaces the whole array with a single entry for this
                // assessment and option.
                i.myEvaluation.customAssessmentEvaluations = new Evaluation.CustomAssessment[1];
                i.myEvaluation.customAssessmentEvaluations[0] = new Evaluation.CustomAssessment(null);
                i.myEvaluation.customAssessmentEvaluations[0].customAssessmentId = assessmentId;
                i.myEvaluation.customAssessmentEvaluations[0].customAssessmentOptionId = optionId;
            }

            i.save(state.getNetworkCache());
            // The parent position is consulted only when an option was set, to turn the option id
            // into its value.
            Position p = i.getPrefParent();
            String newValue = null;
            if(optionId != null) {
                newValue = p.getCustomAssessment().getValue(optionId);
            }
            // newValue stays null when the option was cleared.
            return new SyncComplete(newValue, i, "customAssessment");
        } else {
            return new NoOpSyncComplete();
        }

    }

    @Override
    public Request getRequest(String baseUrl) {
        // The presence of optionId decides both the HTTP method and, through getUrl, the endpoint.
        if(optionId != null) {
            JSONObject data = new JSONObject();
            try {
                data.put("customAssessmentOptionId", optionId);
            } catch (JSONException e) {
                throw new RuntimeException("Bad json format while creating interview add request.");
            }
            return new JsonPutRequest(getUrl(baseUrl), data);
        } else {
            return new DeleteRequest(getUrl(baseUrl));
        }

    }

    public String getUrl(String baseUrl) {
        if (baseUrl == null) return null;
        return optionId != null ?
                Endpoints.CustomAssessments.setOptionOnInterview(baseUrl, position, interview, assessmentId) :
                Endpoints.CustomAssessments.deleteOptionFromInterview(baseUrl, position, interview, assessmentId);
    }
}
