/*
 * A SyncRequester for unit tests that records requests in a list instead of sending them. Local
 * requests are either run as they arrive or recorded and run later by runLocalRequestsNow,
 * depending on the constructor flag.
 */
package com.telvorio.manager.services;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.manager.services.requests.LocalSyncRequest;

import java.util.ArrayList;
import java.util.List;

public class UnitSyncRequester implements SyncRequester {
	private boolean performLocalRequestsImmediately;
	
	public UnitSyncRequester(boolean performLocalRequestsImmediately) {
		this.performLocalRequestsImmediately = performLocalRequestsImmediately;
	}
	
	List<SyncRequest> requests = new ArrayList<SyncRequest>();

	/**
	 * The two conditions are exact opposites, so each request is either recorded or run, never
	 * both. For example, a local request with the flag true is run and not recorded.
	 */
	@Override
	public void addSyncRequest(SyncRequest syncRequest) {
		boolean isLocal = syncRequest instanceof LocalSyncRequest;
		
		if (!isLocal || !performLocalRequestsImmediately) {
			requests.add(syncRequest);
		}
		if (isLocal && performLocalRequestsImmediately) {
			((LocalSyncRequest)syncRequest).run();
		}
	}

	@Override
	public void addSyncRequest(SyncRequest syncRequest, boolean toFront) {
		addSyncRequest(syncRequest);
	}

	@Override
	public void addSyncRequest(SyncRequest syncRequest, boolean toFront,
			SyncResponse triggerErrorTo) {
		addSyncRequest(syncRequest);
	}
	
	/**
	 * Runs the recorded local requests in the order they were added. It then clears the whole
	 * list, non-local requests included.
	 */
	public void runLocalRequestsNow() {
		for (SyncRequest request : requests) {
			if (request instanceof LocalSyncRequest) {
				((LocalSyncRequest)request).run();
			}
		}
		requests.clear();
	}
	
	/**
	 * Returns the live list, so later adds and clears show through it.
	 */
	public List<SyncRequest> getRequests() {
		return requests;
	}
}
