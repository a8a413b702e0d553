/*
 * Sends a rating for one answer of an interview as a JSON PUT of {"rating": n} with the suppress
 * header, then mirrors that rating locally. parseResponse looks the answer up in the sessions for
 * live interviews and directly on the interview otherwise. A resolved answer is rated and saved.
 * Once the interview exists, an InterviewSyncRequest is queued whether or not the answer resolved.
 * The request reports that it can be serialized.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Session;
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

public class RatingQuestionSyncRequest extends BaseSyncRequest implements Serializable {

    private static final String HTTP_X_SUPPRESS_COMPLETE_EVALUATION = "X-Suppress-Complete-Evaluation";

    private final String position;
    private final String interview;
    private final String answer;
    private final int rating;

    public RatingQuestionSyncRequest(String position, String interview, String answer, float rating) {
        super(PRIORITY_UI_WAITING);
        this.position = position;
        this.interview = interview;
        this.answer = answer;
        // Rounds the same way as the interview rating: 2.5 gives 3, 2.4 gives 2.
        this.rating = (int) (rating + 0.5F);
    }

    public float getRating() {
        return rating;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester,
                                      AppState appState, TelvoRioApi.Response response) throws JSONException {
        Interview interview = appState.getGraph().getInterview(this.interview);
        if (interview == null) {
            return new NoOpSyncComplete();
        }
        Answer answer = null;
        if (interview.getPrefParent().isLiveInterview() && this.answer != null) {
            // live interviews keep their answers in sessions
            for (Object session : interview.getSessions()) {
                // Sessions are searched in order and the first one holding the answer id wins;
                // later sessions are not searched.
                answer = ((Session) session).getAnswersArray().get(this.answer);
                if (answer != null) {
                    break;
                }
            }
        } else if (this.answer != null) {
            // A null answer id skips both lookups and leaves the answer null.
            answer = interview.getAnswer(this.answer);
        }
        // The answer is updated locally only when it resolves within this interview, or within one
        // of its sessions for live interviews.
        if (answer != null) {
            answer.setRating(rating);
            answer.save(appState.getNetworkCache());
        }
        syncRequester.addSyncRequest(new InterviewSyncRequest(interview), false);
        // When no answer resolved, the completion is built with a null answer.
        return new SyncComplete(Integer.valueOf(rating), answer, "rating");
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
        // The answer id is placed in the URL, so the server rates that answer even if it never
        // resolves locally.
        return Endpoints.ratingQuestionUrl(baseUrl, position, interview, answer);
    }

    @Override
    public boolean canSerialize() {
        return true;
    }

}
