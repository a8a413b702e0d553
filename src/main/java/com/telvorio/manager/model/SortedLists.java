/*
 * Keeps one cached sorted list for each kind of model data (positions, the schedule, complete and
 * incomplete evaluations) and one interview list per position, and sends reads through them. load
 * fills each list from a network cache and JSON graph, then reports the four non-interview lists
 * through the supplied callback. Interview lists are instead created and loaded lazily per
 * position in getSortedInterviews, using the graph and cache kept by the list group. Each getter
 * first pushes sort type, filter, status or user settings into the relevant list, then asks it for
 * a sorted list through the stored sync requester.
 */
package com.telvorio.manager.model;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.ScheduledInterview;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.sorted.AbstractSortedLists;
import com.telvorio.api.model.evaluator.sorted.SortMode;
import com.telvorio.api.model.instancer.EvaluationInstanceHelper;
import com.telvorio.api.model.instancer.InterviewInstanceHelper;
import com.telvorio.api.model.instancer.PositionInstanceHelper;
import com.telvorio.api.model.instancer.ScheduleInstanceHelper;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.UiState;

import java.util.List;

public class SortedLists extends AbstractSortedLists {

    SortedPositions sortedPositions = new SortedPositions(this);
    SortedListGroup<SortedInterviews> sortedInterviewsMap = new SortedListGroup<>();
    CompleteSortedEvaluations completeSortedEvaluations;
    IncompleteSortedEvaluations incompleteSortedEvaluations;
    SortedSchedule sortedSchedule = new SortedSchedule(this);

    /**
     * Requester passed to every getSortedList call below; SortedPositions also reads it through
     * this field.
     */
    final SyncRequester syncRequester;

    public SortedLists(SyncRequester syncRequester) {
        this.syncRequester = syncRequester;
        completeSortedEvaluations = new CompleteSortedEvaluations();
        incompleteSortedEvaluations = new IncompleteSortedEvaluations();
    }

    public void onUiStateLoaded(UiState savedState) {

        //get the last saved sort states
        final boolean isDateSort = savedState.getSortPositionsByDate();
        // A saved true gives DATE ordering and false gives TITLE, so positions only ever start in
        // one of those two sort types.
        final ComparatorUtils.SortType sortType = isDateSort ? ComparatorUtils.SortType.DATE : ComparatorUtils.SortType.TITLE;

        //set sort modes in these cached sorted lists to match the current UiState
        sortedPositions.setSortType(sortType);
        // Both evaluation lists take the same saved sorting, so completed and incomplete views
        // start ordered alike.
        completeSortedEvaluations.setSortType(savedState.getEvaluationsSorting());
        incompleteSortedEvaluations.setSortType(savedState.getEvaluationsSorting());
        sortedInterviewsMap.setSortType(savedState.getInterviewSorting());
    }

    public SortedPositions getSortedPositions() {
        return sortedPositions;
    }

    public CompleteSortedEvaluations getCompleteSortedEvaluations() {
        return completeSortedEvaluations;
    }

    public IncompleteSortedEvaluations getIncompleteSortedEvaluations() {
        return incompleteSortedEvaluations;
    }

    public SortedSchedule getSortedSchedule() {
        return sortedSchedule;
    }

    @Override
    public void load(NetworkCache networkCache, JsonGraphBase jsonGraph, JSONifiable.OnLinkLoaded onLinkLoaded) {

        AppState appState = AppState.getInstance();
        // This local requester from AppState shadows the field, so loading uses the app-wide
        // requester while the getters use the one given to the constructor.
        SyncRequester syncRequester = appState.getSyncRequester();

        // All four list loads read the same AppState sort mode and share one graph and cache.
        sortedPositions.load(syncRequester, appState.getSortMode(), networkCache, jsonGraph,
                new PositionInstanceHelper(jsonGraph));

        sortedSchedule.load(syncRequester, appState.getSortMode(), networkCache, jsonGraph,
                new ScheduleInstanceHelper());

        completeSortedEvaluations.load(syncRequester, appState.getSortMode(), networkCache, jsonGraph,
                new EvaluationInstanceHelper(jsonGraph));
        incompleteSortedEvaluations.load(syncRequester, appState.getSortMode(), networkCache, jsonGraph,
                new EvaluationInstanceHelper(jsonGraph));

        // The interview group keeps this graph and cache so that per-position lists can be loaded
        // later, when getSortedInterviews first asks for a position.
        sortedInterviewsMap.load(networkCache, jsonGraph);

        // Only these four lists are reported, each with a null first argument; per-position
        // interview lists are never passed to the callback.
        onLinkLoaded.onLinkLoaded(null, sortedPositions);
        onLinkLoaded.onLinkLoaded(null, sortedSchedule);
        onLinkLoaded.onLinkLoaded(null, completeSortedEvaluations);
        onLinkLoaded.onLinkLoaded(null, incompleteSortedEvaluations);
    }

    @Override
    public void save(NetworkCache networkCache) {
        // Only the positions list is written to the cache here.
        sortedPositions.save(networkCache);
    }

