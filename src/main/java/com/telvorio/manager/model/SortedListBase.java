/*
 * Shared base for the sorted lists: offline sorts use a plain SortSyncRequest, while refreshes
 * reuse the subclass's online sort request, marked refresh-only.
 */
package com.telvorio.manager.model;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.sorted.AbstractSortedLists;
import com.telvorio.manager.services.requests.NetworkSortSyncRequest;
import com.telvorio.manager.services.requests.SortSyncRequest;

public abstract class SortedListBase<T extends JSONifiable> extends AbstractSortedLists.AbstractSortedList<T> {

	@Override
	public SyncRequest getOfflineSortSyncRequest(SyncRequester syncRequester) {
		return new SortSyncRequest<T>(syncRequester, this);
	}
	
	@Override
	protected SyncRequest getOnlineRefreshSyncRequest(SyncRequester syncRequester) {
		// The online request must be a NetworkSortSyncRequest, or the refresh fails with a
		// RuntimeException. The range covers the current result count plus one, so 20 results give
		// setRange(0, 21).
		SyncRequest baseSortSyncRequest = getOnlineSortSyncRequest();
		if (!(baseSortSyncRequest instanceof NetworkSortSyncRequest)) {
			throw new RuntimeException("Refreshing only works if we are using a child of a NetworkSortSyncRequest.");
		}
		((NetworkSortSyncRequest)baseSortSyncRequest).setRange(0, results.size()+1);
		((NetworkSortSyncRequest)baseSortSyncRequest).setRefreshOnly(true);
		return baseSortSyncRequest;
	}
	
}
