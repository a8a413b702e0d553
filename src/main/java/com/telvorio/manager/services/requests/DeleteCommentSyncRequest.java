/*
 * Sends a DELETE for a comment on either a whole interview or one answer of that interview. On the
 * response it shows a toast and queues a fresh comments fetch for the interview or answer the
 * comment belonged to. A null answer id selects both the interview-level URL and the
 * interview-level refresh.
 */
package com.telvorio.manager.services.requests;

import android.widget.Toast;

import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.DeleteRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;

import java.io.Serializable;

import org.json.JSONException;

public class DeleteCommentSyncRequest extends BaseSyncRequest implements Serializable{
	private final String answer;
	private final String interview;
	private final String position;
	private final String comment;
	
	/**
	 * Use this constructor for a comment on one answer; all four ids go into the URL.
	 */
	public DeleteCommentSyncRequest(String positionId, String interviewId, String answerId, String commentId) {
		super(PRIORITY_UI_WAITING);
		this.answer = answerId;
		this.interview = interviewId;
		this.position = positionId;
		this.comment = commentId;
	}

    //represents comment on a interview
    public DeleteCommentSyncRequest(String positionId, String interviewId, String commentId) {
        super(PRIORITY_UI_WAITING);
        this.answer = null;
        this.interview = interviewId;
        this.position = positionId;
        this.comment = commentId;
    }

	@Override
	public SyncComplete parseResponse(SyncRequester requester, AppState appState, TelvoRioApi.Response response) throws JSONException {
		// Show success toast
        AppState.getInstanceIfExists().showGlobalToast(R.string.comment_deleted, Toast.LENGTH_SHORT);

		// Refresh the comments of the interview or answer the deleted comment belonged to.
		Interview interview = appState.getGraph().getInterview(this.interview);
		// If the interview is no longer in the graph, nothing is refreshed, but the toast has
		// already been shown.
		if (interview == null) {
			return new NoOpSyncComplete();
		}
		// An answer id that the interview cannot resolve falls back to refreshing the interview's
		// comments rather than failing.
		Answer answer = (this.answer != null) ? interview.getAnswer(this.answer) : null;
		requester.addSyncRequest((answer == null) ? new CommentsSyncRequest(interview) : new CommentsSyncRequest(answer), false);
		return new NoOpSyncComplete();
	}

	@Override
	public Request getRequest(String baseUrl) {
		return new DeleteRequest(getUrl(baseUrl));
	}

	public String getUrl(String baseUrl) {
		// A null base gives a null URL. Otherwise the answer id decides between the interview
		// comment endpoint and the answer comment endpoint.
		return (baseUrl == null) ? null : ((answer == null) ? Endpoints.commentUrl(baseUrl, position, interview, comment) : Endpoints.commentUrl(baseUrl, position, interview, answer, comment));
	}
}
