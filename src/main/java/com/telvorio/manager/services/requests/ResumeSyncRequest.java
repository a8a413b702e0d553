/*
 * Issues a GET for an interview's resume using the interview's resumeId, at a priority the caller
 * chooses. parseResponse ignores the reply and always returns NoOpSyncComplete, so nothing in the
 * graph or the network cache changes. getUrl yields null when the base URL is null.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;

public class ResumeSyncRequest extends BaseSyncRequest {
    private final Interview interview;

    public ResumeSyncRequest(int priority, Interview interview) {
        super(priority);
        this.interview = interview;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState appState, TelvoRioApi.Response response)
            throws JSONException {
        return new NoOpSyncComplete();
    }

    @Override
    public Request getRequest(String baseUrl) {
        return new GetRequest(getUrl(baseUrl));
    }

    public String getUrl(String baseUrl) {
        if (baseUrl == null) {
            return null;
        }
        return Endpoints.resumeUrl(baseUrl, interview.resumeId);
    }
}
