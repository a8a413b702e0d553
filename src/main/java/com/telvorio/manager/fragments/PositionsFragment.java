/*
 * Shows the positions held in the shared graph's sorted list, with search filtering, a sort choice
 * and a load-more footer. refreshAll is the central path: it creates or refreshes the adapter,
 * reapplies the stored filter, adds or removes the footer based on whether more positions exist
 * online, and restores the scroll position. onDestroyView saves the first visible row and its
 * offset, and the next first load restores them. Sync results trigger a full or single-row
 * refresh, and onResume refreshes when the saved-only setting changed while the screen was away.
 */
package com.telvorio.manager.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Features;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.manager.DownloadManagerActivity;
import com.telvorio.manager.R;
import com.telvorio.manager.SyncActivity;
import com.telvorio.manager.model.SortedPositions;
import com.telvorio.manager.services.requests.PositionsSyncRequest;
import com.telvorio.manager.utils.LocalUtils;
import com.telvorio.manager.views.PositionsAdapter;
import com.telvorio.manager.views.ViewUtils;

import java.util.List;

public class PositionsFragment extends SyncFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SortFragment.OnSortTypeChosen {
    public static String TAG = "PositionsFragment";

    @Bind(R.id.listView) ListView listView;

    /**
     * The last query text. It stays null until the first query and is reapplied on every refresh,
     * including after the view is recreated.
     */
    String filter = null;
    /**
     * A value of -1 means no row has been saved, and refreshAll then skips scroll restoration.
     */
    int saveListViewPosition = -1;
    int saveListTop = -1;
    /**
     * Tracks whether loadMoreView is attached so it is never added twice. onDestroyView resets it
     * because a new ListView starts without a footer.
     */
    boolean hasFooter = false;
    /**
     * A snapshot of the UI-state setting, compared in onResume to detect a change.
     */
    boolean showOnlySavedInterviews = false;

    View loadMoreView;
    PositionsAdapter positionsAdapter;

    public PositionsFragment() {
    }

    public boolean hasDataForEmptyView() {
        // When detached, reports that data exists.
        if (getActivity() == null) return true;

        return getState().getGraph().getPositions().size() > 0;
    }

    @Override
    protected boolean isDataAvailable() {
        return !getGraph().getSortedLists().getSortedPositions().isLoadingForFirstTime();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public boolean isAddButtonEnabled() {
        return getGraph().isGenericAddEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_position, container, false);
        ButterKnife.bind(this, mView);

        // Inflated with listView as the parent only for layout params. It is attached later as a
        // footer by refreshAll.
        loadMoreView = inflater.inflate(R.layout.view_load_more, listView, false);

        listView.setOnItemClickListener(this);
        // The empty view comes from the new root view, since the list has no empty view yet.
        listView.setEmptyView(refreshNoDataText(mView));
        listView.setOnScrollListener(LocalUtils.PAUSE_ON_FLING);

        refreshAll(true);

        return mView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // When the ListView is about to be detached from the Fragment
        saveListViewPosition = listView.getFirstVisiblePosition();
        // The top of the first visible child, in pixels, relative to the list. For example, row 12
        // scrolled 30 px off the top gives row 12 and offset -30. An empty list stores 0.
        saveListTop = (listView.getChildCount() > 0) ? listView.getChildAt(0).getTop() : 0;

        listView = null;
        hasFooter = false;
        positionsAdapter = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_positions_menu, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem action = menu.findItem(R.id.action_search);
        SearchView searchView =
                (SearchView) action.getActionView();
        // Keeps the search field inline in landscape instead of opening a fullscreen extract
        // editor.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The add item follows the graph's generic-add flag. onSyncComplete invalidates the menu
        // on Features changes so that this is re-evaluated.
        menu.findItem(R.id.action_add).setVisible(getGraph().isGenericAddEnabled());
    }

