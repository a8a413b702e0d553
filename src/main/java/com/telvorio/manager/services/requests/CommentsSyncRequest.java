/*
 * Loads the comments of either an answer or an interview at low priority. The constructors fix the
 * parent chain answer, then interview, then position, with answer left null for interview-level
 * comments. getUrl and parseResponse branch on whether answer is set. The response JSON array is
 * parsed into the owning parent's comment array, with this object acting as the instance helper,
 * then that parent's links are saved and a ListSyncComplete is returned.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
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

public class CommentsSyncRequest extends BaseSyncRequest implements JSONifiableArray.ArrayInstanceHelper<Comment> {
    final Answer answer;
    final Interview interview;
    final Position position;

    public CommentsSyncRequest(Answer answer) {
        super(PRIORITY_LOW);

        this.answer = answer;
        // The answer's preferred parent must be non-null, because the next line dereferences it to
        // reach the position.
        interview = answer.getPrefParent();
        position = interview.getPrefParent();
    }

    public CommentsSyncRequest(Interview interview) {
        super(PRIORITY_LOW);

        this.interview = interview;
        position = interview.getPrefParent();
        answer = null;
    }

    /**
     * Dispatches on the runtime type of the parent. Anything other than an Answer or an Interview
     * throws a RuntimeException.
     */
    public CommentsSyncRequest(JSONifiable parent) {
        super(PRIORITY_LOW);

        if (parent instanceof Answer) {
            answer = (Answer)parent;
            interview = answer.getPrefParent();
            position = interview.getPrefParent();
        } else if(parent instanceof Interview) {
            interview = (Interview) parent;
            // For an interview, its preferred parent is cast to Position, so any other parent type
            // throws ClassCastException.
            position = (Position) parent.getPrefParent();
            answer = null;
        } else {
            throw new RuntimeException("Unexpected link parent.");
        }
    }

    public String getPositionId() {
        // Returns null when the interview had no preferred parent.
        return position != null ? position.id : null;
    }

    public String getInterviewId() {
        return interview != null ? interview.id : null;
    }

    public String getAnswerId() {
        return answer != null ? answer.id : null;
    }

    public JSONifiableArray<Comment> getComments() {
        // Answer-level comments take precedence; otherwise the interview must be non-null.
        return answer != null ? answer.getComments() : interview.getComments();
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState state, TelvoRioApi.Response response) throws JSONException {
        JSONArray cmts = new JSONArray(response.text);

        JSONifiableArray<Comment> comments = getComments();
        // Passes this as the ArrayInstanceHelper, so the Comment elements come from newInstance
        // and newArrayInstance below.
        comments.parseIntoArray(cmts, this);

        if(answer != null) {
            // Links are saved only on whichever parent owns the comment array that was just
            // filled.
            answer.saveLinks(state.getNetworkCache());
        } else {
            interview.saveLinks(state.getNetworkCache());
        }

        JSONifiable parent = answer != null ? answer : interview;
        return new ListSyncComplete(comments, Comment.class, parent);
    }

    @Override
    public Request getRequest(String baseUrl) {
        return new GetRequest(getUrl(baseUrl));
    }

    public String getUrl(String baseUrl) {
        if (baseUrl == null) return null;
        // The answer form adds answer.id to the path. Both forms dereference position, so it must
        // be non-null here.
        return (answer != null) ?
                Endpoints.commentsUrl(baseUrl, position.id, interview.id, answer.id) :
                Endpoints.commentsUrl(baseUrl, position.id, interview.id);
    }

    @Override
    public Comment newInstance(JSONObject src) {
        // Each comment is attached to the same parent whose array receives it.
        return answer != null ? new Comment(answer, src) : new Comment(interview, src);
    }

    @Override
    public Comment[] newArrayInstance(int src) {
        return new Comment[src];
    }
}
