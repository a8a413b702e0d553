/*
 * Gives access to a set of requested string keys and to the sync requester used to queue requests.
 */
package com.telvorio.manager.interfaces;

import com.telvorio.api.model.evaluator.SyncRequester;

import java.util.Set;

public interface SyncServiceProvider {
	
	public Set<String> getRequestedSet();
	
	public SyncRequester getSyncService();
	
}
