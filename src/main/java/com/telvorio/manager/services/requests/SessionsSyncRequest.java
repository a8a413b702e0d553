/*
 * Loads the sessions of one interview into the interview's session array. For positions rated per
 * question, it also queues an answers request for each session. The one-argument constructor
 * derives both the interview and its position from a parent object, checking each type in turn.
 * parseResponse parses through this class's own instance helpers. Then, while holding the session
 * array's lock, it sets each session's interview back-reference and adds any follow-up requests
 * with the current recursion flag. Interview links are saved to the network cache before a list
 * completion is returned.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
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

public class SessionsSyncRequest extends BaseSyncRequest implements JSONifiableArray.ArrayInstanceHelper<Session> {

    public static final String TAG = "SessionsSyncRequest";

    final Interview interview;
    final Position position;

    public SessionsSyncRequest(Position position, Interview interview) {
        super(PRIORITY_VISIBLE);
        this.position = position;
        this.interview = interview;
    }

    /**
     * Requires the parent to be an Interview whose own parent is a Position; a wrong type or a
     * null at either level throws a RuntimeException.
     */
    @SuppressWarnings("unused")
    public SessionsSyncRequest(JSONifiable prefParent) {
        super(PRIORITY_VISIBLE);
        if (prefParent instanceof Interview) {
            this.interview = (Interview) prefParent;
        } else {
            throw new RuntimeException("Unexpected link parent.");
        }
        // The parameter is reused to step one level up, from the interview to its position.
        prefParent = interview.getPrefParent();
        if (prefParent instanceof Position) {
            this.position = (Position) prefParent;
        } else {
            throw new RuntimeException("Unexpected link parent.");
        }
    }

    public Interview getInterview() {
        return interview;
    }

    public Position getPosition() {
        return position;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester reqr, AppState state, TelvoRioApi.Response response) throws JSONException {
        JSONArray responseArray = new JSONArray(response.text);

        // put into model
        JSONifiableArray<Session> sessionArray = interview.getSessionArray();
        sessionArray.parseIntoArray(responseArray, this);

        // add the sync requests
        synchronized (interview.getSessionArray()) {
            // The loop runs while holding the session array's monitor, so it excludes any other
            // code that synchronizes on that same array.
            for (Session session : interview.getSessionArray().get()) {
                // Set on each session in the array after parsing, whatever the Session constructor
                // did with the interview given in newInstance.
                session.interview = interview;
                if (position.isPerQuestionRating()) {
                    // Per-question rating needs each session's answers; the recursion flag is
                    // passed on so those requests can queue their own follow-ups.
                    reqr.addSyncRequest(new AnswersSyncRequest(position, interview, session), isRecursive);
                }
            }
        }

        //return a complete with the new array
        interview.saveLinks(state.getNetworkCache());
        return new ListSyncComplete(sessionArray, Session.class, interview);
    }

    @Override
    public Request getRequest(String baseUrl) {
        return new GetRequest(getUrl(baseUrl));
    }

    public String getUrl(String baseUrl) {
        return baseUrl != null ? Endpoints.multiSession(baseUrl, this.position.id, this.interview.id) : null;
    }

    @Override
    public Session newInstance(JSONObject jsonObject) {
        return new Session(interview, jsonObject);
    }

    @Override
    public Session[] newArrayInstance(int length) {
        return new Session[length];
    }

}
