/*
 * Loads the third-party assessments of one interview from a beta endpoint at visible priority. A
 * non-empty response is parsed into the interview's assessments array, with this request creating
 * each instance, and the interview's links are saved to the network cache. The result reports that
 * array, the assessment type and the interview as parent.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.ThirdPartyAssessment;
import com.telvorio.api.model.evaluator.completes.ListSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.BetaEndpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentsSyncRequest extends BaseSyncRequest implements JSONifiableArray.ArrayInstanceHelper<ThirdPartyAssessment> {

    private Interview interview;

    public AssessmentsSyncRequest(Interview interview) {
        super(PRIORITY_VISIBLE);
        this.interview = interview;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState appState, TelvoRioApi.Response response) throws JSONException {
        JSONArray responseJSON = new JSONArray(response.text);

        // An empty response skips both parsing and caching, so assessments already held are kept
        // rather than cleared.
        if (responseJSON.length() > 0) {
            // parse assessments
            JSONifiableArray<ThirdPartyAssessment> assessments = interview.getThirdPartyAssessmentsArray();
            assessments.parseIntoArray(responseJSON, this);

            // update cache
            interview.saveLinks(appState.getNetworkCache());
        }
        // The result points at the interview's array whether or not it was just updated.
        return new ListSyncComplete(interview.getThirdPartyAssessmentsArray(), ThirdPartyAssessment.class, interview);
    }

    public String getUrl(String tokenId) {
        // Only the interview id scopes this URL, and the token is not checked for null.
        return BetaEndpoints.thirdPartyAssessmentsUrl(tokenId, interview.id);
    }

    @Override
    public Request getRequest(String tokenId) {
        return new GetRequest(getUrl(tokenId));
    }

    @Override
    public ThirdPartyAssessment newInstance(JSONObject json) {
        return new ThirdPartyAssessment(json);
    }

    @Override
    public ThirdPartyAssessment[] newArrayInstance(int size) {
        return new ThirdPartyAssessment[size];
    }
}
