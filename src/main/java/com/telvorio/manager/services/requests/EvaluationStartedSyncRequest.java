/*
 * POSTs an empty JSON body to the evaluation-started endpoint for one interview at high priority.
 * It ignores the response body and returns a no-op completion.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationStartedSyncRequest extends BaseSyncRequest {
	
	String interviewId;
	public EvaluationStartedSyncRequest(String interviewId){
		super(PRIORITY_HIGH);
		this.interviewId = interviewId;
	}
	
	@Override
	public SyncComplete parseResponse(SyncRequester requester, AppState state, TelvoRioApi.Response response) throws JSONException {
		return new NoOpSyncComplete();
	}
	
	@Override
	public Request getRequest(String host) {
		// The body is empty; the URL built from the interview id carries all the information.
		JSONObject data = new JSONObject();
		return new JsonPostRequest(getUrl(host), data);
	}
	
	private String getUrl(String host){		
		return Endpoints.evaluationStartedUrl(host,interviewId);
	}
}
