package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.Request;

import org.json.JSONException;

/**
 * One unit of sync work run by a SyncRequester: it builds the network request to send (or none,
 * for local work) and parses the answer into the graph.
 */
public interface SyncRequest {

    /**
     * Parses the server's answer. state is the app's state object. Never returns null: a request
     * that changed nothing returns a NoOpSyncComplete. May queue follow-up requests on requester.
     */
    SyncComplete parseResponse(SyncRequester requester, Object state, TelvoRioApi.Response response) throws JSONException;

    /**
     * Higher values run first.
     */
    int getPriority(Object state);

    boolean isCancelable();

    boolean isPruneable();

    void cancel();

    /**
     * The request failed; a cause of "AndroidNoNetwork" means the device is offline.
     */
    void onError(int status, String message, String cause);

    /**
     * Recursive requests queue the requests for their children too.
     */
    void setRecursive(boolean isRecursive);

    /**
     * The network request to send to the given server, or null when there is nothing to send.
     */
    Request getRequest(String baseUrl);
}
