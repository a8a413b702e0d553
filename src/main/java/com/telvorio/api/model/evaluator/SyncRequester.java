package com.telvorio.api.model.evaluator;

/**
 * Queues sync requests. Callbacks may arrive on worker threads.
 */
public interface SyncRequester {

    void addSyncRequest(SyncRequest syncRequest);

    void addSyncRequest(SyncRequest syncRequest, boolean recursive);

    /**
     * callback (may be null) hears of the request's success or failure.
     */
    void addSyncRequest(SyncRequest syncRequest, boolean recursive, SyncResponse callback);
}
