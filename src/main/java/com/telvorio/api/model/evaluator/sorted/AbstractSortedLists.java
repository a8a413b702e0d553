package com.telvorio.api.model.evaluator.sorted;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.predicates.Predicate;
import com.telvorio.api.persist.NetworkCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lists behind the list screens. Each list holds the items fetched page by page from the
 * server (in the server's order for the sort type they were asked in), keeps a local sort of them
 * for the screen and saves both to the cache.
 */
public abstract class AbstractSortedLists {

    private static final String TAG = "AbstractSortedLists";

    public abstract void load(NetworkCache networkCache, JsonGraphBase jsonGraph, JSONifiable.OnLinkLoaded onLinkLoaded);

    public abstract void save(NetworkCache networkCache);

    /**
     * A new list of the items that predicate keeps (all when it is null), ordered by comparator;
     * equal items keep their order. Null items are left out.
     */
    public static <T> List<T> sort(List<T> items, Comparator<? super T> comparator, Predicate<? super T> predicate) {
        List<T> sorted = new ArrayList<T>();
        if (items != null) {
            for (T item : items) {
                if (item != null && (predicate == null || predicate.apply(item))) {
                    sorted.add(item);
                }
            }
        }
        if (comparator != null) {
            Collections.sort(sorted, comparator);
        }
        return sorted;
    }

    public interface SortedList<T> {
        void localSort();

        List<T> getLastSortedList();
    }

    public static abstract class AbstractSortedList<T extends JSONifiable> implements SortedList<T> {

        private static final String KEY_SORT_TYPE = "sortType", KEY_HAS_MORE = "hasMore", KEY_ITEMS = "items";

        /** The items fetched so far, in the order fetched; getEndIndex() is its size. */
        protected List<T> results = new ArrayList<T>();
        protected ComparatorUtils.SortType goalSortType;
        protected String goalSortFilter;

        /** The sort type the held items were fetched in. */
        private ComparatorUtils.SortType dataSortType;
        /** Items were fetched or restored (possibly none). */
        private boolean hasData = false;
        private List<T> lastSortedList = new ArrayList<T>();
        /** The goal changed since the last local sort. */
        private boolean sortNeeded = false;
        private boolean loadingForFirstTime = true;
        private boolean hasMoreObjectsOnline = false;
        /** An online sort request is queued and has not answered yet. */
        private boolean onlineRequestPending = false;

        /**
         * A request that sorts the held items locally. It queues itself on syncRequester.
         */
        public abstract SyncRequest getOfflineSortSyncRequest(SyncRequester syncRequester);

        /**
         * A request that fetches again the pages held now, not queued yet.
         */
        protected abstract SyncRequest getOnlineRefreshSyncRequest(SyncRequester syncRequester);

        /**
         * A request that fetches the next page in the goal sort type (the first page when the
         * sort type changed), not queued yet.
         */
        protected abstract SyncRequest getOnlineSortSyncRequest();

        /**
         * The held items as the screen shows them, filtered and ordered by the goal values.
         */
        protected abstract List<T> performLocalSort();

        /**
         * The cache key of this list.
         */
        protected abstract String getCacheId();

        /**
         * Returns the list as last sorted at once, and schedules what it lacks: OFFLINE sorts the
         * held items again if the goal changed; ONLINE also fetches the first page when nothing
         * is held or the goal sort type differs from the held items' one; ONLINE_WITH_REFRESH
         * otherwise fetches again the pages held.
         */
        public List<T> getSortedList(SyncRequester syncRequester, SortMode sortMode) {
            boolean fetch = false, refresh = false, sort;
            synchronized (this) {
                if (sortMode == SortMode.OFFLINE) {
                    // nothing will be fetched
                    loadingForFirstTime = false;
                } else if (!hasData || isSortTypeModified()) {
                    fetch = !onlineRequestPending;
                    onlineRequestPending = true;
                } else {
                    refresh = sortMode == SortMode.ONLINE_WITH_REFRESH;
                }
                sort = sortNeeded;
            }
            if (fetch) {
                syncRequester.addSyncRequest(getOnlineSortSyncRequest());
            } else if (refresh) {
                syncRequester.addSyncRequest(getOnlineRefreshSyncRequest(syncRequester));
            }
            if (sort) {
                getOfflineSortSyncRequest(syncRequester);
            }
            return getLastSortedList();
        }

        @Override
        public synchronized void localSort() {
            sortNeeded = false;
            lastSortedList = performLocalSort();
        }

        /**
         * A copy of the last local sort, which the caller may change.
         */
        @Override
        public synchronized List<T> getLastSortedList() {
            return new ArrayList<T>(lastSortedList);
        }

        public synchronized void setSortType(ComparatorUtils.SortType sortType) {
            if (sortType != goalSortType) {
                goalSortType = sortType;
                sortNeeded = true;
            }
        }

        public synchronized void setSortFilter(String filter) {
            if (filter == null ? goalSortFilter != null : !filter.equals(goalSortFilter)) {
                goalSortFilter = filter;
                sortNeeded = true;
            }
        }

        public synchronized ComparatorUtils.SortType getGoalSortType() {
            return goalSortType;
        }

        /**
         * Whether the held items were fetched in another sort type than the goal one, so the next
         * page must start again from the first.
         */
        public synchronized boolean isSortTypeModified() {
            return goalSortType != dataSortType;
        }

        /**
         * The number of items fetched, which is the offset of the next page.
         */
        public synchronized int getEndIndex() {
            return results.size();
        }

        public synchronized void resetData() {
            results.clear();
            sortNeeded = true;
        }

        /**
         * Appends a page fetched in sortType.
         */
        public synchronized void addData(List<T> data, ComparatorUtils.SortType sortType) {
            results.addAll(data);
            onDataArrived(sortType);
        }

        /**
         * Replaces the held items with data fetched again in sortType; false when nothing
         * changed.
         */
        public synchronized boolean refreshDataIfDifferent(List<T> data, ComparatorUtils.SortType sortType) {
            boolean changed = sortType != dataSortType || !data.equals(results);
            if (changed) {
                results.clear();
                results.addAll(data);
            }
            onDataArrived(sortType);
            return changed;
        }

        private void onDataArrived(ComparatorUtils.SortType sortType) {
            dataSortType = sortType;
            hasData = true;
            loadingForFirstTime = false;
            onlineRequestPending = false;
            localSort();
        }

        public synchronized void onNetworkRefreshFailed() {
            loadingForFirstTime = false;
            onlineRequestPending = false;
        }

        public synchronized void setHasMoreObjectsOnline(boolean hasMoreObjectsOnline) {
            this.hasMoreObjectsOnline = hasMoreObjectsOnline;
        }

        public synchronized boolean hasMoreObjectsOnline() {
            return hasMoreObjectsOnline;
        }

        /**
         * True until the first fetch ends (even an empty or failed one) or a list is restored from
         * the cache; in OFFLINE mode nothing is awaited.
         */
        public synchronized boolean isLoadingForFirstTime() {
            return loadingForFirstTime;
        }

        /**
         * Saves the held items (their JSON), their sort type and whether more exist online.
         */
        public void save(NetworkCache networkCache) {
            JSONObject saved = new JSONObject();
            try {
                JSONArray items = new JSONArray();
                synchronized (this) {
                    for (T item : results) {
                        if (item != null) {
                            items.put(item.toJson());
                        }
                    }
                    saved.put(KEY_SORT_TYPE, dataSortType != null ? dataSortType.name() : JSONObject.NULL);
                    saved.put(KEY_HAS_MORE, hasMoreObjectsOnline);
                }
                saved.put(KEY_ITEMS, items);
            } catch (JSONException e) {
                if (Log.isE) Log.e(TAG, "Can't save " + getCacheId(), e);
                return;
            }
            networkCache.putString(getCacheId(), saved.toString());
        }

        /**
         * Restores the list saved by save(), unless items were fetched already. An item the
         * graph holds already is used as it is; any other is built by instanceHelper and added to
         * the graph. The restored list is sorted at once; what to fetch is left to
         * getSortedList.
         */
        public void load(SyncRequester syncRequester, SortMode sortMode, NetworkCache networkCache, JsonGraphBase jsonGraph,
                JSONifiableMap.InstanceHelper<T> instanceHelper) {
            String text = networkCache.getString(getCacheId());
            if (text == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            JSONifiableMap<T> map = (JSONifiableMap<T>) jsonGraph.getMapForClass(instanceHelper.getInstanceType());
            List<T> restored = new ArrayList<T>();
            ComparatorUtils.SortType sortType;
            boolean hasMore;
            try {
                JSONObject saved = new JSONObject(text);
                JSONArray items = saved.getJSONArray(KEY_ITEMS);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject obj = items.getJSONObject(i);
                    T item;
                    synchronized (map.getLock()) {
                        item = map.get(obj.optString("id", null));
                        if (item == null) {
                            item = map.parseIntoMap(obj, instanceHelper);
                        }
                    }
                    if (item != null) {
                        restored.add(item);
                    }
                }
                sortType = saved.isNull(KEY_SORT_TYPE) ? null : ComparatorUtils.SortType.valueOf(saved.getString(KEY_SORT_TYPE));
                hasMore = saved.optBoolean(KEY_HAS_MORE);
            } catch (JSONException | IllegalArgumentException e) {
                if (Log.isE) Log.e(TAG, "Bad cached list " + getCacheId(), e);
                return;
            }
            synchronized (this) {
                if (hasData) {
                    return;
                }
                results.clear();
                results.addAll(restored);
                hasMoreObjectsOnline = hasMore;
                onDataArrived(sortType);
            }
            if (Log.isD) Log.d(TAG, "Restored " + getCacheId() + ": " + restored.size());
        }
    }
}
