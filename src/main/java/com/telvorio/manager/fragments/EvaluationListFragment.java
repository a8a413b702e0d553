/*
 * Shows one page of evaluations in a list view backed by a filterable adapter; the creation
 * argument decides whether the page holds the completed or the to-do list. onCreateView inflates
 * and binds the layout, then calls refreshAll(true) to restore the scroll offset that
 * onDestroyView saved. onResume and matching sync completions call refreshAll(false) to keep the
 * current offset. Each refresh rebuilds the adapter from the graph's sorted lists, reapplies the
 * stored filter text, and adds or removes a load-more footer depending on whether more objects
 * exist online. Tapping the footer queues a sync request, and tapping a row navigates to that
 * evaluation.
 */
package com.telvorio.manager.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.evaluator.sorted.SortMode;
import com.telvorio.manager.R;
import com.telvorio.manager.model.CompleteSortedEvaluations;
import com.telvorio.manager.model.IncompleteSortedEvaluations;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.model.SortedPositions;
import com.telvorio.manager.services.requests.BaseSyncRequest;
import com.telvorio.manager.services.requests.CompleteEvaluationsSyncRequest;
import com.telvorio.manager.services.requests.IncompleteEvaluationsSyncRequest;
import com.telvorio.manager.utils.LocalUtils;
import com.telvorio.manager.views.EvaluationListAdapter;
import com.telvorio.manager.views.ViewUtils;

import java.util.List;