    @Override
    public void onSortTypeChosen(ComparatorUtils.SortType type) {
        AnalyticsEvent event = new AnalyticsEvent("Sort Positions");
        event.addProperty("Sort Type", type.name());
        Analytics.getInstance().logEvent(event);
        getGraph().getSortedLists().getSortedPositions().setSortType(type);
        getGraph().getSortedLists().getSortedPositions().getSortedList(getState().getSortMode());
        // Only DATE is stored as true. Every other type is stored as false and read back as TITLE
        // when the sort dialog opens.
        getUiState().setSortPositionsByDate(type == ComparatorUtils.SortType.DATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_sort) {
            ComparatorUtils.SortType defaultSort = getUiState().getSortPositionsByDate()? ComparatorUtils.SortType.DATE : ComparatorUtils.SortType.TITLE;
            SortFragment sortFragment = SortFragment.getInstance(SortFragment.OPTIONS_POSITIONS_LIST, getTag(), defaultSort);
            sortFragment.show(getFragmentManager(), "frag_sort");
            return true;

        } else if (i == R.id.action_add) {
            InviteCandidateFragment addCandidateFragment = new InviteCandidateFragment();
            addCandidateFragment.show(getFragmentManager(), "frag_invite_candidate");
            return true;
        } else if (i == R.id.action_manage_downloads) {
    	    startActivity(new Intent(getActivity(), DownloadManagerActivity.class));
    	    return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int i, long rowId) {
        // Indices at or beyond the adapter count belong to the footer. For example, with 20 rows
        // shown, index 20 is the load-more footer.
        if (i < positionsAdapter.getCount()) {
            // Position is clicked unless it is the footer

            String id = positionsAdapter.getItem(i).id;
            getUiState().goToSinglePosition((Activity) itemView.getContext(), getFragmentManager(), getGraph(), id, true);
        } else {
            // Footer clicked: load more positions
            int incrementalSyncCount = 300;
            SyncRequest request = new PositionsSyncRequest(getState().getGraph().getSortedLists(), incrementalSyncCount);
            getSyncService().addSyncRequest(request);
        }
    }

    @Override
    protected String getDataAvailableTag() {
        return "frag_positions";
    }

    @Override
    public void onSyncComplete(SyncComplete sync) {
        // The progress bar is checked first, whatever kind of object changed.
        hideProgressBarIfDataIsReady();

        Object o = sync.getModifiedObject();
        // The menu is invalidated because the add item's visibility depends on feature flags.
        if (o instanceof SortedPositions || o instanceof Features) {
            // Anything changed regards SortedPositions or Features
            Activity parentActivity = getActivity();
            if (parentActivity != null) {
                parentActivity.invalidateOptionsMenu();
            }
            refreshAll(false);
        } else if (o instanceof SortedPositions) {
            // Anything changed regards SortedPositions
            if (Log.doUI) Log.v(TAG, "Positions sync'ed: " + getGraph().getPositions().size());
            refreshAll(false);
            refreshNoDataText(null);
        } else if (o instanceof Position) { // Single Position
            Position p = (Position)o;
            if (Log.doUI) Log.v(TAG, "Single position sync'ed: " + p);
            refreshSingle(p);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling. Filtering itself
        // happens in onQueryTextChange.
        return false;
    }

    public void onDownloadDialogClosed() {
        if (positionsAdapter != null) {
            positionsAdapter.notifyDataSetChanged();
        }
    }

    public void onOfflineModeRefreshed() {
        // The snapshot is updated before refreshing so that the next onResume comparison sees the
        // new value.
        showOnlySavedInterviews = getUiState().getShowOnlySavedInterviews();
        refreshAll(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only if the saved-only setting changed while the fragment was paused.
        if (showOnlySavedInterviews != getUiState().getShowOnlySavedInterviews()) {
            onOfflineModeRefreshed();
        }
    }

    /*
     * Callbacks for SearchView
     */
    @Override
    public boolean onQueryTextChange(String filter) {

        // Stored so refreshAll can reapply it, and also set on the sorted positions. The adapter
        // filter runs only while a list exists.
        this.filter = filter;
        if (positionsAdapter != null) {
            positionsAdapter.getFilter().filter(this.filter);
        }

        getGraph().getSortedLists().getSortedPositions().setSortFilter(filter);
        return true;
    }

    /*
     * Helper methods for PositionsFragment
     */
    private void refreshAll(boolean firstLoad) {

        FragmentActivity activity = getActivity();

        // The activity is notified even when the list view is gone.
        if (activity instanceof SyncActivity) {
            ((SyncActivity) activity).notifyOfFullRefresh();
        }

        if ( activity != null && listView != null) { //we're still attached so proceed
            refreshNoDataText(null);
            showProgressBarIfDataIsNotReady();
            // A first load uses the row and offset saved in onDestroyView, while later refreshes
            // keep the current first row and its current offset.
            int savedPosition = firstLoad? saveListViewPosition : listView.getFirstVisiblePosition();
            // On a first load with nothing saved, both values are -1 and restoration is skipped
            // below.
            int savedTop = firstLoad? saveListTop : ((listView.getChildCount() > 0) ? listView.getChildAt(0).getTop() : 0);


            SortedPositions sortedPositions = getState().getGraph().getSortedLists().getSortedPositions();

            List<Position> positions = sortedPositions.getSortedList(getState().getSortMode(firstLoad));
            boolean hasMoreObjects = sortedPositions.hasMoreObjectsOnline();

            if (Log.isV) Log.v(TAG, "PositionFragment.refreshAll: " + firstLoad + " count=" + positions.size() + " hasMore=" + hasMoreObjects);

            // One adapter exists per view. Later refreshes swap its data instead of replacing it.
            if (positionsAdapter == null) {
                positionsAdapter = new PositionsAdapter(getActivity(), this, positions, getState().getBitmapLoader());
                listView.setAdapter(positionsAdapter);
            } else {
                positionsAdapter.refreshData(positions);

            }
            positionsAdapter.getFilter().filter(filter);

            // For example, when more positions exist online and no footer is shown, the footer is
            // added. Once nothing more exists, the footer is removed.
            if (hasMoreObjects && !hasFooter) {
                listView.addFooterView(loadMoreView);
                hasFooter = true;
            } else if (!hasMoreObjects && hasFooter) {
                listView.removeFooterView(loadMoreView);
                hasFooter = false;
            }

            if (savedPosition != -1) {
                // Setting the position within the list, respecting the listItem offset
                listView.setSelectionFromTop(savedPosition, savedTop);
            }
        }
    }

    private void refreshSingle(Position position) {
        ViewUtils.refreshSingle(listView, position.id);
    }

    /**
     * Uses the given view when non-null, which happens on the call from onCreateView, and
     * otherwise the list's current empty view. Returns null when the list is gone.
     */
    private View refreshNoDataText(View view) {
        if (listView != null) {
            View currentEmpty = view != null? view : listView.getEmptyView();
            // The empty-view text depends on whether positions exist, whether adding is enabled
            // and whether only saved interviews are shown.
            return ViewUtils.initEmptyViewNoCandidateWithOffline(getActivity(), currentEmpty, hasDataForEmptyView(),
                    isAddButtonEnabled(), getUiState().getShowOnlySavedInterviews());
        }
        return null;
    }
}
