/*
 * Evaluation list whose online sorts use an IncompleteEvaluationsSyncRequest built on this list,
 * and whose cached state is stored under its own fixed key.
 */
package com.telvorio.manager.model;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.manager.services.requests.IncompleteEvaluationsSyncRequest;

public class IncompleteSortedEvaluations extends SortedEvaluations{

	public static final String TAG = "IncompleteSortedEvaluations";
	
	@Override
	protected SyncRequest getOnlineSortSyncRequest() {
		return new IncompleteEvaluationsSyncRequest(this);
	}
	
	@Override
	protected String getCacheId() {
		return "incomplete_sorted_evaluations";
	}

}
