/*
 * Sends a new interview invitation by POSTing the candidate's first and last name, phone and email
 * to the interview URL of the interview's parent position. Success shows a toast and leaves the
 * graph unchanged.
 */
package com.telvorio.manager.services.requests;

import android.widget.Toast;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class AddInterviewSyncRequest extends BaseSyncRequest {

    final private Interview interview;
    final private Position position;

    public AddInterviewSyncRequest(Interview interview) {
        super(PRIORITY_UI_WAITING);
        this.interview = interview;
        // The parent position is captured once here; getUrl later reads its id, so it must be
        // non-null.
        this.position = interview.getPrefParent();
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState appState, TelvoRioApi.Response response) throws JSONException {
        AppState.getInstanceIfExists().showGlobalToast(R.string.invite_request_sent, Toast.LENGTH_SHORT);
        return new NoOpSyncComplete();
    }

    @Override
    public Request getRequest(String tokenId) {
        // org.json removes a key when put is given null, so any missing candidate field is simply
        // absent from the body.
        JSONObject json = new JSONObject();
        try {
            json.put("firstName", interview.firstName);
            json.put("lastName", interview.lastName);
            json.put("phone", interview.phone);
            json.put("email", interview.email);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json format while creating interview add request.");
        }

        return new JsonPostRequest(getUrl(tokenId), json);
    }

    public String getUrl(String tokenId) {
        if (tokenId == null)
            return null;
        // With a null token the URL, and so the POST target, is null.
        return Endpoints.addInterviewUrl(tokenId, position.id);
    }
}
