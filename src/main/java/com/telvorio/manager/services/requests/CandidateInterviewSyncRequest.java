/*
 * Fetches an interview by its code at UI-waiting priority and parses the response text into an
 * Interview. It stores the interview in the live state together with the code and participant
 * code, then saves the live state to the network cache.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;

public class CandidateInterviewSyncRequest extends BaseSyncRequest {
    public static final String TAG = "InterviewSyncRequest";

    final String code, participantCode;

    public CandidateInterviewSyncRequest(String code, String participantCode) {
        super(PRIORITY_UI_WAITING);
        this.code = code;
        this.participantCode = participantCode;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState state, TelvoRioApi.Response response) throws JSONException {
        Interview i;
        try {
            // The Interview is built with the application context of the global AppState instance,
            // not with the state argument.
            i = new Interview(AppState.getInstanceIfExists().getApplicationContext(), response.text);
        } catch (ParseException e) {
            // ParseException is rethrown unchecked because this method may only throw
            // JSONException.
            throw new RuntimeException("Received a parse exception...", e);
        }
        state.getLiveState().setInterview(i, code, participantCode);
        // Saving after setInterview makes the cached live state include the newly parsed
        // interview.
        state.getLiveState().save(state.getNetworkCache());

        return new SyncComplete(i);
    }

    @Override
    public Request getRequest(String baseUrl) {
        return new GetRequest(getUrl(baseUrl));
    }

    public String getUrl(String baseUrl) {
        if (baseUrl == null) return null;
        // Only the code goes into the URL; participantCode is used solely when storing the
        // interview.
        return Endpoints.interviewUrl(baseUrl, code);
    }
}
