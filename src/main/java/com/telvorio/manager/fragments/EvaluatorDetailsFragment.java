/*
 * Shows one candidate interview of a position as a list header, holding candidate details, rating
 * stars and action buttons, above a question list. refresh resolves the selected position and
 * interview ids from UiState in the graph. It links the neighbouring interviews and adds the
 * header once, then refills or rebuilds the adapter: an EvaluatorQuestionsAdapter for recorded
 * positions, or a LiveQuestionAdapter for the selected live session. onSyncComplete routes each
 * finished sync to the header, the adapter or a popup according to the modified object's type and
 * parent. Pull-outs and auto-play hand interview changes to the group fragment.
 */
package com.telvorio.manager.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Document;
import com.telvorio.api.model.evaluator.Features;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.Section;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.Tag;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.completes.ListSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.DonutProgress;
import com.telvorio.api.views.PopupHelper;
import com.telvorio.manager.R;
import com.telvorio.manager.animation.ExpandableListItemAdapter;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.model.SortedInterviews;
import com.telvorio.manager.model.SortedPositions;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.services.requests.AddEvaluatorSyncRequest;
import com.telvorio.manager.services.requests.AnswersSyncRequest;
import com.telvorio.manager.services.requests.CompoundSyncRequest;
import com.telvorio.manager.services.requests.EvaluationStartedSyncRequest;
import com.telvorio.manager.services.requests.InterviewSyncRequest;
import com.telvorio.manager.services.requests.RatingInterviewSyncRequest;
import com.telvorio.manager.utils.AppInfoProvider;
import com.telvorio.manager.video.AutoPlayManager;
import com.telvorio.manager.views.EvaluatorQuestionsAdapter;
import com.telvorio.manager.views.LiveQuestionAdapter;
import com.telvorio.manager.views.PullOutListView;
import com.telvorio.manager.views.ViewUtils;
import com.telvorio.manager.views.popups.AssessmentsPopupHelper;
import com.telvorio.manager.views.popups.NotesPopupHelper;
import com.telvorio.manager.views.popups.PublicLinksPopupHelper;
import com.telvorio.manager.views.popups.SessionPopupHelper;
import com.telvorio.manager.views.popups.TagsPopupHelper;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The fragment is its own listener for the pull-out list, the header and popup views and the large
 * rating bar, so onClick has to dispatch on the view id.
 */
