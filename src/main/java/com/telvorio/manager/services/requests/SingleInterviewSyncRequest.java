/*
 * Looks up one interview by its identifier, merges it and its embedded position into the app
 * graph, and keeps both for callers to read afterwards. The response is a JSON array, and only its
 * first element is used; an empty array yields a no-op completion. The position is parsed before
 * the interview because the interview helper is built from the parsed position. When the request
 * runs recursively, it queues answers and comments requests, plus a sessions request for
 * live-interview positions.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.instancer.InterviewInstanceHelper;
import com.telvorio.api.model.instancer.PositionInstanceHelper;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleInterviewSyncRequest extends BaseSyncRequest {
    /**
     * Null until a non-empty response is parsed; an empty response leaves this and parsedPosition
     * unchanged.
     */
    Interview parsedInterview;
    Position parsedPosition;
    final String interviewId;

    public SingleInterviewSyncRequest(String interviewId) {
        super(PRIORITY_UI_WAITING);
        this.interviewId = interviewId;
    }

    public Position getParsedPosition() {
        return parsedPosition;
    }

    public Interview getParsedInterview() {
        return parsedInterview;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester reqr, AppState state, TelvoRioApi.Response response) throws JSONException {
        JSONArray responseArray = new JSONArray(response.text);

        // An empty array means no interview matched; nothing is stored or saved.
        if(responseArray.length() > 0) {
            JSONObject interviewObject = responseArray.getJSONObject(0);
            JSONObject positionObject = interviewObject.getJSONObject("position");

            // put into model
            parsedPosition = state.getGraph().getPositions().parseIntoMap(positionObject, new PositionInstanceHelper(state.getGraph()));
            // The helper is built from parsedPosition, so this must follow the position parse.
            parsedInterview = state.getGraph().getInterviews().parseIntoMap(interviewObject, new InterviewInstanceHelper(parsedPosition));

            // Both are saved to the network cache before any follow-up request is queued.
            parsedPosition.save(state.getNetworkCache());
            parsedInterview.save(state.getNetworkCache());

            // add the sync requests
            if (isRecursive) {
                reqr.addSyncRequest(new AnswersSyncRequest(parsedPosition, parsedInterview), isRecursive);
                if (parsedPosition.isLiveInterview()) {
                    reqr.addSyncRequest(new SessionsSyncRequest(parsedPosition, parsedInterview), isRecursive);
                }
                reqr.addSyncRequest(new CommentsSyncRequest(parsedInterview), isRecursive);
            }

            // Only the interview is reported; callers that need the position read
            // getParsedPosition.
            return new SyncComplete(parsedInterview);
        }
        return new NoOpSyncComplete();
    }

    public String getUrl(String baseUrl) {
        return baseUrl != null ? Endpoints.interviewByEviUrl(baseUrl, interviewId) : null;
    }

    @Override
    public Request getRequest(String baseUrl) {
        return new GetRequest(getUrl(baseUrl));
    }
}
