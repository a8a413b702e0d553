/*
 * Keeps the sorted, filtered list of interviews for one position, cached under a key built from
 * the position id. Online sorts go through an InterviewsSyncRequest, optionally with a one-shot
 * request override. Offline sorts go through InterviewSortSyncRequest, which after sorting finds
 * where the selected interview now sits and writes that index back to the UI state.
 */
package com.telvorio.manager.model;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.evaluator.predicates.InterviewPredicate;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.requests.InterviewsSyncRequest;
import com.telvorio.manager.services.requests.SortSyncRequest;
import com.telvorio.manager.utils.LocalUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SortedInterviews extends SortedListBase<Interview> {

	public static final int NUMBER_PER_REQUEST = 50;
	
	final Position position;
	final SortedLists sortedLists;
	/**
	 * When true, the local sort keeps only interviews in COMPLETE status that also match the
	 * filter; when false, only the filter applies.
	 */
	private boolean checkStatus = true;
	/**
	 * A value of -1 means no override; any other value is used for the next online request only.
	 */
	private int requestOverride = -1;
	private boolean isLoaded = false;
	
	public SortedInterviews(Position position, SortedLists sortedLists) {
		this.position = position;
		this.sortedLists = sortedLists;
	}
	
	public void setRequestOverride(int requestOverride) {
		this.requestOverride = requestOverride;
	}
	
	public void setCheckStatus(boolean checkStatus) {
		this.checkStatus = checkStatus;
	}
	
	public Position getPosition() {
		return position;
	}

	@Override
	protected String getCacheId() {
		return "sorted_interviews_"+position.id;
	}

	@Override
	public SyncRequest getOnlineSortSyncRequest() {
		InterviewsSyncRequest interviewsSyncRequest;
		if (requestOverride != -1) {
			interviewsSyncRequest = new InterviewsSyncRequest(position, sortedLists, requestOverride);
		} else {
			interviewsSyncRequest = new InterviewsSyncRequest(position, sortedLists);
		}
		// Reset after every request so that an override set once does not carry into later sorts.
		requestOverride = -1;
		return interviewsSyncRequest;
	}

	@Override
	public SyncRequest getOfflineSortSyncRequest(SyncRequester syncRequester) {
		return new InterviewSortSyncRequest(syncRequester, this);
	}

    @Override
    protected List<Interview> performLocalSort() {
    	Comparator comparator = ComparatorUtils.getInterviewComparator(goalSortType);
        InterviewPredicate predicate = 
        		checkStatus ? (new InterviewPredicate(Interview.InterviewStatus.COMPLETE, goalSortFilter))
        				: (new InterviewPredicate(goalSortFilter));
        return SortedLists.sort(results, comparator, predicate);
    }
    
    @Override
    public synchronized List<Interview> getLastSortedList() {
    	// A copy of the results list, taken under its lock: a sync thread may be adding to it.
    	return new ArrayList<Interview>(results);
    }
    
    public boolean isLoaded() {
    	return isLoaded;
    }
    
    /**
     * The flag can only be set here, never cleared.
     */
    public void setIsLoaded() {
    	this.isLoaded = true;
    }
    
	public static class InterviewSortSyncRequest extends SortSyncRequest<Interview> {

		public InterviewSortSyncRequest(SyncRequester syncRequester, SortedListBase<Interview> sortedList) {
			super(syncRequester, sortedList);
		}
		
		@Override
		public SyncComplete run() {
			SyncComplete syncComplete = super.run();	
			
			AppState appState = AppState.getInstance();
			
			String interviewId = appState.getUiState().getSelectedInterview();
			// The index is looked up in the freshly sorted copy, so the selection keeps pointing
			// at the same interview after reordering; the evaluator-candidate flag is carried over
			// unchanged.
			int idx = LocalUtils.getIndexOf(sortedList.getLastSortedList(), interviewId);
			boolean isEvaluatorCandidate = appState.getUiState().getShowingEvaluatorCandidate();
			appState.getUiState().setSelectedInterview(interviewId, isEvaluatorCandidate, idx);
			
			return syncComplete;
		}
	}
}
