/*
 * The contract an activity uses to attach to its sync backend: bind and unbind around its
 * lifetime, then read the handler, the loading state and the requester.
 */
package com.telvorio.manager.services;

import android.os.Handler;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.manager.SyncActivity;

public interface SyncBinder {

	public abstract Handler getSyncHandler();

	public abstract boolean isLoading();

	void bind(SyncActivity syncActivity);

	void unbind(SyncActivity syncActivity);

	public abstract void pruneSyncRequests();

	public abstract SyncRequester getSyncRequester();

}
