/*
 * Stands in for the service-backed binder: it keeps a reference to the bound activity and hands
 * out an injected requester, with no service connection behind it.
 */
package com.telvorio.manager.services;

import android.os.Handler;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.manager.SyncActivity;

import javax.inject.Inject;

public class MockSyncBinder implements SyncBinder {

	@Inject
	public MockSyncBinder(SyncRequester syncRequester) {
		this.syncRequester = syncRequester;
	}

	SyncActivity syncActivity;
	SyncRequester syncRequester;

	/**
	 * Returns null until bind is called and again after unbind.
	 */
	@Override
	public Handler getSyncHandler() {
		return (syncActivity!=null?syncActivity.getSyncHandler():null);
	}
	
	@Override
	public void bind(SyncActivity syncActivity) {
		this.syncActivity = syncActivity;
	}

	@Override
	public void unbind(SyncActivity syncActivity) {
		this.syncActivity = null;
	}

	/**
	 * Always false, because there is no cache load to wait for.
	 */
	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public void pruneSyncRequests() {
		// nothing to do
	}

	@Override
	public SyncRequester getSyncRequester() {
		return syncRequester;
	}

}