public class EvaluatorDetailsFragment
    extends SyncFragment
    implements PullOutListView.OnPulledOut, View.OnClickListener, RatingBar.OnRatingBarChangeListener {
    public static final String TAG = "EvaluatorDetailsFragment";

    @Bind(R.id.listView)
    PullOutListView listView;

    /**
     * Inflated on each onCreateView and added to the list as its header on the first refresh after
     * that. Its small and large parts are filled again on every refresh.
     */
    View listViewHeader;

    /**
     * Resolved from UiState's selected interview id on each refresh. When no interview is
     * selected, the first playable one in the sorted list is chosen and stored back into UiState.
     */
    Interview interview;
    Position position;
    /**
     * Index of interview in the position's last sorted interview list, set by
     * initNeighborInterviews. refreshAutoPlay compares it with the auto-play manager's current
     * index to notice a change of interview.
     */
    int interviewIdx;
    Interview prevInterview;
    Interview nextInterview;
    /**
     * -1 when there is no neighbour in that direction, in which case the matching prevInterview or
     * nextInterview is null.
     */
    int prevInterviewIdx;
    int nextInterviewIdx;

    /**
     * openAdapterPosition and refreshAutoPlay cast this to ExpandableListItemAdapter, and
     * openAdapterPosition also casts it to BaseAdapter, so any adapter stored here must extend
     * those types as well.
     */
    EvaluatorDetailsFragment.EvaluatorAdaptorInterface questionsAdapter;

    /** Forces the list header and neighbouring interviews to be set up again, at least once. */
    boolean isHeadersSetup = false;

    /** Knowing if the fragment has been visible or removed is hard.  This flag forces a full reinitialization of all other graph objects from the app state, at least once. */
    boolean isRefreshDesired = true;

    /** Passed to the session popup. */
    String username;

    /** Video player key */
    String videoUID;

    /** Popup for the candidate notes.  Kept around for reuse. */
    NotesPopupHelper popupHelper;

    /** Popup for the assessments.  Kept around for reuse. */
    AssessmentsPopupHelper assessmentsPopupHelper;

    /** Popup for the public links.  Kept around for reuse. */
    PublicLinksPopupHelper publicLinksPopupHelper;

    /** Popup for the tags.  Kept around for reuse. */
    TagsPopupHelper tagsPopupHelper;

    /** Dialog for the interview details. */
    PopupWindow morePopup;

    /** When an adapter is created after a rotate, state can be given. */
    Bundle giveToAdapter = null;

    /** Dialog for the sessions of an interview */
    SessionPopupHelper sessionPopupHelper = null;

    /** List of managed views which can be in a showing state. */
    List<PopupHelper> popupStateManagement = new ArrayList<>();

    /**
     * Registered in onAttach and unregistered in onDetach, so it lives exactly as long as the
     * attachment. A completed platform download refreshes the download progress of the interview
     * on screen.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction() == DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            {
                refreshPinStatus();
            }
        }
    };

    /**
     * Finds the EvaluatorGroupFragment, either in the container or as the parent fragment.
     * @return The group fragment.
     */
    public EvaluatorGroupFragment getEvaluatorGroupFragment()
    {
        EvaluatorGroupFragment fragment = (EvaluatorGroupFragment) getFragmentManager().findFragmentById(R.id.container);
        // When the container holds no group fragment, this fragment is nested inside one, so the
        // parent fragment is used instead.
        if(fragment == null)
        {
            fragment = (EvaluatorGroupFragment) getParentFragment();
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Paired with the unregister in onDetach. Registering it twice without a detach in between
        // would leave two registrations.
        activity.registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        username = getState().getUsername();
        // The activity class name keys this screen's video player. A rotated activity of the same
        // class gets the same key, which cleanupOrAbandonForRotating in onDestroyView relies on.
        videoUID = activity.getClass().getName();

        // Makes the next refresh that finds no selected interview call getSortMode(true); refresh
        // then clears the flag.
        isRefreshDesired = true;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Calls notifyDataSetChanged so every visible row is redrawn from the adapter when the
        // fragment starts again. It does nothing before the first adapter exists.
        abandonedTextureRefresh();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Passing false lines the list up with the auto-play manager's current interview and
        // question without starting playback.
        refreshAutoPlay(false);
    }

    public void abandonedTextureRefresh()
    {
        if(questionsAdapter != null)
        {
            questionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Each popup was shown anchored to a view in the header being destroyed. Every registered
        // popup helper and the More popup are therefore dismissed before the views go away.
        for(PopupHelper helper : popupStateManagement)
        {
            helper.dismiss();
        }
        if(morePopup != null && morePopup.isShowing())
        {
            morePopup.dismiss();
        }

        // Uses the same activity-derived key as onAttach, so a player can either be kept for the
        // recreated view or cleaned up.
        getState().getVideoManager().cleanupOrAbandonForRotating(videoUID);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a showing notes popup writes its state. onCreateView later checks this bundle for
        // the "candidate_is_showing" flag to reopen it.
        if(popupHelper != null && popupHelper.isPopupShowing())
        {
            popupHelper.onSaveInstanceState(outState);
        }
        // An expanded response row keeps its state through the adapter's own bundle entries;
        // onCreateView looks for "response_is_showing".
        if(questionsAdapter instanceof EvaluatorQuestionsAdapter)
        {
            ((EvaluatorQuestionsAdapter) questionsAdapter).onSaveInstanceState(outState);
        }
    }

    @Override
    public boolean makeInitialRequests(SyncRequester sync)
    {
        Interview interview = getGraph().getInterview(getUiState().getSelectedInterview());
        // When the selected interview is not in the graph yet, nothing is queued and false is
        // returned.
        if(interview == null) return false;

        sync.addSyncRequest(new InterviewSyncRequest(interview), true);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_evaluator_details, container, false);
        ButterKnife.bind(this, view);

        // Inflated without a parent because refresh adds it to the list as a header view later.
        listViewHeader = inflater.inflate(R.layout.item_question_header, null, false);
        // A fresh header view means the first-time setup in refresh has to run again for it.
        isHeadersSetup = false;

        if(savedInstanceState != null && savedInstanceState.getBoolean("candidate_is_showing", false))
        {
            final View notes = listViewHeader.findViewById(R.id.notes);
            // Posted so it runs after onCreateView has returned and the view is attached. The
            // activity check drops it if the fragment lost its activity before the post ran.
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(getActivity() == null) return;
                    showNotesPopup(notes);
                    // Restored after showNotesPopup has created the helper and loaded the
                    // interview's comments, so the saved state is applied on top of them.
                    popupHelper.onRestoreInstanceState(savedInstanceState);
                }
            });
        }

        if(savedInstanceState != null && savedInstanceState.getBoolean("response_is_showing", false))
        {
            // The whole bundle is kept for the EvaluatorQuestionsAdapter that refresh builds. Only
            // that branch reads it and then clears it.
            giveToAdapter = savedInstanceState;
        }

        refresh();
        return view;
    }

    /**
     * Refreshes the screen, re-syncs the current interview and re-links the neighbouring interviews.
     */
    public void completeRefresh()
    {
        if(getActivity() == null) return;

        // Re-syncs recursively and relinks the neighbours only when refresh found both a position
        // and an interview; otherwise the screen is left as it was.
        if(refresh())
        {
            InterviewSyncRequest request = new InterviewSyncRequest(interview);
            request.doRecursiveCalls(getSyncService(), getGraph(), true);

            initNeighborInterviews();
        }
    }

    private void initNeighborInterviews()
    {
        AppState appState = getState();
        List<Interview> sortedInterviews = appState.getGraph().getSortedLists().getSortedInterviews(position).getLastSortedList();

        // Keeps the last matching index. If the interview is missing from the sorted list, the
        // index stays 0.
        int interviewIdx = 0;
        for(int i = 0; i < sortedInterviews.size(); i++)
        {
            if(interview.id.equals(sortedInterviews.get(i).id))
            {
                interviewIdx = i;
            }
        }
        this.interviewIdx = interviewIdx;

        // Searches backward (-1) and forward (1) from the shown index. A result of -1 means no
        // neighbour and becomes null below.
        prevInterviewIdx = position.getNextPlayableInterviewIdx(sortedInterviews, interviewIdx, -1);
        nextInterviewIdx = position.getNextPlayableInterviewIdx(sortedInterviews, interviewIdx, 1);

        prevInterview = prevInterviewIdx != -1 ? sortedInterviews.get(prevInterviewIdx) : null;
        nextInterview = nextInterviewIdx != -1 ? sortedInterviews.get(nextInterviewIdx) : null;

        // A missing neighbour clears the one a reused fragment showed before.
        listView.setPrevInterview(this, prevInterview, appState.getBitmapLoader());
        listView.setNextInterview(this, nextInterview, appState.getBitmapLoader());

        // Tells the auto-play manager which interview and index are current. refreshAutoPlay later
        // compares the manager's index with interviewIdx.
        getState().getAutoPlayManager().initAutoPlayInterview(position, interview, interviewIdx);
    }

    private Interview getFirstValidInterview()
    {
        List<Interview> sortedInterviews = getGraph().getSortedLists().getSortedInterviews(position).getLastSortedList();
        // Starting one before the front and stepping by 1 makes the search begin at index 0.
        int interviewIdx = position.getNextPlayableInterviewIdx(sortedInterviews, -1, 1);
        return interviewIdx != -1 ? sortedInterviews.get(interviewIdx) : null;
    }

    /**
     * Reload everything graph related.  Done after rotations.
     */
    public boolean refresh()
    {
        // Returns false whenever there is nothing to render yet: no activity, no selected
        // position, or the position or interview missing from the graph. In those cases no field
        // other than position or interview changes.
        FragmentActivity activity = getActivity();
        if(activity == null) return false;

        AppState appState = getState();
        UiState uiState = appState.getUiState();
        JsonGraph graph = appState.getGraph();

        String currentPositionId = uiState.getSelectedPosition();
        String currentInterviewId = uiState.getSelectedInterview();

        if(currentPositionId == null)
        {
            if(Log.isI) Log.i(TAG, "Refresh cancelled due to null position id.  Probably caused by closing the fragment while loading.");
            return false;
        }

        position = graph.getPosition(currentPositionId);
        if(position == null)
        {
            return false;
        }

        // The sort type is only used when no interview is selected, to decide whether any
        // interview can be auto-selected.
        ComparatorUtils.SortType interviewSortType = getUiState().getInterviewSorting();

        /* No video has been selected, but there is something to play; force the system to play something. */
        boolean noVideoIsSelected = currentInterviewId == null;
        if(noVideoIsSelected)
        {
            // On the first refresh after attach, getSortMode(true) is used. The flag is cleared
            // straight away, so later refreshes pass false.
            List<Interview> sortedInterviews = getGraph().getSortedLists().getSortedInterviews(position, interviewSortType, getState().getSortMode(isRefreshDesired));
            isRefreshDesired = false;
            boolean hasSomethingToShow = sortedInterviews != null && sortedInterviews.size() > 0;
            if(hasSomethingToShow)
            {
                // The first playable interview, if there is one, is written to UiState together
                // with the current candidate-showing flag. The next refresh then finds
                // currentInterviewId already set.
                Interview first = getFirstValidInterview();
                if(first != null)
                {
                    currentInterviewId = first.id;
                    uiState.setSelectedInterview(currentInterviewId, uiState.getShowingEvaluatorCandidate(), 0);
                }
            }
        }

        // nothing to show (yet!?)
        Interview shownInterview = interview;
        interview = getGraph().getInterview(currentInterviewId);
        if(interview == null)
        {
            return false;
        }

        // First time setup
        if(!isHeadersSetup)
        {
            initNeighborInterviews();

            listView.addHeaderView(listViewHeader);
            // Opens the list at the question UiState last recorded.
            listView.setSelection(uiState.getSelectedQuestion());

            isHeadersSetup = true;
        }

        // Per position rendering
        onInitHeaderView(listViewHeader);
        // For live positions the extra_info label shows only when the position is not
        // live-recorded. The live adapter is rebuilt for the selected session on every refresh.
        if(position.isLiveInterview())
        {
            TextView extraInfo = (TextView) listViewHeader.findViewById(R.id.extra_info);
            extraInfo.setText(getString(R.string.live_non_recorded));
            extraInfo.setVisibility(ViewUtils.visOrGone(!position.isLiveRecorded()));

            /* Always refresh this adapter. */
            refreshLiveQuestionAdapter(activity);
        }
        else if(questionsAdapter instanceof EvaluatorQuestionsAdapter && interview == shownInterview)
        {
            // The interview shown keeps its adapter, filled again, so a video its rows play or are
            // about to play stays in the row on the screen.
            ((EvaluatorQuestionsAdapter) questionsAdapter).fill(position, interview);
        }
        else
        {
            // A new adapter is built for another interview, so the outgoing adapter's state is
            // saved here to carry into it.
            Bundle bundle = null;
            // The outgoing adapter's state is restored after any saved-instance state, so where
            // both set the same thing, the outgoing adapter's value is applied last.
            if(questionsAdapter instanceof EvaluatorQuestionsAdapter)
            {
                bundle = new Bundle();
                ((EvaluatorQuestionsAdapter) questionsAdapter).onSaveInstanceState(bundle);
            }
            EvaluatorQuestionsAdapter adapter = new EvaluatorQuestionsAdapter(activity, position, interview);
            questionsAdapter = adapter;
            adapter.setHeaderView(listViewHeader);
            // Expands the stored question without animating, since the list is being rebuilt.
            adapter.setActiveItemWithoutAnimation(uiState.getSelectedQuestion());
            adapter.setSyncService(binder);
            if(giveToAdapter != null)
            {
                adapter.onRestoreInstanceState(giveToAdapter);
            }
            if(bundle != null)
            {
                adapter.onRestoreInstanceState(bundle);
            }
            listView.setAdapter(adapter);
            // A click on a collapsed section header expands it and shows the collapse icon. A
            // click on an expanded one collapses it and shows the expand icon.
            listView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener()
            {
                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky)
                {
                    ImageView imageView = (ImageView) header.findViewById(R.id.view_more_text);
                    if(listView.isHeaderCollapsed(headerId))
                    {
                        imageView.setImageResource(R.drawable.ic_action_collapse_light);
                        listView.expand(headerId);
                    }
                    else
                    {
                        imageView.setImageResource(R.drawable.ic_action_expand_light);
                        listView.collapse(headerId);
                    }
                }
            });
            // Saved-instance state is used once only, so a later rebuild for another interview
            // does not apply it again.
            giveToAdapter = null;
        }

        // Every successful refresh queues an evaluation-started request for the selected
        // interview. It then tells the auto-play manager that the question list is ready.
        getSyncService().addSyncRequest(new EvaluationStartedSyncRequest(currentInterviewId));
        getState().getAutoPlayManager().notifyOfQuestionReady();

        refreshCandidateNotes();

        return true;
    }

    /**
     * Open an adapter position, if it is available.
     * @return true if the adapter item view was found, false if the control must wait for the item to be displayed.
     */
    public boolean openAdapterPosition(final int position)
    {
        final ExpandableListItemAdapter adapter = (ExpandableListItemAdapter) this.questionsAdapter;

        // Does nothing and returns false when the position is out of range or already expanded.
        // For example, with 5 questions, positions -1 and 5 are ignored.
        if(listView != null && position != adapter.getExpandedPosition() && position >= 0 && position < adapter.getCount())
        {
            int headerViewCount = listView.getHeaderViewsCount();
            int firstItem = listView.getFirstVisiblePosition();
            int lastItem = listView.getLastVisiblePosition();

            View itemView;
            if(position >= firstItem && position <= lastItem)
            {
                // Visible rows are children of the wrapped list, offset by the header views. For
                // example, 1 header, first visible 2 and position 4 give child 1 + 4 - 2 = 3.
                itemView = listView.getWrappedList().getChildAt(headerViewCount + position - firstItem);
            }
            else
            {
                // An off-screen row gets a new view from the adapter, built without a parent, only
                // to reach its view holder.
                itemView = ((BaseAdapter)questionsAdapter).getView(position, null, null);
            }
            if (itemView != null)
            {
                // Sticky-header lists wrap rows in a WrapperView, and the holder is tagged on the
                // inner item.
                View itemView2 = itemView instanceof WrapperView ? ((WrapperView) itemView).getItem() : itemView;
                ExpandableListItemAdapter.ViewHolder holder = (ExpandableListItemAdapter.ViewHolder) itemView2.getTag();
                if(holder != null)
                {
                    // Does what a user's tap on the row title does, instead of changing the
                    // expanded position directly.
                    holder.titleView.performClick();
                }
                return true;
            }
            else
            {
                // With no view to click, the list scrolls to the row and the whole check is
                // retried 100 ms later. Retries continue while the list has a handler and the row
                // is still in range and not expanded.
                this.listView.setSelection(position);
                if(listView.getHandler() != null)
                {
                    listView.getHandler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            openAdapterPosition(position);
                        }
                    }, 100);
                }
            }
        }
        return false;
    }

    public boolean refreshAutoPlay(boolean shouldAutoPlay)
    {
        // Returns true when the interview changed, or when a recorded question's row was found and
        // clicked; otherwise false.
        if(questionsAdapter == null) return false;

        AutoPlayManager autoPlayManager = getState().getAutoPlayManager();
        int interviewToPlayIdx = autoPlayManager.getCurrentInterviewIdx();
        int questionToPlayIdx = autoPlayManager.getCurrentQuestionIdx();

        ExpandableListItemAdapter adapter = (ExpandableListItemAdapter) questionsAdapter;
        long currentExpanded = adapter.getExpandedPosition();

        boolean positionIsLive = position != null && position.isLiveInterview();
        // When the manager has moved to another interview, nothing is expanded here. The group
        // fragment switches interviews, and the play-when-ready flag carries shouldAutoPlay over
        // to the next screen.
        if(interviewIdx != interviewToPlayIdx)  // There is a new video.  Reset
        {
            getState().getAutoPlayManager().setPlayVideoWhenReady(shouldAutoPlay);
            // Starting at question 0 also resets the UI selection. For a later question, the
            // stored selection is kept.
            if(questionToPlayIdx == 0)
            {
                getUiState().setSelectedQuestion(0);  // Reset the UI to the first question.
            }
            getEvaluatorGroupFragment().onInterviewClicked(autoPlayManager.getCurrentInterview(), interviewIdx, interviewToPlayIdx);
            return true;
        }

        // Recorded positions expand the row to play. For example, with row 1 expanded and question
        // 3 to play, row 3 is opened and, if asked, autoPlay(3) follows.
        if(!positionIsLive && currentExpanded != questionToPlayIdx)  // For pre-recorded, use the adapter to expand the currently playing question.
        {
            boolean any = openAdapterPosition(questionToPlayIdx);
            if(shouldAutoPlay)
            {
                questionsAdapter.autoPlay(questionToPlayIdx);
            }

            return any;
        }
        else if(currentExpanded != questionToPlayIdx)  // For live, use a filtered LiveQuestionAdapter
        {
            FragmentActivity activity = getActivity();
            if(activity != null)
            {
                // For live positions the index picks a session from the interview's list. That
                // session becomes the selection and the live adapter is rebuilt for it.
                if(interview.getSessions() != null)
                {
                    Session session = interview.getSessions().get(questionToPlayIdx);
                    getUiState().setSelectedSession(session.id);
                    refreshLiveQuestionAdapter(activity);
                }
                if(shouldAutoPlay)
                {
                    questionsAdapter.autoPlay(questionToPlayIdx);
                }
            }
            return false;
        }

        /* The expanded question is already the one to play. */
        if(shouldAutoPlay)
        {
            questionsAdapter.autoPlay(questionToPlayIdx);
        }
        return false;
    }

    public void refreshCandidateNotes()
    {
        if(listViewHeader != null)
        {
            View largeHeader = listViewHeader.findViewById(R.id.header_large);
            // With no interview the count is 0. The notes button also shows whether the notes
            // popup is open.
            int noteCount = interview != null ? interview.getComments().size() : 0;
            View view = largeHeader.findViewById(R.id.notes);

            ViewUtils.refreshNotes(view, noteCount, true, popupHelper != null ? popupHelper.isPopupShowing() : false);
        }
    }

    @Override
    public void onServiceConnected(SyncRequester sync)
    {
        // Keeps the adapter's sync requester in step with the bound service. It is null while the
        // service is disconnected.
        super.onServiceConnected(sync);
        if(questionsAdapter != null)
        {
            questionsAdapter.setSyncService(sync);
        }
    }

    @Override
    public void onServiceDisconnected()
    {
        super.onServiceDisconnected();
        if(questionsAdapter != null)
        {
            questionsAdapter.setSyncService(null);
        }
    }

    @Override
    public void onSyncComplete(SyncComplete complete)
    {
        Object object = complete.getModifiedObject();
        // Only list completions carry a list class; for single-object completions it is null, so
        // the list branches below cannot match.
        Class listClass = complete instanceof ListSyncComplete ? ((ListSyncComplete) complete).getListClass() : null;

        // The branches are tried in order and only the first match runs. The sorted-list and
        // list-class checks therefore come before the Interview, Comment and Tag ones.
        boolean isSortedLists = object instanceof SortedPositions || object instanceof SortedInterviews;
        if(isSortedLists)
        {
            /* Wait for the parent/child to sync before restarting. */
            if(position == null || interview == null)
            {
                // Only a fragment that could not resolve its position or interview retries. A
                // fragment already showing one keeps it.
                refresh();
            }
        }
        else if(object instanceof JSONifiableArray<?> && listClass == Section.class && complete.checkParent(position))
        {
            if(questionsAdapter instanceof EvaluatorQuestionsAdapter)
            {
                questionsAdapter.setSections(position.getSections());
            }
        }
        else if(object instanceof JSONifiableArray<?> && listClass == Question.class && complete.checkParent(position))
        {
            if(questionsAdapter instanceof EvaluatorQuestionsAdapter)
            {
                // Filled as a refresh does: a position with sections keeps showing them
                ((EvaluatorQuestionsAdapter) questionsAdapter).fill(position, interview);
            }
        }
        else if(object instanceof JSONifiableArray<?> && listClass == Answer.class && complete.checkParent(interview))
        {
            if(questionsAdapter instanceof EvaluatorQuestionsAdapter)
            {
                // Interview-level answers reach only the recorded adapter. Session answers, in the
                // next branch, reach only the live adapter.
                questionsAdapter.setAnswers(position.getSections(), position.getQuestions(), interview.getAnswers(), null);
            }
        }
        else if(object instanceof JSONifiableArray<?> && listClass == Answer.class && complete.getParent().getClass() == Session.class)
        {
            if(questionsAdapter instanceof LiveQuestionAdapter)
            {
                Session session = (Session) complete.getParent();
                questionsAdapter.setAnswers(position.getSections(), position.getQuestions(), session.getAnswers(), session);
            }
        }
        else if(object instanceof JSONifiableArray<?> && listClass == Session.class && complete.checkParent(interview))
        {
            // A changed session list can change the selected session, the header height and which
            // session the live adapter holds.
            refreshSession(interview.getSessions(), listViewHeader.findViewById(R.id.header_large));
            if(questionsAdapter instanceof LiveQuestionAdapter)
            {
                ((LiveQuestionAdapter) questionsAdapter).refreshQuestionsAndAnswersFromSession();
            }
        }
        else if("customAssessment".equals(complete.getDescription()) && complete.checkParent(interview))
        {
            updateMorePopup();
        }
        else if(object instanceof Interview && complete.checkObject(interview))
        {
            // The shown interview itself changed, so the header and any tags popup are redrawn.
            onInitHeaderView(listViewHeader);

            if(tagsPopupHelper != null)
            {
                tagsPopupHelper.refreshCurrentTags();
            }
        }
        else if(object instanceof Question && complete.checkParent(interview))
        {
            Question question = (Question) object;
            // Only the row for that question id is redrawn, not the whole list.
            ViewUtils.refreshSingle(listView.getWrappedList(), question.id);
        }
        else if(listClass == Comment.class)
        {
            JSONifiable parent = complete.getParent();
            Answer answer = parent instanceof Answer ? (Answer) parent : null;
            // A comment list's parent is either an Answer or the Interview itself. From either
            // one, getPrefParent reaches upward, so the adapter and popup can match on position,
            // interview and optional answer id.
            Interview interviewObj = answer != null ? answer.getPrefParent() : (Interview) parent;
            Position positionObj = interviewObj.getPrefParent();
            String answerId = answer != null ? answer.id : null;

            if(questionsAdapter != null)
            {
                questionsAdapter.setComments(positionObj.id, interviewObj.id, answerId, (JSONifiableArray<Comment>) object);
                questionsAdapter.notifyDataSetChanged();
            }

            if(popupHelper != null)
            {
                // The notes popup takes the comments only if it is showing the same ids.
                // showNotesPopup sets a null answer id for interview notes, so answer comments
                // never match it.
                boolean isMatch = popupHelper.isMatch(positionObj.id, interviewObj.id, answerId);
                if(isMatch)
                {
                    popupHelper.setComments((JSONifiableArray<Comment>) object);
                }
            }

            refreshCandidateNotes();
        }
        else if(object instanceof Interview.CustomState)
        {
            updateMorePopup();
        }
        else if(listClass == Tag.class && complete.getParent() instanceof Account)
        {
            // Account tags changed. The header is redrawn only when there is an interview to draw.
            if(listViewHeader != null && interview != null)
            {
                onInitHeaderView(listViewHeader);
            }
        }
        else if(object instanceof Features)
        {
            // A change in features can change which buttons and modes apply, so everything is
            // refreshed.
            refresh();
        }
    }

    /**
     * Fills both parts of the header and sets up its buttons.
     * @param h The halfdrawn header view.
     * @return The fully drawn header view.
     */
    private View onInitHeaderView(View h)
    {
        View headerSmall = h.findViewById(R.id.header_small);
        View headerLarge = h.findViewById(R.id.header_large);

        setupHeaderPart(headerSmall, false);
        setupHeaderPart(headerLarge, true);

        // Both header parts may have changed size, so the list is asked to lay out again.
        listView.requestLayout();

        String accountId = getGraph().getAccount() != null ? getGraph().getAccount().id : null;
        String permissionId = position.account != null ? position.account.id : null;
        // Notes appear only for live positions that are rated per interview and have notes
        // enabled.
        boolean hasNotes = position.isLiveInterview() && position.isPerInterviewRating() && position.isNotesEnabled();
        // A public link is possible only when the position's account id equals the signed-in
        // account's id.
        boolean hasPublicLink = Utils.equalsWithNulls(accountId, permissionId);
        boolean hasPhone = isCallable();
        boolean canEdit = position.permissions != null ? position.permissions.canEdit.booleanValue() : false;
        boolean hasTags = hasPublicLink && position.isTagsEnabled();
        boolean hasFeedback = false;
        boolean liveInterview = position.isLiveInterview();
        boolean hasShareInterview = position.isPublicLinkEnabled(getGraph().getAccount());
        boolean hasAddEvaluator = liveInterview ? false : Position.isEditEnabled(position);
        boolean hasAssessment = interview.hasShakerIntegration;

        setupOnClickListener(headerLarge, R.id.notes, hasNotes);
        setupOnClickListener(headerLarge, R.id.assessment, hasAssessment);
        // Non-short-circuit & on booleans. All four must hold: own account, sharing enabled, edit
        // permission, and not live.
        setupOnClickListener(headerLarge, R.id.public_link, hasPublicLink & hasShareInterview & canEdit & !liveInterview);
        setupOnClickListener(headerLarge, R.id.resume, isValid(interview.resumeId));
        setupOnClickListener(headerLarge, R.id.phone, hasPhone & isValid(interview.phone));
        setupOnClickListener(headerLarge, R.id.tags, hasTags);
        setupOnClickListener(headerLarge, R.id.submit_feedback, hasFeedback);
        setupOnClickListener(headerLarge, R.id.add_evaluator, hasAddEvaluator);
        // The offline download button is always shown.
        setupOnClickListener(headerLarge, R.id.make_available_offline, true);

        headerLarge.findViewById(R.id.more).setOnClickListener(this);

        DonutProgress progress = (DonutProgress) listViewHeader.findViewById(R.id.progress_donut);
        // Binds the donut to this interview in the download manager, so download progress is drawn
        // in the header.
        getState().getDownloadManager().setDownloadListener(interview, progress);

        refreshCandidateNotes();
        refreshSession(interview.getSessions(), headerLarge);
        refreshPinStatus();

        return h;
    }

    private void setupOnClickListener(View v, int resId, boolean enabled)
    {
        View view = v.findViewById(resId);
        // Every button gets this fragment as its click listener even when disabled. Visibility
        // alone decides whether it can be used.
        view.setOnClickListener(this);
        view.setVisibility(ViewUtils.visOrGone(enabled));
    }

    private void setupHeaderPart(View v, boolean isLarge)
    {
        // Finished means this evaluator's own evaluation exists and is complete.
        boolean isFinished = interview.myEvaluation != null && interview.myEvaluation.isComplete;

        RatingBar stars = (RatingBar) v.findViewById(R.id.answer_stars);

        boolean ratePerInterview = position.ratingMode == Position.RatingMode.PER_INTERVIEW;
        // Only the large part of a position rated per interview takes touch, in whole-star steps.
        // Otherwise the bar is an indicator with 0.1 steps, so a value like 3.7 is drawn as 3.7
        // stars.
        stars.setStepSize(ratePerInterview ? 1.0f : 0.1f);
        stars.setIsIndicator(!isLarge || !ratePerInterview); /* True means no touch, false means touch. */
        stars.setOnRatingBarChangeListener(isLarge ? this : null);
        // The star count follows the position's rating maximum, for example 5 stars for a maximum
        // of 5.
        stars.setNumStars(position.ratingMax);
        stars.setClickable(isLarge);
        if(isLarge)
        {
            Drawable drawable = ratePerInterview ? getResources().getDrawable(R.drawable.rate_lg_sel) : getResources().getDrawable(R.drawable.rate_lg_read_only);
            stars.setProgressDrawable(ViewUtils.tileify(drawable, true));
        }

        ViewUtils.loadInterviewDetailsHD(v, interview, getState().getBitmapLoader());
        ViewUtils.loadEvaluationDetails(getState(), v, interview != null ? interview.myEvaluation : null, position, getString(R.string.undecided));

        if(isLarge)
        {
            // Large stars stay INVISIBLE, keeping their layout space, until ratings are enabled
            // and the evaluation is complete.
            stars.setVisibility(!position.isRatingsEnabled() || !isFinished ? View.INVISIBLE : View.VISIBLE);
        }

        Button button = (Button) v.findViewById(R.id.submit_eval_button);
        if(button != null)
        {
            button.setBackgroundColor(getResources().getColor(R.color.vue_red));
            // The same button submits a first evaluation or updates a finished one, and both open
            // the feedback dialog in onClick.
            button.setText(isFinished ? R.string.update_evaluation : R.string.submit_evaluation);
            button.setOnClickListener(this);
        }
    }

    private void refreshSession(List<Session> sessions, View headerLarge)
    {
        // Selected session
        boolean isMultiSession = interview.isMultiSession();
        String selectedSession = getUiState().getSelectedSession();
        // A missing or stale selection falls back to the first session, or to null when the
        // interview has no session list.
        if(selectedSession == null || !interview.hasSession(selectedSession))
        {
            selectedSession = sessions != null ? sessions.get(0).id : null;
            getUiState().setSelectedSession(selectedSession);
        }

        // Session selection dropdown
        headerLarge.findViewById(R.id.session_title).setVisibility(isMultiSession ? View.VISIBLE : View.GONE);
        headerLarge.findViewById(R.id.session).setVisibility(isMultiSession ? View.VISIBLE : View.GONE);

        // Header height
        Activity activity = getActivity();
        // Only in landscape is the inner large header resized: it uses the taller with-session
        // height while the session row is shown.
        if(activity != null && Configuration.ORIENTATION_LANDSCAPE == activity.getResources().getConfiguration().orientation)
        {
            int headerHeight = (int) getResources().getDimension(R.dimen.candidate_header_height);
            int headerHeightWithSession = (int) getResources().getDimension(R.dimen.candidate_header_height_with_session);
            listViewHeader.findViewById(R.id.header_large_inner).getLayoutParams().height = isMultiSession ? headerHeightWithSession : headerHeight;
        }

        // Session data
        Session sessionTracked = null;
        if(questionsAdapter instanceof LiveQuestionAdapter)
        {
            // A live adapter's first item is the session it was built for.
            sessionTracked = ((LiveQuestionAdapter) questionsAdapter).getItem(0);
        }

        String selectedSessionTracked = sessionTracked != null ? sessionTracked.id : null;
        // The live adapter is rebuilt only when its session differs from the selection, for
        // example after another session is picked in the session popup.
        if(!Utils.equalsWithNulls(selectedSessionTracked, selectedSession))
        {
            refreshLiveQuestionAdapter(headerLarge.getContext());
        }
    }

    private void refreshPinStatus()
    {
        if(interview != null)
        {
            getState().getDownloadManager().refreshProgress(interview);
        }
    }

    private void refreshLiveQuestionAdapter(Context context)
    {
        SyncRequester requester = getSyncService();

        Session sessionSelected = interview.getSessionById(getUiState().getSelectedSession());
        // Answers are requested only when a session is selected and the position rates per
        // question, and only while the sync service is bound.
        boolean useAnswer = sessionSelected != null && position.isPerQuestionRating();

        if(requester != null && useAnswer)
        {
            getSyncService().addSyncRequest(new AnswersSyncRequest(position, interview, sessionSelected), false);
        }

        if(sessionSelected != null)
        {
            TextView tv = (TextView) listViewHeader.findViewById(R.id.header_large).findViewById(R.id.session);
            tv.setText(sessionSelected.name);
            tv.setOnClickListener(this);
        }

        // Index of the selected session in the interview's list, or -1 without a selection. It is
        // passed to the new adapter along with the old live adapter, if there was one.
        int newSessionIdx = sessionSelected != null ? interview.getSessions().indexOf(sessionSelected) : -1;
        LiveQuestionAdapter oldAdapter = questionsAdapter instanceof LiveQuestionAdapter ? (LiveQuestionAdapter) questionsAdapter : null;
        LiveQuestionAdapter newAdapter = new LiveQuestionAdapter(context, position, sessionSelected, newSessionIdx, oldAdapter);
        newAdapter.setSyncService(binder);
        // The adapter is replaced on every call, which is why refresh calls this method on each
        // live refresh.
        listView.setAdapter(newAdapter);
        questionsAdapter = newAdapter;
    }

    @Override
    public void onPulledOut(Interview newInterview)
    {
        int currentInterviewIdx = interviewIdx;
        // An interview that is not nextInterview is treated as the previous one.
        int newInterviewIdx = newInterview == nextInterview ? nextInterviewIdx : prevInterviewIdx;
        // Clears the selected question before the group fragment switches interviews.
        getUiState().setSelectedQuestion(-1);
        getEvaluatorGroupFragment().onInterviewClicked(newInterview, currentInterviewIdx, newInterviewIdx);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.notes:
            {
                showNotesPopup(v);
                break;
            }
            case R.id.make_available_offline:
            {
                getState().getDownloadManager().startDownloadOrOfferDeleteIfExists(getActivity(), position, interview);
                Analytics.getInstance().logEvent(new AnalyticsEvent("Download Interview"));
                break;
            }
            case R.id.public_link:
            {
                showPublicLinkPopup(v);
                Analytics.getInstance().logEvent(new AnalyticsEvent("Share Interview"));
                break;
            }
            case R.id.assessment:
            {
                showAssessmentPopup(v);
                break;
            }
            case R.id.resume:
            {
                downloadResume();
                break;
            }
            case R.id.phone:
            {
                // Dials the trimmed number. The phone button is only shown when isCallable and
                // isValid both accepted it.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + interview.phone.trim())));
                Analytics.getInstance().logEvent(new AnalyticsEvent("Phone Pressed"));
                break;
            }
            case R.id.tags:
            {
                showTagsPopup(v);
                Analytics.getInstance().logEvent(new AnalyticsEvent("Tags Pressed"));
                break;
            }
            case R.id.document:
            {
                // Document links carry their document id in the view tag, set in
                // inflateDocumentLink.
                downloadDocument((String) v.getTag());
                break;
            }
            // The evaluation button and the feedback button open the same dialog.
            case R.id.submit_eval_button:
            case R.id.submit_feedback:
            {
                SubmitFeedbackFragment.newInstance().show(getFragmentManager(), "frag_submit_feedback");
                break;
            }
            case R.id.recommendation:
            {
                RecommendationFragment.newInstance(position.isMaybeEnabled()).show(getFragmentManager(), "frag_recommendation");
                break;
            }
            case R.id.custom_assessment:
            {
                CustomAssessmentFragment.newInstance().show(getFragmentManager(), "frag_custom_assessment");
                break;
            }
            case R.id.add_evaluator:
            {
                AddEvaluatorFragment.getInstance(position.id, interview.id).show(getFragmentManager(), "frag_add_evaluator");
                break;
            }
            case R.id.more:
            {
                showMorePopup(v);
                Analytics.getInstance().logEvent(new AnalyticsEvent("More Details Pressed"));
                break;
            }
            case R.id.status_group:
            {
                new CustomStatusFragment().show(getFragmentManager(), "frag_status");
                break;
            }
            case R.id.website:
            {
                // A blank website is ignored, and a missing app for the URL is only logged.
                if(interview.website != null && !interview.website.trim().isEmpty())
                {
                    try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(interview.website)));
                        Analytics.getInstance().logEvent(new AnalyticsEvent("Website Pressed"));
                    }
                    catch(ActivityNotFoundException e)
                    {
                        if(Log.isI) Log.i(TAG, "No activity can open the candidate website.");
                    }
                }
                break;
            }
            case R.id.session:
            {
                showSessionPopup(v);
                break;
            }
        }
    }

    private void showNotesPopup(View v)
    {
        // The helper is created once and registered so that onDestroyView dismisses it.
        if(popupHelper == null)
        {
            popupHelper = new NotesPopupHelper(v.getContext(), true, true);
            popupStateManagement.add(popupHelper);
        }
        popupHelper.setInitValues(true, true);
        // A null answer id marks these as interview-level notes, which onSyncComplete uses to
        // match comment updates.
        popupHelper.setIds(position.id, interview.id, null);
        popupHelper.setComments(interview.getComments());
        popupHelper.showPopup(v.getContext(), v, 0, 0);
    }

    private void showAssessmentPopup(View v)
    {
        if(assessmentsPopupHelper == null)
        {
            assessmentsPopupHelper = new AssessmentsPopupHelper();
            popupStateManagement.add(assessmentsPopupHelper);
        }
        assessmentsPopupHelper.update(position, interview);
        assessmentsPopupHelper.showPopup(v.getContext(), v, 0, 0);
    }

    private void showPublicLinkPopup(View v)
    {
        if(publicLinksPopupHelper == null)
        {
            publicLinksPopupHelper = new PublicLinksPopupHelper(getActivity());
            popupStateManagement.add(publicLinksPopupHelper);
        }
        publicLinksPopupHelper.update(position, interview);
        publicLinksPopupHelper.showPopup(v.getContext(), v, 0, 0);
    }

    private void showSessionPopup(View v)
    {
        if(sessionPopupHelper == null)
        {
            sessionPopupHelper = new SessionPopupHelper(getActivity(), username);
            popupStateManagement.add(sessionPopupHelper);
        }
        // Offset sideways by the candidate item width from the session label.
        int offsetX = getResources().getDimensionPixelSize(R.dimen.candidate_item_width);
        sessionPopupHelper.update(interview);
        sessionPopupHelper.showPopup(v.getContext(), v, offsetX, 0);
        // On dismiss, the selected session is read again, which may rebuild the live adapter.
        sessionPopupHelper.setOnPopupListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                if(interview != null)
                {
                    refreshSession(interview.getSessions(), listViewHeader.findViewById(R.id.header_large));
                }
            }
        });
    }

    private void showMorePopup(View v)
    {
        // A new popup is built on every call. morePopup tracks it so updateMorePopup and
        // onDestroyView can reach it.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View popupContent = inflater.inflate(R.layout.view_more, null);
        final ImageView moreView = (ImageView) v;

        moreView.setImageResource(R.drawable.ic_action_overflow_blue);

        int offsetX = (int) getResources().getDimension(R.dimen.more_offset_x);
        int offsetY = (int) getResources().getDimension(R.dimen.menu_offset_y);
        // Anchors the popup to the first visible view beside the More button.
        View parent = findFirstVisibileSibling(v);

        TextView completed = (TextView) popupContent.findViewById(R.id.completed);
        TextView invited = (TextView) popupContent.findViewById(R.id.invited);
        TextView website = (TextView) popupContent.findViewById(R.id.website);
        website.setOnClickListener(this);
        ViewUtils.loadInterviewDetailsHD(popupContent, interview, getState().getBitmapLoader());

        popupContent.findViewById(R.id.status_group).setOnClickListener(this);
        popupContent.findViewById(R.id.custom_assessment).setOnClickListener(this);

        LinearLayout documentLayout = (LinearLayout) popupContent.findViewById(R.id.documents);
        documentLayout.removeAllViews();
        if(interview.documents != null)
        {
            for(Document document : interview.documents)
            {
                // Each link is labelled with the document id, and the same id is its tag.
                View v2 = inflateDocumentLink(inflater, document.id, document.id);
                documentLayout.addView(v2);
            }
        }

        completed.setText(com.telvorio.api.utils.ViewUtils.makeDate(v.getContext(), interview.getTakenDate()));
        invited.setText(com.telvorio.api.utils.ViewUtils.makeDate(v.getContext(), interview.createDate));
        website.setText(interview.website != null ? interview.website : "");
        // INVISIBLE rather than GONE, so the popup keeps its layout when there is no website.
        website.setVisibility(ViewUtils.visOrInvis(interview.website != null && !interview.website.trim().isEmpty()));

        PopupWindow popupWindow = new PopupWindow(getActivity());
        popupWindow.setContentView(popupContent);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.text_edit_suggestions_window));
        popupWindow.setFocusable(true);
        // Focusable and outside-touchable, so a tap outside closes it and the dismiss listener
        // runs.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.showAsDropDown(parent, offsetX, offsetY);
        morePopup = popupWindow;

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // Dismissal restores the overflow icon and clears morePopup, so updateMorePopup
                // stops touching it.
                moreView.setImageResource(R.drawable.ic_action_overflow_lt);
                morePopup = null;
            }
        });
    }

    /**
     * Reloads the interview details in the More popup, if one is open.
     */
    private void updateMorePopup()
    {
        if(morePopup != null)
        {
            ViewUtils.loadInterviewDetailsHD(morePopup.getContentView(), interview, getState().getBitmapLoader());
        }
    }

    private View inflateDocumentLink(LayoutInflater inflater, String label, String docId)
    {
        View view = inflater.inflate(R.layout.view_document, null);
        TextView document = (TextView) view.findViewById(R.id.document);
        document.setText(label);
        document.setOnClickListener(this);
        document.setTag(docId);
        return view;
    }

    private void showTagsPopup(View v)
    {
        View parent = findFirstVisibileSibling(v);
        int offsetX = (int) getResources().getDimension(R.dimen.tags_offset_x);
        int offsetY = (int) getResources().getDimension(R.dimen.menu_offset_y);

        if(tagsPopupHelper == null)
        {
            tagsPopupHelper = new TagsPopupHelper((FragmentActivity) v.getContext(), false);
            popupStateManagement.add(tagsPopupHelper);
        }
        tagsPopupHelper.setDetails((ImageView) v, position.id, interview);

        tagsPopupHelper.showPopup(v.getContext(), parent, offsetX, offsetY);
        tagsPopupHelper.refreshCurrentTags();
    }

    private View findFirstVisibileSibling(View v)
    {
        // Returns the first VISIBLE child of v's parent. If none is visible, the last child is
        // returned.
        ViewGroup parent = (ViewGroup) v.getParent();
        View sibling = null;
        for(int i = 0; i < parent.getChildCount(); i++)
        {
            sibling = parent.getChildAt(i);
            if(sibling.getVisibility() == View.VISIBLE)
            {
                break;
            }
        }
        return sibling;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
    {
        // Only changes made by the user send requests; ratings set from code reach this listener
        // with fromUser false.
        if(fromUser)
        {
            AnalyticsEvent event = new AnalyticsEvent("Rating");
            event.addProperty("Scope", "Per Candidate");
            event.addProperty("Location", "Evaluator");
            Analytics.getInstance().logEvent(event);

            // An evaluator not yet assigned to the interview is first added to it. Both requests
            // go in one compound request, add first.
            boolean alreadyAssigned = interview.myEvaluation != null && interview.myEvaluation.isAssigned;
            if(alreadyAssigned)
            {
                SyncRequester requester = getSyncService();
                requester.addSyncRequest(new RatingInterviewSyncRequest(position.id, interview.id, rating));
            }
            else
            {
                CompoundSyncRequest request = new CompoundSyncRequest();
                request.addRequest(new AddEvaluatorSyncRequest(position.id, interview.id, getState().getGraph().getUser()));
                request.addRequest(new RatingInterviewSyncRequest(position.id, interview.id, rating));
                getSyncService().addSyncRequest(request);
            }
        }
    }

    private void downloadResume()
    {
        Analytics.getInstance().logEvent(new AnalyticsEvent("Resume Viewed"));
        String resumeId = interview.resumeId;
        // The endpoint is built from the host and the resume id, and the resume id is also the
        // download title.
        String endpoint = Endpoints.resumeUrl(getState().getHost(), resumeId);
        downloadUrl(endpoint, interview.resumeId);
    }

    private void downloadDocument(String documentId)
    {
        Analytics.getInstance().logEvent(new AnalyticsEvent("Document Viewed"));
        String endpoint = Endpoints.documentUrl(getState().getHost(), documentId);
        downloadUrl(endpoint, documentId);
    }

    @SuppressWarnings("unused")
    private void goToPublicLink(String url)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private boolean isCallable()
    {
        // No interview or no phone number means the phone button stays hidden.
        if(interview == null || interview.phone == null) return false;
        return Utils.isCallable(getActivity(), interview.phone);
    }

    /**
     * Supports both Bearer auth and cookie auth.
     * @param url the url to download
     * @param fileName the title of the download
     */
    private void downloadUrl(String url, final String fileName)
    {
        // Used in both branches: the cookie branch enqueues directly, and the bearer branch
        // enqueues the redirect target.
        final DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        // cookie auth
        HttpConnectionNetworkContext context = AppInfoProvider.getNetworkContext();
        // Cookies are read up front but used only in the cookie branch.
        List<HttpCookie> cookies = context.getCookieManager().getCookieStore().getCookies();

        // bearer token auth
        if(context.getAuthToken() != null && !context.getAuthToken().isEmpty())
        {
            // Redirects are not followed, so the response's Location header, not its body, is what
            // gets downloaded.
            OkHttpClient client = new OkHttpClient.Builder().followRedirects(false)
                                                            .followSslRedirects(false)
                                                            .build();

            Request request = new Request.Builder().url(url)
                                                   .addHeader("Authorization", "Bearer " + context.getAuthToken())
                                                   .build();
            // OkHttp runs these callbacks off the main thread, so toasts are posted to the UI
            // thread and skipped once the fragment has no activity.
            client.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    final Activity activity = getActivity();
                    if(activity == null) return;
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(activity, "Document download failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    try
                    {
                        // Only a redirect counts as success. Any other response, 200 included,
                        // shows the failure toast.
                        if(response.isRedirect())
                        {
                            // enqueue in DownloadManager
                            String fileUrl = response.header("Location");
                            // The redirect target is enqueued without the Authorization header.
                            DownloadManager.Request fileRequest = new DownloadManager.Request(Uri.parse(fileUrl));
                            fileRequest.setTitle(fileName);
                            fileRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            manager.enqueue(fileRequest);
                        }
                        else
                        {
                            final Activity activity = getActivity();
                            if(activity == null) return;
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(activity, "Document download failed", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    finally
                    {
                        // The body is closed in both cases, including after an exception.
                        response.body().close();
                    }
                }
            });
        }
        else  // cookie and CSRF auth
        {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);

            // auth cookies
            if(!cookies.isEmpty())
            {
                CookieSyncManager.createInstance(getActivity());
                String cookieString = null;
                // Joins cookies as name=value pairs separated by "; ". For example, cookies a=1
                // and b=2 give "a=1; b=2".
                for (HttpCookie cookie : cookies)
                {
                    String prefix = "";
                    if (cookieString != null)
                    {
                        prefix = cookieString + "; ";
                    }
                    cookieString = prefix + cookie.getName() + "=" + cookie.getValue();
                }
                request.addRequestHeader("Cookie", cookieString);
            }
            if(context.getCsrfToken() != null && !context.getCsrfToken().isEmpty())
            {
                // A non-empty CSRF token is sent along with the cookies.
                request.addRequestHeader("X-CSRFToken", context.getCsrfToken());
            }

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            manager.enqueue(request);
        }

        // Shown at once in both branches, before the bearer request has answered, so a failure
        // toast can follow it.
        Toast.makeText(getActivity(), getString(R.string.download_started_), Toast.LENGTH_SHORT).show();
    }

    private boolean isValid(String resumeId)
    {
        // Used for resume ids and phone numbers alike: valid means non-null and non-empty.
        return resumeId != null && !resumeId.isEmpty();
    }

    /**
     * The common surface that refresh, refreshAutoPlay and onSyncComplete use on both adapter
     * kinds. setAnswers gets the session for live answers and null for interview answers.
     */
    public interface EvaluatorAdaptorInterface
    {
        void setSections(Section[] sections);

        void setQuestions(Question[] questions);

        void setAnswers(Section[] sections, Question[] questions, Answer[] answer, Session session);

        void setComments(String positionId, String interviewId, String answerId, JSONifiableArray<Comment> array);

        void autoPlay(int questionIdx);

        void setSyncService(SyncRequester sync);

        void notifyDataSetChanged();
    }
}
