/*
 * Contract for sync handlers that answer some requests in place of the network.
 */
package com.telvorio.manager.services.mock;

import com.telvorio.api.model.evaluator.SyncRequest;

public interface MockSyncResponse {
    boolean canRespondTo(SyncRequest request);
    void respondTo(SyncRequest request);
}
