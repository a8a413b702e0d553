/*
 * Answers sync requests in-process from an injected set of canned MockSyncResponse objects.
 */
package com.telvorio.manager.services;

import android.os.Handler;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.manager.services.mock.MockSyncResponse;

import java.util.Set;

import javax.inject.Inject;

public class MockSyncRequester implements SyncRequester {

	@Inject
	public MockSyncRequester(Handler syncHandler, Set<MockSyncResponse> responses) {
		this.responses = responses;
		this.syncHandler = syncHandler;
	}

	Set<MockSyncResponse> responses;
	Handler syncHandler;

	/**
	 * Walks the set in its iteration order and lets only the first response whose canRespondTo is
	 * true answer. If no response matches, the request is dropped with nothing recorded.
	 */
	@Override
	public void addSyncRequest(SyncRequest syncRequest) {
		for (MockSyncResponse response : responses) {
			if (response.canRespondTo(syncRequest)) {
				response.respondTo(syncRequest);
				return;
			}
		}
	}

	/**
	 * Both overloads ignore the extra arguments and take the same path as the one-argument form.
	 */
	@Override
	public void addSyncRequest(SyncRequest syncRequest, boolean b) {
		addSyncRequest(syncRequest);
	}

	@Override
	public void addSyncRequest(SyncRequest syncRequest, boolean b,
			SyncResponse syncResponse) {
		addSyncRequest(syncRequest);
	}

}