public class EvaluationListFragment extends SyncFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "EvaluationListFragment";
    /**
     * Bundle key read back by isCompleted and refreshAll; true selects the completed list and
     * false the incomplete one.
     */
    public static final String ARG_SHOW_COMPLETED = "completed";

    @Bind(R.id.listView)
    ListView listView;

    View root;

    EvaluationListAdapter adapter;

    View loadMoreView;

    /**
     * Both stay -1 until onDestroyView first stores a position, and refreshAll skips scrolling
     * while the position is -1.
     */
    int saveListViewPosition = -1;
    int saveListTop = -1;

    /**
     * Last query passed to filter(); kept so that each rebuilt adapter gets the same filter
     * reapplied.
     */
    private String filter;

    /**
     * Passed to getSortMode on the next refreshAll and reset to false there, so only the first
     * refresh after an attach or a resume passes true.
     */
    private boolean isRefreshDesired = true;

    /**
     * Stores the tab flag in the arguments, where isCompleted and refreshAll read it back through
     * getArguments().
     */
    public static EvaluationListFragment getInstance(boolean showCompleted) {
        EvaluationListFragment fragment = new EvaluationListFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_COMPLETED, showCompleted);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // First time we attach, refresh desired.  When we resume, refresh desired likewise.
        isRefreshDesired = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Always refresh when we are coming back.
        isRefreshDesired = true;
        refreshAll(false);
    }

    public boolean isCompleted() {
        return getArguments().getBoolean(ARG_SHOW_COMPLETED);
    }

    /**
     * True when the last sorted list for this tab has at least one entry; with no activity
     * attached it returns true without touching the graph. The result feeds the empty-view setup.
     */
    public boolean hasDataForEmptyView() {
        if (getActivity() == null) {
            return true;
        }
        JsonGraph graph = getState().getGraph();
        List<Evaluation> list;


        if (isCompleted()) {
            list = graph.getSortedLists().getCompleteSortedEvaluations().getLastSortedList();
        }
        else {
            list = graph.getSortedLists().getIncompleteSortedEvaluations().getLastSortedList();
        }

        return list != null && list.size() > 0;
    }

    private boolean isAddButtonEnabled() {
        return getGraph().isGenericAddEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater li, final ViewGroup parent, Bundle saved) {
        if (Log.isD) {
            Log.d(TAG, "onCreateView");
        }
        root = li.inflate(R.layout.fragment_evaluation_list_inner, parent, false);
        // Runs before bind while listView is still null, so the footer is inflated without a
        // parent; refreshAll attaches it later.
        loadMoreView = li.inflate(R.layout.view_load_more, listView, false);

        ButterKnife.bind(this, root);

        // The empty view is configured from whether cached data exists and whether adding is
        // enabled.
        listView.setEmptyView(ViewUtils.initEmptyViewNoCandidate(getActivity(), root, hasDataForEmptyView(), isAddButtonEnabled()));
        listView.setOnScrollListener(LocalUtils.PAUSE_ON_FLING);

        // Passing true restores the offset saved in onDestroyView; on first creation both saved
        // values are -1, so no scroll is applied.
        refreshAll(true);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saved here because listView is cleared just below; the next onCreateView restores it
        // through refreshAll(true). top is the pixel offset of the first child, or 0 when there
        // are no rows.
        saveListViewPosition = listView.getFirstVisiblePosition();
        saveListTop = listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0;
        listView = null;
        adapter = null;
    }

    /**
     * Reloads the list and sets it, and scrolls to the stored or given position
     *
     * @param savedPosition If true, use previously saved list view position.  If false, use current list view position.
     */
    public void refreshAll(boolean savedPosition) {
        // These guards make the method a no-op before the view exists and after onDestroyView, so
        // sync callbacks that arrive then are dropped.
        if (getActivity() == null) {
            return;
        }
        if (listView == null) {
            return;
        }

        if (Log.isV) {
            Log.v(TAG, "refreshAll: " + savedPosition);
        }

        // For example, with savedPosition false, first visible row 12 and a top of -30 px, the new
        // adapter is scrolled back to row 12 at -30 px.
        int pos = savedPosition ? saveListViewPosition : listView.getFirstVisiblePosition();
        int top = savedPosition ? saveListTop : (listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0);

        boolean isCompleted = getArguments().getBoolean(ARG_SHOW_COMPLETED);
        // Consuming the flag here means later refreshes pass false until onAttach or onResume sets
        // it again.
        SortMode mode = getState().getSortMode(isRefreshDesired);
        isRefreshDesired = false;
        List<Evaluation> evaluations = isCompleted
                                           ? getGraph().getSortedLists().getCompletedEvaluations(getUiState().getEvaluationsSorting(), mode)
                                           : getGraph().getSortedLists().getIncompleteEvaluations(getUiState().getEvaluationsSorting(), mode);

        boolean hasMore = (isCompleted ? getGraph().getSortedLists().getCompleteSortedEvaluations()
                                       : getGraph().getSortedLists().getIncompleteSortedEvaluations()).hasMoreObjectsOnline();

        adapter = new EvaluationListAdapter(getActivity(), evaluations, getState().getBitmapLoader(), isCompleted);

        // Applied before setAdapter so the new adapter starts out with the previous query.
        filter(filter);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Keeps at most one footer: it is added only when more data exists online and none is
        // present, and removed when no more data exists.
        int count = listView.getFooterViewsCount();
        if (hasMore && count == 0) {
            listView.addFooterView(loadMoreView);
        }
        else if (!hasMore && count > 0) {
            listView.removeFooterView(loadMoreView);
        }

        if (pos != -1) {
            listView.setSelectionFromTop(pos, top);
        }
    }

    @Override
    public void onSyncComplete(SyncComplete completion) {
        if (getActivity() == null) {
            return;
        }
        boolean isCompleted = getArguments().getBoolean(ARG_SHOW_COMPLETED);

        Object model = completion.getModifiedObject();

        // Dispatches on what the sync changed. Positions reload the whole list, an interview
        // updates one row, and a sorted list reloads only if it matches this tab. In that last
        // case the empty view is refreshed too, because data presence may have changed.
        if (model instanceof SortedPositions) {
            refreshAll(false);
        }
        else if (model instanceof Interview) {
            refreshSingle((Interview) model);
        }
        else if (model instanceof IncompleteSortedEvaluations && !isCompleted || model instanceof CompleteSortedEvaluations && isCompleted) {
            refreshAll(false);

            if (listView != null) {
                ViewUtils.initEmptyViewNoCandidate(getActivity(), listView.getEmptyView(), hasDataForEmptyView(), isAddButtonEnabled());
            }
        }
    }

    public void filter(String query) {
        filter = query;
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
    }

    /**
     * If ViewUtils.refreshSingle reports false, the thumbnail is requested through the bitmap
     * loader instead.
     */
    private void refreshSingle(Interview interview) {
        boolean refreshed = ViewUtils.refreshSingle(listView, interview.id);

        if (!refreshed) {
            getState().getBitmapLoader().loadThumbnail(interview);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the adapter count can only be the load-more footer; tapping it
        // queues a sync for this tab's list at UI-waiting priority instead of opening an item.
        if (position >= adapter.getCount()) {
            getSyncService().addSyncRequest(isCompleted() ? new CompleteEvaluationsSyncRequest(getState().getGraph().getSortedLists(), BaseSyncRequest.PRIORITY_UI_WAITING)
                                                : new IncompleteEvaluationsSyncRequest(getState().getGraph().getSortedLists(), BaseSyncRequest.PRIORITY_UI_WAITING));
            return;
        }

        Evaluation evaluation = adapter.getItem(position);

        // Uses the parent fragment's manager when this page is nested, otherwise its own manager.
        FragmentManager fm = getParentFragment() == null ? getFragmentManager() : getParentFragment().getFragmentManager();
        getState().getUiState().goToPosition((Activity) view.getContext(), fm, getGraph(), evaluation, true);
    }
}
