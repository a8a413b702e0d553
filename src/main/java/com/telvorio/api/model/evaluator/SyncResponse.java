package com.telvorio.api.model.evaluator;

import com.telvorio.api.network.TelvoRioApi;

/**
 * The outcome of one queued request.
 */
public interface SyncResponse {

    /**
     * response is null for a step that ran on the device.
     */
    void onSuccess(SyncRequest request, TelvoRioApi.Response response);

    void onError(SyncRequest request, int errorCode, String errorMessage, String cause);
}
