/*
 * Evaluation list whose online sorts use a CompleteEvaluationsSyncRequest built on this list, and
 * whose cached state is stored under its own fixed key.
 */
package com.telvorio.manager.model;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.manager.services.requests.CompleteEvaluationsSyncRequest;

public class CompleteSortedEvaluations extends SortedEvaluations {

	public static final String TAG = "CompleteSortedEvaluations";
	
	@Override
	protected SyncRequest getOnlineSortSyncRequest() {
		return new CompleteEvaluationsSyncRequest(this);
	}
	
	@Override
	protected String getCacheId() {
		return "complete_sorted_evaluations";
	}

}
