/*
 * Base for paged GET requests that fill a SortedListBase in the server's sort order. The
 * constructor fixes where the page starts from the state of the list. Subclasses parse each page
 * into a shared id map and then call parseSortedData. That method turns the page's ids into
 * objects and either appends them to the list or, in refresh-only mode, swaps them in only if they
 * differ. An error tells the list that its network refresh failed.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.manager.model.SortedListBase;
import com.telvorio.manager.persist.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkSortSyncRequest<T extends JSONifiable> extends BaseSyncRequest {
    public static String TAG = "NetworkSortSyncRequest";

    private boolean isRefreshOnly = false;
    private SortedListBase sortedList;
    protected int startPosition;
    protected final ComparatorUtils.SortType sortType;
    protected int numberPerRequest;

    public NetworkSortSyncRequest(
            SortedListBase list, int numberPerRequest, int priority) {
        super(priority);

        this.sortedList = list;
        // For example, a list whose end index is 20 and whose sort type is unchanged asks for the
        // page starting at 20; after a sort change it starts again at 0.
        this.startPosition = list.isSortTypeModified() ? 0 : list.getEndIndex();
        this.sortType = list.getGoalSortType();
        this.numberPerRequest = numberPerRequest;
    }
    
    public NetworkSortSyncRequest(
            SortedListBase list, int numberPerRequest) {

        this(list, numberPerRequest, PRIORITY_BACKGROUND);
    }

    @Override
    public void onError(int code, String message, String stackTrace) {
        super.onError(code, message, stackTrace);
        // Runs after the base error handling, so the list can clear its pending-refresh state.
        sortedList.onNetworkRefreshFailed();
    }

    public void setRefreshOnly(boolean isRefreshOnly) {
        this.isRefreshOnly = isRefreshOnly;
    }

    public void setRange(int start, int numberPerRequest) {
        this.startPosition = start;
        this.numberPerRequest = numberPerRequest;
    }

    protected boolean parseSortedData(AppState appState, JSONArray array,
        JSONifiableMap<T> allData) throws JSONException {
        List<T> data = new ArrayList<T>();

        if (!isRefreshOnly && startPosition == 0) {
            // if we are not a background refresh and we started from the
            // start of the list, reset the data
            sortedList.resetData();
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String id = getId(o);
            // Objects come from the shared map, so subclasses must parse the page into allData
            // before calling this method.
            T data_obj = allData.get(id);
            data.add(data_obj);
        }

        // false only for a refresh whose data was the same as the old data
        boolean success = true;
        if (isRefreshOnly) {
            success = sortedList.refreshDataIfDifferent(data, sortType);
        } else {
            sortedList.addData(data, sortType);
        }

        // For example, with numberPerRequest 25, a page of 25 items marks the list as having more
        // online and a page of 12 does not; an exactly full last page still reports more.
        sortedList.setHasMoreObjectsOnline(array.length() >= this.numberPerRequest);

        sortedList.save(appState.getNetworkCache());
        return success;
    }

    protected String getId(JSONObject obj) throws JSONException {
        // Subclasses can override this to key the page on a different field.
        return obj.getString("id");
    }
}
