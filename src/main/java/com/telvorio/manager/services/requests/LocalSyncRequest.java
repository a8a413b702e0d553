/*
 * Base for sync requests whose work runs in-process through run() rather than over the network.
 * getRequest yields null, the requests report themselves as neither cancelable nor pruneable, and
 * cancel does nothing.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.requests.Request;

public abstract class LocalSyncRequest extends BaseSyncRequest {

    public LocalSyncRequest(int priority) {
        super(priority);
    }

    public abstract SyncComplete run();

    @Override
    public boolean isCancelable() {
        // local requests can't be canceled
        return false;
    }

    @Override
    public Request getRequest(String baseUrl) {
        return null;
    }
    
    /**
     * Local requests are never pruned
     */
    @Override
    public boolean isPruneable() {
        return false;
    }
    
    @Override
    public void cancel() { }
}
