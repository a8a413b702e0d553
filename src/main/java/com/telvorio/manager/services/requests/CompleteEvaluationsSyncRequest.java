/*
 * Requests evaluations for the complete sorted list. Constructors accept either a SortedLists,
 * from which the complete sorted evaluations are taken, or those evaluations directly, and the
 * priority defaults to PRIORITY_BACKGROUND. getUrl builds the evaluations URL from the inherited
 * username source, start position, count per request and sort type, passing true as the last
 * argument.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.model.CompleteSortedEvaluations;
import com.telvorio.manager.model.SortedLists;

/**
 * SyncRequest for the evaluation endpoint
 */
public class CompleteEvaluationsSyncRequest extends EvaluationsSyncRequest implements JSONifiableMap.InstanceHelper<Evaluation> {
    public static final String TAG = "EvaluationsSyncRequest";

    public CompleteEvaluationsSyncRequest(SortedLists lists){
        this(lists.getCompleteSortedEvaluations());
    }

    public CompleteEvaluationsSyncRequest(SortedLists lists, int priority){
        this(lists.getCompleteSortedEvaluations(), priority);
    }

    public CompleteEvaluationsSyncRequest(CompleteSortedEvaluations sortedEvals, int priority){
        super(sortedEvals, priority);
    }

    public CompleteEvaluationsSyncRequest(CompleteSortedEvaluations sortedEvals){
        // The single-argument form chains to the two-argument one with background priority.
        this(sortedEvals, PRIORITY_BACKGROUND);
    }

    @Override
    public String getUrl(String baseUrl) {
        // Returns null for a null base URL; otherwise the URL reflects the current paging fields
        // each time it is called.
        return baseUrl != null ? Endpoints.evaluationsUrl(baseUrl, state.getUsername(), startPosition, numberPerRequest, sortType, true) : null;
    }
}
