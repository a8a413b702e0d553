/*
 * Loads the answers of an interview, or of one session when a session is given, parses them into
 * the matching answers array and saves the owner's links to the network cache. When the request is
 * recursive it queues, for each answer, a comments sync and, if public links are enabled for the
 * position, a public code lookup, unless fileEstimateOnly is set. The class is its own array
 * instance helper, creating answers bound to the interview. The nested request fetches one
 * answer's public code.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.ListSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswersSyncRequest extends BaseSyncRequest implements JSONifiableArray.ArrayInstanceHelper<Answer> {
    public static final String TAG = "AnswersSyncRequest";
    final Position position;
    final Interview interview;
    /**
     * Null means interview-level answers; this one field chooses the array, the cache owner, the
     * URL and the result's parent together.
     */
    final Session session;
    /**
     * When set, the answers still update the model and cache, but no per-answer child requests are
     * queued.
     */
    boolean fileEstimateOnly = false;

    public AnswersSyncRequest(Position position, Interview interview) {
        super(PRIORITY_VISIBLE);
        this.position = position;
        this.interview = interview;
        session = null;
    }

    public AnswersSyncRequest(Position position, Interview interview, Session session) {
        super(PRIORITY_VISIBLE);
        this.position = position;
        this.interview = interview;
        this.session = session;
    }

    public Interview getInterview() {
        return interview;
    }

    public Position getPosition() {
        return position;
    }

    public void setFileEstimateOnly(boolean fileEstimateOnly) {
        this.fileEstimateOnly = fileEstimateOnly;
    }

    /**
     * Both parseResponse and the result depend on this choice, so they always agree on which array
     * was filled.
     */
    private JSONifiableArray<Answer> getAnswersArray() {
        return session != null ? session.getAnswersArray() : interview.getAnswersArray();
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState appState, TelvoRioApi.Response response) throws JSONException {
        JSONArray responseJSON = new JSONArray(response.text);
        JSONifiableArray<Answer> answerArray = getAnswersArray();

        // update model
        answerArray.parseIntoArray(responseJSON, this);

        // update cache
        if (session != null) {
            session.saveLinks(appState.getNetworkCache());
        } else {
            interview.saveLinks(appState.getNetworkCache());
        }

        // add child requests
        if (isRecursive) {
            for (Answer a : answerArray.get()) {
                if (!fileEstimateOnly) {
                    syncRequester.addSyncRequest(new CommentsSyncRequest(a), isRecursive);
                }
                if (!fileEstimateOnly && position.isPublicLinkEnabled(appState.getGraph().getAccount())) {
                    // Each public code lookup runs at this request's priority.
                    syncRequester.addSyncRequest(new PublicLinkSyncRequest(priority, a), isRecursive);
                }
            }
        }

        return session == null
                ? new ListSyncComplete(answerArray, Answer.class, interview)
                : new ListSyncComplete(answerArray, Answer.class, session);
    }

    @Override
    public Request getRequest(String tokenId) {
        return new GetRequest(getUrl(tokenId));
    }

    public String getUrl(String tokenId) {
        if (tokenId == null)
            return null;
        // Without a session the URL covers the whole interview; with one it adds the session id.
        return session == null ?
                Endpoints.answersUrl(tokenId, position.id, interview.id) :
                Endpoints.sessionAnswerUrl(tokenId, position.id, interview.id, session.id);
    }

    @Override
    public Answer newInstance(JSONObject json) {
        // Answers are parented to the interview even when they are loaded for a session.
        return new Answer(interview, json);
    }

    @Override
    public Answer[] newArrayInstance(int size) {
        return new Answer[size];
    }

    /**
     * Fetches the public code of one answer and stores it on that answer.
     */
    public static class PublicLinkSyncRequest extends BaseSyncRequest {
        Answer answer;
        public PublicLinkSyncRequest(int priority, Answer answer) {
            super(priority);
            this.answer = answer;
        }

        @Override
        public SyncComplete parseResponse(SyncRequester syncRequester, AppState appState, TelvoRioApi.Response response) throws JSONException {
            try {
                JSONObject responseJson = new JSONObject(response.text);
                answer.publicCode = responseJson.getString("code");
                // The literal text "null" is stored as a real null.
                if ("null".equals(answer.publicCode)) {
                    answer.publicCode = null;
                }
            } catch (JSONException ex) {
                // A missing code or bad JSON is only logged; publicCode keeps its old value and
                // the answer is still returned.
                if (Log.isE) Log.e(TAG, "Could not parse interview code");
            }
            return new SyncComplete(answer);
        }

        @Override
        public Request getRequest(String tokenId) {
            // The ids come from walking up the answer's parents, so the answer must hang under an
            // interview that has a position.
            Interview i = answer.getPrefParent();
            Position p = i.getPrefParent();
            return new GetRequest(Endpoints.publicInterviewCodeUrl(tokenId, p.id, i.id, answer.id));
        }
    }
}