    public void clearAll() {

        if (Log.isV) Log.v("AbstractSortedLists", "clearAll");

        // Every list is replaced by a new instance; the sort types set by onUiStateLoaded are not
        // reapplied, and the interview group loses its stored graph and cache until the next load.
        sortedPositions = new SortedPositions(this);
        completeSortedEvaluations = new CompleteSortedEvaluations();
        incompleteSortedEvaluations = new IncompleteSortedEvaluations();
        sortedInterviewsMap = new SortedListGroup<>();
        sortedSchedule = new SortedSchedule(this);
    }

    public void setInterviewFilter(String filter) {
        sortedInterviewsMap.setSortFilter(filter);
    }

    public String getSortedInterviewFilter() {
        return sortedInterviewsMap.getSortFilter();
    }

    /**
     * Both evaluation lists get the same date range and sort type, keeping completed and
     * incomplete results consistent with each other.
     */
    public synchronized void setEvaluationSort(JsonGraph jsonGraph, ComparatorUtils.SortType sortType, String startDate,
                                               String endDate) {
        incompleteSortedEvaluations.setPredicate(jsonGraph, startDate, endDate);
        incompleteSortedEvaluations.setSortType(sortType);
        completeSortedEvaluations.setPredicate(jsonGraph, startDate, endDate);
        completeSortedEvaluations.setSortType(sortType);
    }

    public List<Evaluation> getCompletedEvaluations(ComparatorUtils.SortType sortType, SortMode sortMode) {
        // The sort type stays set on the cached list, so it also applies to later reads of this
        // list.
        completeSortedEvaluations.setSortType(sortType);
        return completeSortedEvaluations.getSortedList(syncRequester, sortMode);
    }

    public List<Evaluation> getIncompleteEvaluations(ComparatorUtils.SortType sortType, SortMode sortMode) {
        incompleteSortedEvaluations.setSortType(sortType);
        return incompleteSortedEvaluations.getSortedList(syncRequester, sortMode);
    }

    public SortedInterviews getSortedInterviews(Position position) {

        // Lookup is by position.id; an absent key yields null so a new list is made below.
        SortedInterviews sortedInterviews = sortedInterviewsMap.containsKey(position.id) ?
                sortedInterviewsMap.get(position.id) : null;

        if (sortedInterviews == null) {
            sortedInterviews = new SortedInterviews(position, this);
            // Storing the new list means repeat calls for the same position id return the same
            // instance and its loaded state.
            sortedInterviewsMap.put(position.id, sortedInterviews);
        }

        //see if it needs to be loaded
        if (!sortedInterviews.isLoaded()) {

            //get the json graph and cache that were used to create this list group
            final JsonGraphBase jsonGraph = sortedInterviewsMap.getJsonGraph();
            final NetworkCache networkCache = sortedInterviewsMap.getCache();

            // Before load has run the group has no graph or cache, so the list is returned
            // unloaded and stays not-loaded, letting a later call retry the load.
            if (jsonGraph != null && networkCache != null) {

                //load this list from the original json graph
                sortedInterviews.load(syncRequester, AppState.getInstance().getSortMode(), networkCache, jsonGraph,
                        new InterviewInstanceHelper(position));

                // Marked loaded only on this path, so each per-position list is loaded from the
                // graph at most once.
                sortedInterviews.setIsLoaded();
            }
        }

        return sortedInterviews;
    }

    public List<Interview> getLastSortedInterviews(Position position) {
        return getSortedInterviews(position).getLastSortedList();
    }

    public List<Interview> getSortedInterviews(Position position, SortMode sortMode) {
        SortedInterviews sortedInterviews = getSortedInterviews(position);
        // Status checking is turned on only for positions that are not live interviews.
        sortedInterviews.setCheckStatus(!position.isLiveInterview());
        return sortedInterviews.getSortedList(syncRequester, sortMode);
    }

    public List<Interview> getSortedInterviews(Position position, SortMode sortMode, int requestOverride) {
        //overrides the number of interviews requested from the server

        SortedInterviews sortedInterviews = getSortedInterviews(position);
        sortedInterviews.setCheckStatus(!position.isLiveInterview());
        // The override stays on the cached list, since the other overloads never reset it, so
        // later reads for this position keep it.
        sortedInterviews.setRequestOverride(requestOverride);
        return sortedInterviews.getSortedList(syncRequester, sortMode);
    }

    public List<Interview> getSortedInterviews(Position position, ComparatorUtils.SortType sortType, SortMode sortMode) {
        SortedInterviews sortedInterviews = getSortedInterviews(position);
        sortedInterviews.setCheckStatus(!position.isLiveInterview());
        sortedInterviews.setSortType(sortType);
        return sortedInterviews.getSortedList(syncRequester, sortMode);
    }

    public List<ScheduledInterview> getSortedSchedule(String username, ComparatorUtils.SortType sortType, SortMode sortMode) {
        sortedSchedule.setSortType(sortType);
        // The username is read when the schedule builds its online sync request, so it must be set
        // before asking for the list.
        sortedSchedule.setUsername(username);
        return sortedSchedule.getSortedList(syncRequester, sortMode);
    }
}
