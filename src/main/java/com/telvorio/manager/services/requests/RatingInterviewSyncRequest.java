/*
 * Sends an overall interview rating as a JSON PUT of {"rating": n} with the
 * X-Suppress-Complete-Evaluation header set to "true". Position and interview are held as ids
 * only. After a reply, it copies the rating into the cached interview's own evaluation when one
 * exists. It then saves the interview and queues a non-recursive InterviewSyncRequest to refresh
 * it, returning a completion described as "rating".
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

public class RatingInterviewSyncRequest extends BaseSyncRequest implements Serializable {

    private static final String HTTP_X_SUPPRESS_COMPLETE_EVALUATION = "X-Suppress-Complete-Evaluation";

    private final String position;
    private final String interview;
    private final int rating;

    public RatingInterviewSyncRequest(String position, String interview, float rating) {
        super(PRIORITY_UI_WAITING);
        this.position = position;
        this.interview = interview;
        // Adding 0.5 and truncating rounds half up for non-negative input, so 3.5 gives 4 and 3.49
        // gives 3; negative input truncates toward zero, so -0.6 gives 0.
        this.rating = (int)(rating + 0.5F);
    }

    public float getRating() {
        // Returns the rounded integer widened to float, not the value that was passed in.
        return rating;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester,
            AppState appState, TelvoRioApi.Response response) throws JSONException {
        Interview interview = appState.getGraph().getInterview(this.interview);
        // An interview missing from the graph gets no local update and no follow-up refresh.
        if (interview == null) {
            return new NoOpSyncComplete();
        }
        // The local rating is set only when an evaluation exists.
        if (interview.myEvaluation != null) {
            interview.myEvaluation.rating = rating;
        }
        interview.save(appState.getNetworkCache());
        // The interview is saved and refreshed even when it has no evaluation to hold the rating.
        syncRequester.addSyncRequest(new InterviewSyncRequest(interview), false);
        return new SyncComplete(Integer.valueOf(rating), interview, "rating");
    }

    @Override
    public Request getRequest(String baseUrl) {
        JSONObject data = new JSONObject();
        try {
            data.put("rating", rating);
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
        return Endpoints.ratingInterviewUrl(baseUrl, position, interview);
    }

}
