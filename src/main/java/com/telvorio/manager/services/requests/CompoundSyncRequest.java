package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequestTag;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.Request;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.CompoundSyncRequester;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * SyncRequests that chains multiple SyncRequests together
 */
public class CompoundSyncRequest implements SyncRequest, SyncRequestTag {
    /**
     * Holds the result of runLocalRequest until parseResponse substitutes it for the local step's
     * own result, then it is cleared.
     */
    SyncComplete localSyncComplete;
    List<SyncRequest> requests = new ArrayList<>();
    OnCompoundFinished onCompoundFinished;
    /**
     * Index of the child to run next. Once it reaches the list size, the compound is complete.
     */
    int current = 0;
    /**
     * null means append. A negative value counts back from the end of the list.
     */
    Integer addIndex = null;
    boolean recursive = false;
    boolean canceled = false;
    String tag = null;

    /**
     * Children parse through this requester instead of the outer one, see parseResponse.
     */
    CompoundSyncRequester compoundSyncRequester = new CompoundSyncRequester(this);

    public CompoundSyncRequest(){}

    /**
     * Leaves canceled, addIndex and localSyncComplete as they are.
     */
    public void reset() {
        current = 0;
        requests.clear();
    }

    public int getNumRequests() {
        return requests.size();
    }

    /**
     * Adds a SyncRequest to the internal list.
     * If setAddIndex was set, the SyncRequest will be added at that index, otherwise, it is just appended.
     */
    public void addRequest(SyncRequest request) {
        synchronized (requests) {
            if (addIndex == null) {
                requests.add(request);
            } else {
                // Example: with 5 requests and addIndex -1, idx is 4. If current is 4, the loop
                // makes it 5, which is an append.
                int idx = addIndex >= 0 ? addIndex : requests.size() + addIndex;
                //If we are trying to add an index lower than the current index, add it to the end of the current list, since we only work with what we have already, but after the current item.
                while (idx <= current) {
                    idx++;
                }

                //If we are trying to add an index higher then the size of requests, then we are going to append it, but it's the same as leaving it the same as size
                if (idx > requests.size()) {
                    idx = requests.size();
                }
                requests.add(idx, request);
            }

            //If we are canceled and we've added on a new request, make sure it is skipped
            if (canceled) {
                // Moves current past the end, so isComplete is true and nothing further runs.
                current = requests.size();
            }
        }
    }

    /**
     * Sets the callback for when the every SyncRequest has been completed and the CompoundSyncRequest is finished
     */
    public void setOnCompoundFinished(OnCompoundFinished callback) {
        onCompoundFinished = callback;
    }

    public void setAddIndex(int index) {
        addIndex = index;
    }

    public int getCurrentRequestIndex() {
        return current;
    }

    public SyncRequest getCurrentRequest() {
        return current < requests.size() ? requests.get(current) : null;
    }

    public SyncRequest getRequestAt(int idx) {
        return requests.get(idx);
    }

    /**
     * Advances without parsing. It neither fires onCompoundFinished nor requeues.
     */
    public void markRequestAsSuccess() {
        current++;
    }

    public boolean isComplete() {
        return current >= requests.size();
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, Object state, TelvoRioApi.Response response) throws JSONException {
        return this.parseResponse(syncRequester, (AppState) state, response);
    }

    @Override
    public void onError(int errorId, String errorMsg, String url) {
        // Errors go only to the active child. Once complete, they are dropped.
        SyncRequest current = this.getCurrentRequest();
        if(current != null){ current.onError(errorId, errorMsg, url); }
    }

    public SyncComplete parseResponse(SyncRequester syncRequester, AppState state, TelvoRioApi.Response response) throws JSONException {
        SyncRequest currentRequest = getCurrentRequest();
        // Must only be called while a current child exists.
        SyncComplete r = currentRequest.parseResponse(compoundSyncRequester, state, response);
        // For a local step, the result captured by runLocalRequest replaces the child's parse
        // result. runLocalRequest must therefore run first.
        if (currentRequest instanceof LocalSyncRequest) {
            r = localSyncComplete;
            localSyncComplete = null;
        }
        current++;
        if (canceled) {
            current = requests.size();
        }
        // Fires once, when the final child finishes or when cancellation skips the rest.
        if (current >= requests.size() && onCompoundFinished != null) {
            onCompoundFinished.onCompoundRequestFinished(this);
        }
        if (current < requests.size()) {
            // Requeues itself with the outer requester, so each child runs as a separate pass.
            syncRequester.addSyncRequest(this, recursive);
        }
        return r;
    }

    @Override
    public int getPriority(Object state) {
        return getPriority((AppState) state);
    }

    public int getPriority(AppState state) {
        // Tracks the active child's priority, and drops to LOW once done.
        if (current < requests.size()) {
            return getCurrentRequest().getPriority(state);
        } else {
            return BaseSyncRequest.PRIORITY_LOW;
        }
    }

    @Override
    public boolean isCancelable() {
        // Cancelable only when every child is. An empty list counts as cancelable.
        synchronized (requests) {
            for (SyncRequest r : requests) {
                if (!r.isCancelable()) return false;
            }
            return true;
        }
    }

    @Override
    public boolean isPruneable() {
        // Pruneable only when every child is. An empty list counts as pruneable.
        synchronized (requests) {
            for (SyncRequest r : requests) {
                if (!r.isPruneable()) return false;
            }
            return true;
        }
    }

    @Override
    public void cancel() {
        // Set before the children are canceled, so later addRequest calls skip their new entries.
        canceled = true;
        synchronized (requests) {
            for (SyncRequest r : requests) {
                r.cancel();
            }
        }
        onCancel();
    }

    /**
     * Calls `setCancelable(true)` on all the requests in the batch
     */
    public void makeAllRequestsCancelable(){
        synchronized(requests){
            for (SyncRequest r : requests) {
                // Children that are not BaseSyncRequest are left unchanged.
                if(r instanceof BaseSyncRequest){ ((BaseSyncRequest)r).setCancelable(true); }
            }
        }
    }

    /**
     * Returns whether the CompoundSyncRequest has been marked as canceled
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Hook for subclasses, called after every child has been canceled.
     */
    protected void onCancel() {
    }

    public void runLocalRequest() {
        if (getCurrentRequest() instanceof LocalSyncRequest) {
            localSyncComplete = ((LocalSyncRequest) getCurrentRequest()).run();
        }
    }

    @Override
    public Request getRequest(String baseUrl) {
        // Requires a current child to exist.
        return getCurrentRequest().getRequest(baseUrl);
    }

    @Override
    public void setRecursive(boolean isRecursive) {
        this.recursive = isRecursive;
        // True by default. A subclass can return false to keep each child's own recursive flag.
        if (overrideChildRecursive()) {
            synchronized (requests) {
                for (SyncRequest r : requests) {
                    r.setRecursive(isRecursive);
                }
            }
        }
    }

    public boolean overrideChildRecursive() {
        return true;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public interface OnCompoundFinished {
        void onCompoundRequestFinished(CompoundSyncRequest compoundRequest);
    }
}
