package com.telvorio.manager.model;

import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.comparators.PositionAlphabeticalComparator;
import com.telvorio.api.model.evaluator.comparators.PositionDateComparator;
import com.telvorio.api.model.evaluator.predicates.PositionPredicate;
import com.telvorio.api.model.evaluator.sorted.SortMode;
import com.telvorio.manager.services.requests.PositionsSyncRequest;

import java.util.Comparator;
import java.util.List;

public class SortedPositions extends SortedListBase {

    private final SortedLists sortedLists;
    public static final int NUMBER_PER_REQUEST = 50;

    public SortedPositions(SortedLists sortedLists) {
        this.sortedLists = sortedLists;
    }

    public List<Position> getSortedList(SortMode sortMode) {
        // Convenience overload that uses the owning SortedLists' requester.
        return getSortedList(sortedLists.syncRequester, sortMode);
    }

    @Override
    public SyncRequest getOnlineSortSyncRequest() {
        return new PositionsSyncRequest(sortedLists);
    }

    @Override
    protected List<Position> performLocalSort() {

        //create a comparator to sort the positions by
        final Comparator comparator = goalSortType == ComparatorUtils.SortType.DATE ?
                new PositionDateComparator() : new PositionAlphabeticalComparator();

        //create a position predicate to include matching positions
        final PositionPredicate predicate = new PositionPredicate(goalSortFilter, true);

        //now return a list sorted using the comparator, by only including the matching positions
        //from the results list
        return SortedLists.sort(results, comparator, predicate);
    }

    @Override
    protected String getCacheId() {
        // A constant key for this list; changing it separates the list from anything stored under
        // the old key.
        return "sorted_positions";
    }
}
