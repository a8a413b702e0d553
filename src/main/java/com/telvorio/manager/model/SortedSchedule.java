/*
 * Sorts scheduled interviews, online through a ScheduleSyncRequest built from the owning
 * SortedLists and the current username, and locally by ordering the held results with
 * ScheduledInterviewComparator and no filter predicate. The username has to be set before a list
 * is requested, since the sync request reads it when it is created.
 */
package com.telvorio.manager.model;

import com.telvorio.api.model.evaluator.ScheduledInterview;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.comparators.ScheduledInterviewComparator;
import com.telvorio.manager.services.requests.ScheduleSyncRequest;

import java.util.List;

public class SortedSchedule extends SortedListBase {

    private final SortedLists sortedLists;

    public SortedSchedule(SortedLists sortedLists) {
        this.sortedLists = sortedLists;
    }

    public static final int NUMBER_PER_REQUEST = 50;
    /**
     * Stays null until setUsername is called; SortedLists.getSortedSchedule sets it on every
     * request.
     */
    private String username;

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public SyncRequest getOnlineSortSyncRequest() {
        return new ScheduleSyncRequest(sortedLists, username);
    }

    @Override
    protected List<ScheduledInterview> performLocalSort() {

        //create a comparator to sort the scheduled interviews by
        final ScheduledInterviewComparator comparator = new ScheduledInterviewComparator();

        //now return the results list sorted using the comparator, without filtering
        return SortedLists.sort(results, comparator, null);
    }

    @Override
    protected String getCacheId() {
        return "sorted_schedule";
    }
}
