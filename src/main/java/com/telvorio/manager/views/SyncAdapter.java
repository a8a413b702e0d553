package com.telvorio.manager.views;

import android.widget.BaseAdapter;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.manager.interfaces.SyncServiceProvider;

/**
 * Base adapter that queues sync requests through the provider. It records the requested interview
 * ids so each id is asked for only once.
 */
public abstract class SyncAdapter extends BaseAdapter {
    public static final String TAG = "SyncAdapter";

    private final SyncServiceProvider provider;

    public SyncAdapter(SyncServiceProvider provider) {
        this.provider = provider;
    }

    private SyncRequester getSyncService() {
        return provider.getSyncService();
    }

    /**
     * Checks if a request for the given id has not been made yet.
     *
     * @param interviewId The id of the interview to lookup.
     * @return True if the interview should be requested
     */
    protected boolean isRequestNeeded(String interviewId) {
        // Without a provider or a requested set, nothing is ever requested.
        if (provider == null || provider.getRequestedSet() == null) {
            return false;
        }

        return !provider.getRequestedSet().contains(interviewId);
    }


    /**
     * Add a request to the sync queue and remember the id as requested.
     *
     * @param request The request
     * @param interviewId The id of the interview to lookup.
     */
    protected void addSyncRequest(SyncRequest request, String interviewId) {
        if (provider == null) {
            return;
        }

        // The sync service could be temporarily null depending on state. Just make
        // sure we have it ready everything else is fine.
        SyncRequester service = getSyncService();
        // The id is recorded only after the request is queued. A request dropped because the
        // service is null can therefore be made again later.
        if (service != null) {
            service.addSyncRequest(request);
            provider.getRequestedSet().add(interviewId);
        } else if (Log.isE) {
            Log.w(TAG, "Ignoring sync request.  Service isn't ready.");
        }
    }
}
