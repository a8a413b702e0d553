/*
 * Re-sorts an in-memory sorted list without any network call and reports that list as the changed
 * object. The constructor adds the request to the given requester itself, so creating one is
 * enough to schedule it.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.evaluator.sorted.AbstractSortedLists;

public class SortSyncRequest<T extends JSONifiable> extends LocalSyncRequest {

    protected final SyncRequester syncRequester;
    protected final AbstractSortedLists.SortedList<T> sortedList;

    public SortSyncRequest(SyncRequester syncRequester, AbstractSortedLists.SortedList<T> sortedList) {
        super(PRIORITY_UI_WAITING);
        this.syncRequester = syncRequester;
        this.sortedList = sortedList;
        // Registration happens while the constructor is still running, so fields that a subclass
        // sets after calling super are not yet assigned at that moment.
        this.syncRequester.addSyncRequest(this);
    }

    @Override
    public SyncComplete run() {
        this.sortedList.localSort();
        return new SyncComplete(this.sortedList);
    }

}
