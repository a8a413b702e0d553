package com.telvorio.manager.services.mock;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.manager.services.requests.LocalSyncRequest;

/**
 * Simple little class that ensures that LocalSyncRequests are executed immediately in the sync queue.
 */
public class LocalRequestsImmediately implements com.telvorio.manager.services.mock.MockSyncResponse {
    /**
     * Accepts only LocalSyncRequest instances; every other request type is left for other mock
     * responses.
     */
    @Override
    public boolean canRespondTo(SyncRequest request) {
        return request instanceof LocalSyncRequest;
    }

    @Override
    public void respondTo(SyncRequest request) {
        // Rechecking here makes respondTo a no-op for unsupported requests instead of failing on
        // the cast.
        if (canRespondTo(request)) {
            ((LocalSyncRequest) request).run();
        }
    }
}
