/*
 * Base for evaluation lists that sort their cached results locally with a comparator and a
 * filtering predicate; subclasses supply the online request and the cache key. setPredicate stores
 * the graph, filter and username that performLocalSort reads, so it has to be called before a
 * local sort.
 */
package com.telvorio.manager.model;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.predicates.EvaluationPredicate;
import com.telvorio.manager.persist.AppState;

import java.util.Comparator;
import java.util.List;

public abstract class SortedEvaluations extends SortedListBase<Evaluation> {

	public static final String TAG = "SortedEvaluations";
	public static final int NUMBER_PER_REQUEST = 50;
	
	private JsonGraph jsonGraph;
	String filter;
	String username;

	public List<Evaluation> getSortedList(AppState appState, boolean newSort) {
		// Delegates using the app state's sync requester and the sort mode it picks for the
		// newSort flag.
		return getSortedList(appState.getSyncRequester(), appState.getSortMode(newSort));
	}
	
	public void setPredicate(JsonGraph jsonGraph, String filter, String username) {
		this.jsonGraph = jsonGraph;
		this.filter = filter;
		this.username = username;
	}
	
	@Override
	protected List<Evaluation> performLocalSort() {
		Comparator comparator = ComparatorUtils.getEvaluatorComparator(goalSortType, jsonGraph);
		EvaluationPredicate predicate = new EvaluationPredicate(jsonGraph, filter, username);
		return SortedLists.sort(results, comparator, predicate);
	}
	
}
