/*
 * Fetches pages of evaluations for the incomplete sorted list, building each URL from the current
 * username and the paging and sort fields held by the parent classes.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.model.IncompleteSortedEvaluations;
import com.telvorio.manager.model.SortedLists;

public class IncompleteEvaluationsSyncRequest extends EvaluationsSyncRequest implements JSONifiableMap.InstanceHelper<Evaluation> {
    public static final String TAG = EvaluationsSyncRequest.class.getSimpleName();

    /**
     * Pulls the incomplete list out of SortedLists and uses background priority.
     */
    public IncompleteEvaluationsSyncRequest(SortedLists sortedLists) {
    	this(sortedLists.getIncompleteSortedEvaluations());
    }
    
    public IncompleteEvaluationsSyncRequest(SortedLists sortedLists, int priority) {
    	this(sortedLists.getIncompleteSortedEvaluations(), priority);
    }

    public IncompleteEvaluationsSyncRequest(IncompleteSortedEvaluations incompleteSortedEvaluations) {
        this(incompleteSortedEvaluations, PRIORITY_BACKGROUND);
    }
    
    public IncompleteEvaluationsSyncRequest(IncompleteSortedEvaluations incompleteSortedEvaluations, int priority) {
    	super(incompleteSortedEvaluations, priority);
    }
    
    @Override
	public String getUrl(String base) {
		// startPosition, numberPerRequest and sortType are inherited paging state, so the URL
		// changes as the parent advances pages.
		return (base == null) ? null : Endpoints.evaluationsUrl(base, state.getUsername(), startPosition, numberPerRequest, sortType, false);
	}
}
