/*
 * Hosts a two-page pager of evaluation lists, with to-do at index 0 and completed at index 1, and
 * clickable tab views that mirror the selected page. The selected tab is read from and written
 * back to the shared UI state. A search view in the options menu feeds query changes into the
 * graph's sort settings and into the filter of each live list page. Choosing a sort type updates
 * the UI state and re-sorts both lists. The progress bar stays up until neither sorted list is
 * loading for the first time, and a sync that changes positions rebuilds the options menu.
 */
package com.telvorio.manager.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.manager.R;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.model.SortedLists;
import com.telvorio.manager.model.SortedPositions;

/**
 * Shows the list of evaluations and a list of completed evaluations in
 * separate tabs.
 */
public class EvaluationListGroupFragment extends SyncFragment implements SearchView.OnQueryTextListener, ViewPager.OnPageChangeListener, SortFragment.OnSortTypeChosen {
    public static final String TAG = "EvaluationListGroupFragment";
    @Bind(R.id.todo)
    View todo;

    @Bind(R.id.completed)
    View completed;

    @Bind(R.id.evaluationPager)
    ViewPager viewPager;

    SearchView searchView;
    /**
     * Current search text; it is null until the first query change, so that first change always
     * counts as new.
     */
    String filter = null;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Without this, onCreateOptionsMenu is not called and the search, sort and add items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    protected boolean isDataAvailable() {
        // Data counts as available only once both lists have finished their first load.
        boolean completeLoading = getGraph().getSortedLists().getCompleteSortedEvaluations().isLoadingForFirstTime();
        boolean incompleteLoading = getGraph().getSortedLists().getIncompleteSortedEvaluations().isLoadingForFirstTime();

        return !completeLoading && !incompleteLoading;
    }

    @Override
    public void onSyncComplete(SyncComplete completion) {
        hideProgressBarIfDataIsReady();
        // Invalidating the menu makes it rebuild, which re-evaluates the visibility of the add
        // item.
        if (completion.getModifiedObject() instanceof SortedPositions) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.isD) {
            Log.d(TAG, "onCreateView");
        }
        View root = inflater.inflate(R.layout.fragment_evaluation_list, container, false);

        ButterKnife.bind(this, root);

        // Tab index comes from the UI state; any value other than 0 or 1 leaves neither tab
        // selected and the pager on page 0.
        int index = 0;
        switch (getState().getUiState().getSelectedEvaluationTab()) {
            case 0:
                todo.setSelected(true);
                index = 0;
                break;
            case 1:
                completed.setSelected(true);
                index = 1;
                break;
        }

        viewPager.setAdapter(new EvaluationGroupAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(index);
        // Registered after setCurrentItem, so the initial page choice does not run onPageSelected,
        // which would write the tab back and reset the search view.
        viewPager.setOnPageChangeListener(this);

        showProgressBarIfDataIsNotReady();
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_evaluations_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Configure the search info and add any event listeners...
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
        // The add item is shown only when the graph allows generic adding, matching the empty-view
        // button in the list pages.
        menu.findItem(R.id.action_add).setVisible(getGraph().isGenericAddEnabled());
    }

    @Override
    public void onSortTypeChosen(ComparatorUtils.SortType sortType) {
        AnalyticsEvent event = new AnalyticsEvent("Sort Evaluations");
        event.addProperty("Sort Type", sortType.name());
        Analytics.getInstance().logEvent(event);


        JsonGraph graph = getState().getGraph();
        SortedLists list = graph.getSortedLists();

        // Stores the chosen sort and reapplies it together with the current filter, then asks both
        // sorted lists for their sorted output again.
        getUiState().setEvaluationsSorting(sortType);
        list.setEvaluationSort(graph, sortType, filter, getState().getUsername());
        list.getCompleteSortedEvaluations().getSortedList(getState(), false);
        list.getIncompleteSortedEvaluations().getSortedList(getState(), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int input = item.getItemId();
        if (input == R.id.action_sort) {
            SortFragment.getInstance(SortFragment.OPTIONS_EVALUATION_LIST, getTag(), getUiState().getEvaluationsSorting()).show(getFragmentManager(), "frag_sort");
            return true;
        }
        else if (input == R.id.action_add) {
            new InviteCandidateFragment().show(getFragmentManager(), "frag_invite_candidate");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick({ R.id.todo, R.id.completed })
    public void onTabClicked(View tab) {
        // Any id other than completed maps to page 0; the pager's onPageSelected then updates the
        // tab highlight.
        int index = tab.getId() == R.id.completed ? 1 : 0;

        viewPager.setCurrentItem(index);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the search view's default; filtering is driven
        // by text changes instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // For example, typing "an" after "a" counts as a change and re-sorts, while receiving "an"
        // again only stores it.
        boolean hasChanged = !query.equals(filter);
        filter = query;

        if (hasChanged) {
            ComparatorUtils.SortType sortOrder = getUiState().getEvaluationsSorting();
            getState().getGraph().getSortedLists().setEvaluationSort(getGraph(), sortOrder, filter, getState().getUsername());
            EvaluationGroupAdapter adapter = (EvaluationGroupAdapter) viewPager.getAdapter();
            Fragment fragment;

            // Only pages the adapter currently holds are found; others come back null, fail the
            // instanceof test and are skipped.
            for (int i = 0; i < adapter.getCount(); ++i) {
                fragment = adapter.getFragment(i);

                if (fragment instanceof EvaluationListFragment) {
                    ((EvaluationListFragment) fragment).filter(filter);
                }
            }
        }
        return true;
    }

    @Override
    protected String getDataAvailableTag() {
        return "frag_evaluations";
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
        // Exactly one tab is highlighted for index 0 or 1.
        todo.setSelected(i == 0);
        completed.setSelected(i == 1);

        // Changing page clears and collapses the search box, so a query typed on one page does not
        // stay visible on the other.
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
        }

        getState().getUiState().setSelectedEvaluationTab(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Supplies the two list pages and records which fragments are currently instantiated by
     * position, so the group fragment can reach them for filtering.
     */
    public static class EvaluationGroupAdapter extends FragmentPagerAdapter {
        /**
         * Filled in instantiateItem and emptied in destroyItem, so it holds only the pages the
         * pager currently keeps.
         */
        SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        public EvaluationGroupAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getFragment(int index) {
            return fragments.get(index);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment that the FragmentManager already holds instead
            // of calling getItem, so recording here covers both new and restored pages.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof Fragment) {
                fragments.put(position, (Fragment) fragment);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 is the completed list; position 0, the only other one, is to-do.
            return EvaluationListFragment.getInstance(position == 1);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        @Override
        public int getCount() {
            // The count is fixed at two pages, matching the two tab views.
            return 2;
        }
    }
}
