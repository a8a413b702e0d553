/*
 * Sends a DELETE for the given auth token id to the token endpoint and adds no response handling
 * of its own. It is built through the base class's no-argument constructor.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.network.requests.DeleteRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;

public class LogoutSyncRequest extends BaseSyncRequest {
    private String authTokenId;

    public LogoutSyncRequest(String authTokenId) {
        this.authTokenId = authTokenId;
    }

    @Override
    public Request getRequest(String baseUrl) {
        return new DeleteRequest(Endpoints.tokenDeleteUrl(baseUrl, authTokenId));
    }
}
