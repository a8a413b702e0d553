/*
 * Runs an evaluator screen made of a candidate list and an interview details pane. If the inflated
 * layout contains candidate_list_fragment, the two panes sit side by side; otherwise they are two
 * pages of a ViewPager, where page 0 is the list and page 1 is a WrapperFragment holding the
 * details. onAttach computes the overlap fraction before onCreateView builds either layout and
 * records SCREEN_MODE, which getFragment and every refresh path branch on. Search text, sort
 * choices and sync results go into the shared sorted lists from getGraph(), and the child list or
 * details fragments are then refreshed. Tapping an interview either auto-logs into a live-joinable
 * one or stores it as the selection and swaps in a new details fragment.
 */
package com.telvorio.manager.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.manager.AbstractNavigationActivity;
import com.telvorio.manager.R;
import com.telvorio.manager.SyncActivity;
import com.telvorio.manager.model.SortedEvaluations;
import com.telvorio.manager.services.requests.QuestionsSyncRequest;
import com.telvorio.manager.services.requests.SectionsSyncRequest;
import com.telvorio.manager.utils.LocalUtils;
import com.telvorio.manager.views.FixedSpeedScroller;

public class EvaluatorGroupFragment extends SyncFragment
        implements
        SearchView.OnQueryTextListener,
        BaseFragment.BackStealer,
        ViewPager.OnPageChangeListener,
        SortFragment.OnSortTypeChosen {

    private static final String TAG = "EvaluatorGroupFragment";

    /**
     * UNKNOWN holds until onCreateView runs; while it holds, getFragment returns null and
     * replaceDetailsFrag does nothing.
     */
    enum DualPane {
        DUAL_PANE,
        SINGLE_PANE,
        UNKNOWN,
    }

    private DualPane SCREEN_MODE = DualPane.UNKNOWN;
    /**
     * Part of the pager width that page 1 gives up (its width is 1 - fragOverlap). The default of
     * 1 would give page 1 zero width, so onAttach must set it before onCreateView builds the
     * adapter.
     */
    float fragOverlap = 1;
    /**
     * Last search text, kept so onCreateView can reapply it to the shared sorted lists when the
     * view is recreated.
     */
    String filter = null;
    EvaluatorGroupAdapter evaluatorGroupAdapter;
    private FixedSpeedScroller scroller;

    /**
     * Nullable because the binding is optional; only single-pane code dereferences it without a
     * check.
     */
    @Nullable
    @Bind(R.id.evaluatorPager) ViewPager viewPager;

    public EvaluatorGroupFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the interview filter so the shared sorted lists are not left filtered after this
        // fragment is gone.
        getGraph().getSortedLists().setInterviewFilter("");
    }

    public boolean isDualPane() {
        return SCREEN_MODE == DualPane.DUAL_PANE;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        float offset = getResources().getDimension(R.dimen.candidate_item_height);
        // Example: an item height of 144px on a 1080px-wide display gives 0.133, so page 1 takes
        // 0.867 of the pager width.
        fragOverlap = offset / width;
    }

    @Override
    public boolean makeInitialRequests(SyncRequester requester) {
        Position position = getGraph().getPosition(getState().getUiState().getSelectedPosition());
        if(position == null) {
            return false;
        }
        SectionsSyncRequest sectionRequest = new SectionsSyncRequest(position);
        QuestionsSyncRequest questionsSyncRequest = new QuestionsSyncRequest(position);
        requester.addSyncRequest(sectionRequest);
        requester.addSyncRequest(questionsSyncRequest);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_evaluator_menu, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager)
                getActivity().getSystemService(getActivity().SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching to full-screen extract editing,
        // for example in landscape.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Position pos = getGraph().getPosition(getUiState().getSelectedPosition());
        MenuItem item = menu.findItem(R.id.action_add);
        // Hides the add item when no position is selected or when the position disables adding for
        // the current feature set.
        item.setVisible(pos != null && pos.isAddButtonEnabled(getGraph().getFeatures()));
    }

    @Override
    public void onSortTypeChosen(ComparatorUtils.SortType type) {
        // Stores the chosen type in UI state so the next SortFragment opens with it preselected,
        // then re-sorts the shared lists for the selected position; the returned list is not used
        // here.
        AnalyticsEvent event = new AnalyticsEvent("Sort Evaluations");
        event.addProperty("Sort Type", type.name());
        Analytics.getInstance().logEvent(event);
        // Save it
        getUiState().setInterviewSorting(type);
        // Sort
        Position position = getGraph().getPosition(getUiState().getSelectedPosition());
        getGraph().getSortedLists().getSortedInterviews(position, type, getState().getSortMode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.action_sort:
                SortFragment.getInstance(SortFragment.OPTIONS_EVALUATOR_LIST, getTag(), getUiState().getInterviewSorting()).show(getFragmentManager(), "frag_sort");
                return true;
            case R.id.action_add:
                InviteCandidateFragment.getInstance(getUiState().getSelectedPosition()).show(getFragmentManager(), "frag_invite_candidate");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSyncComplete(SyncComplete result) {
        Object modifiedObject = result.getModifiedObject();
        // Only results that modified SortedEvaluations cause a full refresh; all other sync
        // results are ignored.
        if(modifiedObject instanceof SortedEvaluations) {
            refreshAll();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_evaluator_group, container, false);
        ButterKnife.bind(this, rootView);
        // The mode depends only on whether the inflated layout has a candidate_list_fragment
        // container.
        SCREEN_MODE = rootView.findViewById(R.id.candidate_list_fragment) != null ? DualPane.DUAL_PANE : DualPane.SINGLE_PANE;

        // just to be safe
        ((AbstractNavigationActivity)getActivity()).onBackStackChanged();

        // hack for setting filter if it changed
        getState().getGraph().getSortedLists().setInterviewFilter(filter);

        if(SCREEN_MODE == DualPane.DUAL_PANE) {
            // Children are added only on first creation; after a restore the fragment manager
            // brings back the existing children, so adding them again would replace them.
            if(savedInstanceState == null) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.candidate_list_fragment, SinglePositionFragment.getInstance(true))
                        .replace(R.id.evaluator_details_fragment, new EvaluatorDetailsFragment())
                        .commit();
            }
        } else {
            // Installs a FixedSpeedScroller into the pager so goToPage can force its scroll
            // duration. The adapter uses the fragOverlap computed in onAttach, and the opening
            // page comes from the saved UI flag.
            scroller = new FixedSpeedScroller(viewPager.getContext(), new DecelerateInterpolator());
            scroller.addToViewPagerHack(viewPager);
            evaluatorGroupAdapter = new EvaluatorGroupAdapter(getChildFragmentManager(), fragOverlap);
            viewPager.setAdapter(evaluatorGroupAdapter);
            jumpToPage(getUiState().getShowingEvaluatorCandidate() ? 1 : 0);
            // Registered after the first jump, so that jump fires no onPageSelected or
            // onPageScrolled callback.
            viewPager.setOnPageChangeListener(this);
            SinglePositionFragment candidateListFrag = getCandidateListFrag();
            // getCandidateListFrag reads the adapter's map of instantiated fragments, which may
            // still be empty at this point, so the result can be null.
            if(candidateListFrag != null) {
                // just to get it going
                candidateListFrag.setCrossFade(getUiState().getShowingEvaluatorCandidate() ? 1f : 0f);
            }
        }

        return rootView;
    }

    /**
     * Sets the page, then hides the action bar for the details page (1) and shows it for the list
     * page (0). The action bar step is skipped when the fragment is detached.
     */
    private void jumpToPage(int item) {
        viewPager.setCurrentItem(item);
        if(getActivity()==null) {
            return;
        }
        // show or hide actionbar as necessary
        if(item==1)
             getActivity().getActionBar().hide();
        else if (item==0)
            getActivity().getActionBar().show();
    }

    /**
     * In single-pane mode the existing details fragment inside the wrapper refreshes in place. In
     * dual-pane mode the details container gets a fresh EvaluatorDetailsFragment instead.
     */
    public void refreshAll() {
        if (Log.isD) { Log.d(TAG,"refreshAll");}
        SinglePositionFragment candidateListFrag = getCandidateListFrag();
        if(candidateListFrag!=null) {
            candidateListFrag.refreshAll();
        }
        if(SCREEN_MODE == DualPane.SINGLE_PANE) {
            WrapperFragment wrapper = (WrapperFragment) getFragment(1);
            EvaluatorDetailsFragment innerFrag = wrapper != null ? wrapper.getInnerFrag() : null;
            if(innerFrag!=null) {
                innerFrag.completeRefresh();
            }
        } else if (SCREEN_MODE == DualPane.DUAL_PANE) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.evaluator_details_fragment, new EvaluatorDetailsFragment())
                    .commit();
        }
    }

    /**
     * A live-joinable interview auto-logs in only in dual-pane mode or from the list page; tapping
     * it while the details page shows does nothing. Any other interview becomes the selection, the
     * pager moves to page 1, and the details fragment is replaced only if the selection actually
     * changed.
     */
    public void onInterviewClicked(Interview interview, int previousIndex, int index) {
        AnalyticsEvent event = new AnalyticsEvent("Candidate Selected");
        event.addProperty("InterviewId", interview.id);
        if (interview.position!=null) {
            event.addProperty("PositionId", interview.position.id);
        }
        Analytics.getInstance().logEvent(event);
        if (interview.isLiveJoinable()) {
            if (viewPager == null || viewPager.getCurrentItem() == 0) {
                LocalUtils.autoLogin((SyncActivity)getActivity(), interview.code);
            }
        } else {

            // Interview tapped
            boolean differentInterview = index != getUiState().getSelectedInterviewIdx();
            if(!differentInterview) {
                differentInterview = !interview.id.equals(getUiState().getSelectedInterview());
            }

            // Stays true in dual-pane mode, where the details pane is always visible, so a changed
            // selection is always replaced with animation.
            boolean wasOnDetailsPage = true;

            if(viewPager != null) {
                // Captured before goToPage(1), which changes the current item.
                wasOnDetailsPage = viewPager.getCurrentItem() != 0;
                goToPage(1);
            }

            // Update the model
            getState().getUiState().setSelectedInterview(interview.id, true, index);
            setCurrentInterviewIndex(index);

            if(differentInterview) {
                // The slide direction follows list order: moving to a higher index uses the
                // forward animations.
                replaceDetailsFrag(wasOnDetailsPage, index > previousIndex);
            }
        }
    }

    /**
     * When replaceFrag is true, a new EvaluatorDetailsFragment slides in vertically. In dual-pane
     * mode it goes into evaluator_details_fragment; in single-pane mode it goes into R.id.frame
     * through the wrapper's getFragmentManager(), and nothing happens if the wrapper is not
     * instantiated. When replaceFrag is false, meaning the pager was on the list page, the current
     * details fragment refreshes in place.
     */
    private void replaceDetailsFrag(boolean replaceFrag, boolean forward) {
        int in = forward ? R.anim.frag_in_y : R.anim.frag_in_y_rev;
        int out = forward ? R.anim.frag_out_y : R.anim.frag_out_y_rev;

        if(SCREEN_MODE != DualPane.UNKNOWN) {
            if(replaceFrag) {
                boolean dualPane = SCREEN_MODE == DualPane.DUAL_PANE;
                WrapperFragment wrapper = !dualPane ? (WrapperFragment) getFragment(1) : null;

                FragmentManager manager = dualPane ? getFragmentManager() :
                        (wrapper != null ? wrapper.getFragmentManager() : null);
                if(manager != null) {
                    int containerId = dualPane ? R.id.evaluator_details_fragment : R.id.frame;
                    manager.beginTransaction()
                            .setCustomAnimations(in, out)
                            .replace(containerId, new EvaluatorDetailsFragment())
                            .commit();
                }
            } else {
                getEvaluatorDetailsFrag().completeRefresh();
            }
        }

    }
    /**
     * Returns true only when it handles back itself by moving from the details page to the list.
     * It returns false when an evaluation is selected, or when the full-screen video is visible;
     * in that case the video first abandons its texture and the default back handling then runs.
     */
    @Override
    public boolean onBackPressed() {
        if(getUiState().getSelectedEvaluation() != null) {
            return false;
        } else {
            FullscreenVideoFragment frag = (FullscreenVideoFragment)
                    getFragmentManager().findFragmentByTag("frag_full_screen_video");
            if(frag != null && frag.isVisible()) {
                // Don't do anything if the video is shown because they probably want to go
                // back to the original video
                frag.onBackPressed();
                return false;
            } else {
                if(viewPager != null && viewPager.getCurrentItem() == 1) {
                    goToPage(0);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public void goToPage(int item) {
        // Forces the scroller duration only for this animated jump, then restores it so user
        // swipes keep normal speed. scroller and viewPager exist only in single-pane mode, and the
        // callers here check viewPager for null first.
        scroller.overrideDuration(true);
        viewPager.setCurrentItem(item, true);
        scroller.overrideDuration(false);
    }

    private void setCurrentInterviewIndex(int index) {
        getUiState().setSelectedInterviewIdx(index);
        getCandidateListFrag().refreshIndex();
    }


    /**
     * Index 0: in dual-pane mode the fragment in candidate_list_fragment, in single-pane mode
     * pager page 0. Returns null before that fragment exists.
     */
    public SinglePositionFragment getCandidateListFrag() {
        return (SinglePositionFragment)getFragment(0);
    }

    /**
     * In dual-pane mode index 1 is the details fragment itself; in single-pane mode it is a
     * WrapperFragment, so the inner fragment is taken from it.
     */
    public EvaluatorDetailsFragment getEvaluatorDetailsFrag() {
        Fragment frag = getFragment(1);
        if(frag == null) {
            return null;
        } else {
            if(frag instanceof EvaluatorDetailsFragment) {
                return (EvaluatorDetailsFragment)frag;
            } else {
                return ((WrapperFragment)frag).getInnerFrag();
            }
        }
    }

    private Fragment getFragment(int index) {
        if(SCREEN_MODE == DualPane.DUAL_PANE) {
            // In dual-pane mode any index other than 0 maps to the details container.
            int res = index == 0 ? R.id.candidate_list_fragment : R.id.evaluator_details_fragment;
            return (getFragmentManager().findFragmentById(res));
        } else if (SCREEN_MODE == DualPane.SINGLE_PANE) {
            EvaluatorGroupAdapter sfpa = (EvaluatorGroupAdapter) viewPager.getAdapter();
            return sfpa.getFragment(index);
        }
        return null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Cross-fades the list by the raw offset, then scales the offset by page 1's width.
        // Example: with overlap 0.133, an offset of 0.7 gives 0.807, which hides the bar. Values
        // between 0.2 and 0.8 leave the bar as it is, so it does not flicker near the middle.
        getCandidateListFrag().setCrossFade(positionOffset);
        float posInSecondFrag = positionOffset/(1-fragOverlap);
        if (posInSecondFrag >=.8)
            getActivity().getActionBar().hide();
        else if (posInSecondFrag <=.2)
            getActivity().getActionBar().show();

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int item) {
        // The saved flag lets onCreateView reopen on the same page, and any playing video is
        // stopped whenever the page changes.
        getUiState().setShowingEvaluatorCandidate(item == 1);
        getState().getVideoManager().stopAndRelease();
    }

    /**
     * Keeps its own map of live page fragments so getFragment can reach them. The map is filled in
     * instantiateItem and emptied in destroyItem, so it holds only pages that currently exist.
     */
    static public class EvaluatorGroupAdapter extends FragmentPagerAdapter {

        SparseArray<Fragment> fragments = new SparseArray<>();
        final float overlap;

        public EvaluatorGroupAdapter(FragmentManager fm, float overlap) {
            super(fm);
            this.overlap = overlap;
        }

        public Fragment getFragment(int i) {
            return fragments.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter returns an already-added fragment when one exists (for example
            // after a restore) and calls getItem only otherwise, so recording here covers both
            // cases.
            Object fragment = super.instantiateItem(container, position);
            if(fragment instanceof Fragment) {
                Fragment f = (Fragment) fragment;
                fragments.put(position, f);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0: return SinglePositionFragment.getInstance(false);
                case 1: return new WrapperFragment();
                default: return null;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        @Override
        public float getPageWidth(int position) {
            switch(position) {
                case 0: return 1f;
                // Page 1 is narrower than the pager, so part of page 0 stays visible beside it.
                case 1: return 1f - overlap;
                default: return super.getPageWidth(position);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged treat every page as removed, so the pages
            // are rebuilt.
            return POSITION_NONE; // just ditch it!
        }

    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each text change stores the filter, applies it to the shared lists, and tells the list
        // fragment if it exists; returning true marks the change as handled.
        filter = newText;
        getGraph().getSortedLists().setInterviewFilter(filter);
        if (getCandidateListFrag()!=null){
            getCandidateListFrag().onFilterChanged(filter);
        }
        return true;
    }


}
