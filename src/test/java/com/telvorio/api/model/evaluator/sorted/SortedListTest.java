/*
 * Tests a sorted list base through PositionList, which sorts positions by date or title and
 * filters them by title. A Requester stub stands in for the sync queue and records every request a
 * list makes. Its run() method performs queued local sorts at once and hands back the page
 * fetches, so each test can see what a getSortedList call asked for. The three tests cover online
 * paging and re-sorting, offline re-sorting, and saving to a NetworkCache and restoring into a
 * JsonGraphBase.
 */
package com.telvorio.api.model.evaluator.sorted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.ScheduledInterview;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils.SortType;
import com.telvorio.api.model.evaluator.comparators.PositionAlphabeticalComparator;
import com.telvorio.api.model.evaluator.comparators.PositionDateComparator;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.evaluator.predicates.PositionPredicate;
import com.telvorio.api.model.instancer.PositionInstanceHelper;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.persist.NetworkCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Paging, sort order and cache restore of a sorted list. The app's Sorted* lists sit on AppState,
 * which does not build yet, so PositionList below is SortedPositions' own rule (date or title
 * order, title search) on the library base.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SortedListTest {

    /** Records what is queued. */
    static class Requester implements SyncRequester {
        /**
         * Every overload appends to queued in call order. The sorts counter is never reset by
         * run(), so a test clears it by hand before counting.
         */
        final List<SyncRequest> queued = new ArrayList<SyncRequest>();
        int sorts;

        public void addSyncRequest(SyncRequest r) {
            queued.add(r);
        }

        /**
         * The recursive flag and the callback are dropped, because the tests only check which
         * requests were made.
         */
        public void addSyncRequest(SyncRequest r, boolean recursive) {
            queued.add(r);
        }

        public void addSyncRequest(SyncRequest r, boolean recursive, SyncResponse callback) {
            queued.add(r);
        }

        /** Runs the queued local sorts (counted in sorts) and returns the queued fetches. */
        List<Fetch> run() {
            // Any request that is not a LocalSort is cast to Fetch, so a queued request of another
            // type would throw ClassCastException here.
            List<Fetch> fetches = new ArrayList<Fetch>();
            for (SyncRequest r : queued) {
                if (r instanceof LocalSort) {
                    ((LocalSort) r).list.localSort();
                    sorts++;
                } else {
                    fetches.add((Fetch) r);
                }
            }
            // Clearing the queue makes each run report only the requests made since the last run,
            // so an empty result means the list asked for nothing.
            queued.clear();
            return fetches;
        }
    }

    /**
     * Provides no-op SyncRequest members, so Fetch and LocalSort carry only the state the tests
     * inspect. parseResponse and getRequest return null.
     */
    abstract static class Req implements SyncRequest {
        public SyncComplete parseResponse(SyncRequester r, Object s, TelvoRioApi.Response p) { return null; }
        public int getPriority(Object state) { return 0; }
        public boolean isCancelable() { return false; }
        public boolean isPruneable() { return false; }
        public void cancel() { }
        public void onError(int status, String message, String cause) { }
        public void setRecursive(boolean recursive) { }
        public Request getRequest(String baseUrl) { return null; }
    }

    /** What a page request asks for, as NetworkSortSyncRequest computes it. */
    static class Fetch extends Req {
        final int start;
        final SortType sortType;
        final boolean refresh;

        Fetch(PositionList list, boolean refresh) {
            // The start index is taken when the list builds the request. It is 0 for a refresh or
            // a changed sort type, and otherwise the held end index. For example, with two
            // positions held it is 2.
            this.start = refresh || list.isSortTypeModified() ? 0 : list.getEndIndex();
            this.sortType = list.getGoalSortType();
            this.refresh = refresh;
        }
    }

    /** Queues itself when made, as the app's SortSyncRequest does. */
    static class LocalSort extends Req {
        final AbstractSortedLists.SortedList<?> list;

        /**
         * The request registers itself with the requester, so the list's caller has nothing to
         * queue. The offline test expects exactly one sort per change.
         */
        LocalSort(SyncRequester requester, PositionList list) {
            this.list = list;
            requester.addSyncRequest(this);
        }
    }

    static class PositionList extends AbstractSortedLists.AbstractSortedList<Position> {
        @Override
        public SyncRequest getOfflineSortSyncRequest(SyncRequester requester) {
            return new LocalSort(requester, this);
        }

        @Override
        protected SyncRequest getOnlineRefreshSyncRequest(SyncRequester requester) {
            return new Fetch(this, true);
        }

        @Override
        protected SyncRequest getOnlineSortSyncRequest() {
            return new Fetch(this, false);
        }

        @Override
        protected List<Position> performLocalSort() {
            // DATE picks the date comparator and any other type picks the alphabetical one. The
            // predicate filters on goalSortFilter, and the offline test shows "ENG" matching
            // "Sales engineer".
            return AbstractSortedLists.sort(results, goalSortType == SortType.DATE ? new PositionDateComparator()
                    : new PositionAlphabeticalComparator(), new PositionPredicate(goalSortFilter, true));
        }

        @Override
        protected String getCacheId() {
            // The restore test writes a broken entry straight under this key.
            return "sorted_positions";
        }
    }

    /**
     * Only Position has a map. getMapForClass throws for any other class, so a restore that
     * touches another type fails the test.
     */
    static class Graph extends JsonGraphBase {
        final JSONifiableMap<Position> positions = new JSONifiableMap<Position>(null, Position.class);

        public JSONifiableMap getMapForClass(Class clazz) {
            if (clazz == Position.class) return positions;
            throw new RuntimeException("no map for " + clazz);
        }
        public List<Interview> getInterviews(Position position) { return null; }
        public Interview getInterview(String id) { return null; }
        public JSONifiableMap<ScheduledInterview> getSchedule() { return null; }
        public JSONifiableMap<Position> getPositions() { return positions; }
        public JSONifiableMap<Evaluation> getEvaluations() { return null; }
    }

    /**
     * The date may be null, as the held position in the restore test is.
     */
    static Position position(String id, String title, String date) throws Exception {
        return new Position(new JSONObject().put("id", id).put("title", title).put("createDate", date));
    }

    static List<String> titles(List<Position> positions) {
        List<String> titles = new ArrayList<String>();
        for (Position p : positions) titles.add(p.title);
        return titles;
    }

    /**
     * Titles sort as Developer, Ops, Sales engineer. By creation date dev is January, sales
     * February and ops March.
     */
    final Position ops = position("1", "Ops", "2026-03-01T00:00:00Z");
    final Position dev = position("2", "Developer", "2026-01-01T00:00:00Z");
    final Position sales = position("3", "Sales engineer", "2026-02-01T00:00:00Z");

    /**
     * Field initializers call position(), which throws a checked Exception, so Java requires every
     * constructor to declare it.
     */
    public SortedListTest() throws Exception {
    }

    @Test
    public void onlinePagesAppendInTheGoalOrderAndAChangedSortTypeStartsAgain() {
        Requester requester = new Requester();
        PositionList list = new PositionList();
        list.setSortType(SortType.TITLE);

        // An empty list asks for exactly one first page from index 0 in TITLE order, and it counts
        // as loading for the first time.
        assertTrue(list.getSortedList(requester, SortMode.ONLINE).isEmpty());
        List<Fetch> fetches = requester.run();
        assertEquals(1, fetches.size());
        assertEquals(0, fetches.get(0).start);
        assertEquals(SortType.TITLE, fetches.get(0).sortType);
        assertTrue(list.isLoadingForFirstTime());
        // the page is still on its way: no second request
        list.getSortedList(requester, SortMode.ONLINE);
        assertTrue(requester.run().isEmpty());

        // addData delivers the page. setHasMoreObjectsOnline(true) records that more pages exist
        // online.
        list.addData(Arrays.asList(ops, dev), SortType.TITLE);
        list.setHasMoreObjectsOnline(true);
        assertFalse(list.isLoadingForFirstTime());
        assertEquals(Arrays.asList("Developer", "Ops"), titles(list.getSortedList(requester, SortMode.ONLINE)));
        // the next page goes on after the two held
        assertEquals(2, new Fetch(list, false).start);
        list.addData(Arrays.asList(sales), SortType.TITLE);
        list.setHasMoreObjectsOnline(false);
        assertEquals(Arrays.asList("Developer", "Ops", "Sales engineer"), titles(list.getLastSortedList()));
        // The end index now counts all three positions delivered.
        assertEquals(3, list.getEndIndex());
        assertFalse(list.hasMoreObjectsOnline());
        // loaded and in the goal type: nothing is fetched or sorted again
        list.getSortedList(requester, SortMode.ONLINE);
        assertTrue(requester.run().isEmpty());

        // a refresh fetches the held pages again; the same data changes nothing
        list.getSortedList(requester, SortMode.ONLINE_WITH_REFRESH);
        // ONLINE_WITH_REFRESH queues a Fetch with refresh set, which therefore starts at 0.
        assertTrue(requester.run().get(0).refresh);
        // The same three positions in the same type report no change.
        assertFalse(list.refreshDataIfDifferent(Arrays.asList(ops, dev, sales), SortType.TITLE));

        // another sort type: sorted here at once, and fetched again from the first page
        list.setSortType(SortType.DATE);
        assertTrue(list.isSortTypeModified());
        list.getSortedList(requester, SortMode.ONLINE);
        fetches = requester.run();
        assertEquals(0, fetches.get(0).start);
        assertEquals(SortType.DATE, fetches.get(0).sortType);
        // The list is re-sorted at once, newest first: Ops in March, Sales engineer in February,
        // Developer in January. start is 0 because the sort type is marked modified.
        assertEquals(Arrays.asList("Ops", "Sales engineer", "Developer"), titles(list.getLastSortedList()));
        // After a reset, a page in the goal type clears the modified flag. The end index counts
        // only the new two.
        list.resetData();
        list.addData(Arrays.asList(ops, sales), SortType.DATE);
        assertFalse(list.isSortTypeModified());
        assertEquals(2, list.getEndIndex());

        // a failed fetch ends the wait, so the next call asks again
        list.setSortType(SortType.TITLE);
        list.getSortedList(requester, SortMode.ONLINE);
        // The change back to TITLE queues one fetch. Without the failure call, the next call would
        // be treated as still waiting.
        assertEquals(1, requester.run().size());
        list.onNetworkRefreshFailed();
        list.getSortedList(requester, SortMode.ONLINE);
        assertEquals(1, requester.run().size());
    }

    @Test
    public void offlineOnlySortsAgainWhenTheGoalChanged() {
        Requester requester = new Requester();
        PositionList list = new PositionList();
        list.setSortType(SortType.DATE);
        // nothing held and nothing will come: not loading
        list.getSortedList(requester, SortMode.OFFLINE);
        assertFalse(list.isLoadingForFirstTime());
        // This load and drain are not counted. sorts is zeroed so only sorts after the goal change
        // count.
        list.addData(Arrays.asList(ops, dev, sales), SortType.DATE);
        requester.run();
        requester.sorts = 0;

        // The filter and the type change together here, and one local sort covers both.
        list.setSortFilter("ENG");
        list.setSortType(SortType.TITLE);
        // shown as it was until the sort ran; the sort request queued itself once, nothing is
        // fetched offline
        assertEquals(3, list.getSortedList(requester, SortMode.OFFLINE).size());
        assertTrue(requester.run().isEmpty());
        assertEquals(1, requester.sorts);
        // After the sort, only the title containing "eng" is left. The case of the filter and of
        // the title differ, and it still matches.
        assertEquals(Arrays.asList("Sales engineer"), titles(list.getSortedList(requester, SortMode.OFFLINE)));
        // nothing changed since: no further sort (a screen that refreshes on each sort would loop)
        list.setSortType(SortType.TITLE);
        list.getSortedList(requester, SortMode.OFFLINE);
        requester.run();
        assertEquals(1, requester.sorts);

        // callers may change what they are given
        list.getLastSortedList().clear();
        // The held list still has its single match after the caller cleared the copy it was given.
        assertEquals(1, list.getLastSortedList().size());
    }

    @Test
    public void aSavedListIsRestoredIntoTheGraph() throws Exception {
        // Robolectric's application provides the SharedPreferences that back the NetworkCache.
        Application app = RuntimeEnvironment.getApplication();
        NetworkCache cache = new NetworkCache(app, app.getSharedPreferences("sorted", Context.MODE_PRIVATE));
        PositionList saved = new PositionList();
        saved.addData(Arrays.asList(dev, ops), SortType.DATE);
        saved.setHasMoreObjectsOnline(true);
        // The saved entry holds Developer and Ops with more available online.
        saved.save(cache);

        Graph graph = new Graph();
        // The graph already holds id "2" under a different title and with no date. The restore
        // should reuse this object rather than the cached one.
        Position held = position("2", "Developer (held)", null);
        graph.positions.get().put("2", held);
        Requester requester = new Requester();
        PositionList restored = new PositionList();
        restored.setSortType(SortType.DATE);
        restored.load(requester, SortMode.ONLINE, cache, graph, new PositionInstanceHelper(graph));

        // A restore counts as loaded. It keeps the more-online flag and the end index, and takes
        // DATE without marking the type modified.
        assertFalse(restored.isLoadingForFirstTime());
        assertTrue(restored.hasMoreObjectsOnline());
        assertFalse(restored.isSortTypeModified());
        assertEquals(2, restored.getEndIndex());
        // sorted by date at once; the graph's own object is kept, the other one is added to it
        List<Position> list = restored.getLastSortedList();
        // Ops comes first and the held Developer, which has no date, comes last.
        assertEquals(Arrays.asList("Ops", "Developer (held)"), titles(list));
        assertSame(held, list.get(1));
        // Ops was not in the graph before the load. The restore added it, and the list holds that
        // same graph object.
        assertSame(graph.positions.get("1"), list.get(0));
        // a restored list is not fetched again unless a refresh is asked for
        restored.getSortedList(requester, SortMode.ONLINE);
        assertTrue(requester.run().isEmpty());

        // a list that fetched already keeps its data; a bad cache entry restores nothing
        PositionList fetched = new PositionList();
        fetched.addData(Arrays.asList(sales), SortType.DATE);
        // The fetched list's own page wins over the cached entry.
        fetched.load(requester, SortMode.ONLINE, cache, graph, new PositionInstanceHelper(graph));
        assertEquals(Arrays.asList("Sales engineer"), titles(fetched.getLastSortedList()));
        // This overwrites the saved entry with truncated JSON.
        cache.putString("sorted_positions", "{\"items\":");
        PositionList broken = new PositionList();
        broken.load(requester, SortMode.ONLINE, cache, graph, new PositionInstanceHelper(graph));
        // Nothing is restored, so the list still counts as loading for the first time and its end
        // index stays 0.
        assertTrue(broken.isLoadingForFirstTime());
        assertEquals(0, broken.getEndIndex());
    }
}
