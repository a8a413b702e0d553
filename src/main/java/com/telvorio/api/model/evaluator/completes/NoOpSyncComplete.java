package com.telvorio.api.model.evaluator.completes;

/**
 * Nothing changed: holds no object, parent or description, and no result to post.
 */
public class NoOpSyncComplete extends SyncComplete {

    public NoOpSyncComplete() {
        super(null, null, null);
    }

    @Override
    public int getNumberOfSyncCompletes() {
        return 0;
    }
}
