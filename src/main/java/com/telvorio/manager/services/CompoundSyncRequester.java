/*
 * Adapts a CompoundSyncRequest to the SyncRequester interface, so requests handed to this
 * requester are appended to that one compound request instead of going to a separate queue.
 */
package com.telvorio.manager.services;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.manager.services.requests.CompoundSyncRequest;

public class CompoundSyncRequester implements SyncRequester {

	/**
	 * The compound request that receives every added request; it is set once by the constructor.
	 */
	protected CompoundSyncRequest compoundSyncRequest;

	public CompoundSyncRequester(CompoundSyncRequest compoundSyncRequest) {
		this.compoundSyncRequest = compoundSyncRequest;
	}

	@Override
	public void addSyncRequest(SyncRequest syncRequest) {
		compoundSyncRequest.addRequest(syncRequest);
	}

	/**
	 * Passes the toFront argument into setRecursive on the request before appending it.
	 */
	@Override
	public void addSyncRequest(SyncRequest syncRequest, boolean toFront) {
		syncRequest.setRecursive(toFront);
		compoundSyncRequest.addRequest(syncRequest);
	}

	@Override
	public void addSyncRequest(SyncRequest syncRequest, boolean toFront, SyncResponse triggerErrorTo) {
		throw new RuntimeException("Unfinished code.  Needs completing.");
	}

}
