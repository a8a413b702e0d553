/*
 * Posts a comment on an interview or, when an answer id is given, on one answer of it, then shows
 * a toast. By default it also queues a comments refresh, whose target is found in the graph: for a
 * live interview the answer is searched across all sessions, otherwise it is looked up on the
 * interview. If no answer is found, the whole interview's comments are refreshed; if the interview
 * itself is gone, nothing is queued.
 */
package com.telvorio.manager.services.requests;

import android.widget.Toast;

import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCommentSyncRequest extends BaseSyncRequest implements Serializable {

    /**
     * Null for an interview-level comment; this one field selects both the URL form and the
     * refresh target.
     */
    private final String answer;
    private final String interview;
    private final String position;
    private final String comment;
    private final Comment.CommentCategory category;
    private final Long offsetMillis;

    /**
     * True by default; the setter lets a caller skip the follow-up comments sync.
     */
    private boolean doCommentsSyncAfterSuccess = true;

    public AddCommentSyncRequest(String position, String interviewId, String text, Comment.CommentCategory category, Long offsetMillis) {
        super(PRIORITY_UI_WAITING);
        answer = null;
        interview = interviewId;
        this.position = position;
        comment = text;
        this.category = category;
        this.offsetMillis = offsetMillis;
    }

    public AddCommentSyncRequest(String position, String interviewId, String answerId, String text, Comment.CommentCategory category, Long offsetMillis) {
        super(PRIORITY_UI_WAITING);
        answer = answerId;
        interview = interviewId;
        this.position = position;
        comment = text;
        this.category = category;
        this.offsetMillis = offsetMillis;
    }

    public void setDoCommentsSyncAfterSuccess(boolean doCommentsSyncAfterSuccess) {
        this.doCommentsSyncAfterSuccess = doCommentsSyncAfterSuccess;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState appState, TelvoRioApi.Response response) throws JSONException {
        // The toast goes through the global AppState instance, not the appState argument.
        AppState.getInstanceIfExists().showGlobalToast(R.string.comment_added, Toast.LENGTH_SHORT);

        if (doCommentsSyncAfterSuccess) {
            Interview i = appState.getGraph().getInterview(interview);
            // With the interview gone from the graph there is nothing to refresh.
            if (i == null) {
                return new NoOpSyncComplete();
            }
            // Live interviews hold answers per session, so each session is checked in turn and the
            // first match ends the loop.
            boolean isLivePosition = i.getPrefParent().isLiveInterview();
            Answer a = null;
            if (isLivePosition && answer != null) {
                for (Object o : i.getSessions()) {
                    if ((a = ((Session) o).getAnswersArray().get(answer)) != null) {
                        break;
                    }
                }
            } else if (answer != null) {
                // If this lookup also finds nothing, a stays null and the refresh falls back to
                // the interview's comments.
                a = i.getAnswer(answer);
            }


            // if our refresh target is gone - sync parent
            syncRequester.addSyncRequest(a == null ? new CommentsSyncRequest(i) : new CommentsSyncRequest(a),false);
        }

        return new NoOpSyncComplete();
    }

    @Override
    public Request getRequest(String tokenId) {
        JSONObject json = new JSONObject();
        try {
            json.put("text", comment);
            // offsetMillis is unboxed here, so it must be non-null; zero or a negative value
            // leaves the key out, e.g. 0 sends only the text.
            if (offsetMillis > 0) {
                json.put("offsetMillis", offsetMillis);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Bad json format while creating interview add request.");
        }

        return new JsonPostRequest(getUrl(tokenId), json);
    }

    public String getUrl(String tokenId) {
        if (tokenId == null)
            return null;
        // The four-argument form scopes the comment URL to the single answer.
        return answer == null ? Endpoints.commentsUrl(tokenId, position, interview)
                : Endpoints.commentsUrl(tokenId, position, interview, answer);
    }
}
