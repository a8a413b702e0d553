/*
 * Assigns an evaluator to an interview by PUTting a one-entry assignments list, built either from
 * a User or from separate name and email values. On success it shows a toast and sets isAssigned
 * on the interview's own evaluation in the graph, without reloading anything from the server. Both
 * constructors run at UI-waiting priority and keep only strings and ids.
 */
package com.telvorio.manager.services.requests;

import android.widget.Toast;

import com.telvorio.api.model.evaluator.EvaluatorUser;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.User;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPutRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEvaluatorSyncRequest extends BaseSyncRequest implements Serializable {

    final String positionId;
    final String interviewId;
    final String firstName;
    final String lastName;
    final String email;

    public AddEvaluatorSyncRequest(String positionId, String interviewId, User evaluator) {
        super(PRIORITY_UI_WAITING);
        firstName = evaluator.firstName;
        lastName = evaluator.lastName;
        // The username is stored as email and is later sent back as evaluatorUsername.
        email = evaluator.username;
        this.positionId = positionId;
        this.interviewId = interviewId;
    }

    public AddEvaluatorSyncRequest(String positionId, String interviewId, String givenName, String lastName, String email) {
        super(PRIORITY_UI_WAITING);
        firstName = givenName;
        this.lastName = lastName;
        this.email = email;
        this.positionId = positionId;
        this.interviewId = interviewId;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, AppState appState, TelvoRioApi.Response response) throws JSONException {
        AppState.getInstanceIfExists().showGlobalToast(R.string.evaluator_added, Toast.LENGTH_SHORT);
        Interview interview = appState.getGraph().getInterview(interviewId);
        // Either the interview or its myEvaluation may be absent from the graph; in both cases the
        // local flag is simply not set.
        if (interview != null && interview.myEvaluation != null) {
            interview.myEvaluation.isAssigned = true;
        }
        return new NoOpSyncComplete();
    }

    @Override
    public Request getRequest(String tokenId) {
        // EvaluatorUser serves only to build the JSON of the single assignment, which is marked as
        // assigned.
        EvaluatorUser user = new EvaluatorUser(null);
        user.evaluatorFirstName = firstName;
        user.evaluatorLastName = lastName;
        user.evaluatorUsername = email;
        user.isAssigned = true;

        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // The array holds exactly one entry, at index 0, and assignAll is sent as false beside
            // it.
            array.put(0, user.toJson());
            json.put("assignments", array);
            json.put("assignAll", false);
        } catch (JSONException e) {
            throw new RuntimeException("Error formatting add evaluator json");
        }

        return new JsonPutRequest(getUrl(tokenId), json);
    }

    public String getUrl(String tokenId) {
        // The token goes to the endpoint builder without a null check.
        return Endpoints.addEvaluatorUrl(tokenId, positionId, interviewId);
    }
}
