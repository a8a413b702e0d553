/*
 * Shows the interviews of the position selected in the UI state, inside an EvaluatorGroupFragment.
 * makeInitialRequests queues the interview and position syncs, and onSyncComplete reacts according
 * to the type of the modified object. refreshAll reads the sorted interviews from the graph,
 * creates or updates the adapter, reapplies the group's filter and adds or removes a load-more
 * footer. A row tap either fetches the next page (the footer) or records the selected index and
 * notifies the group fragment. Animation and cross-fade calls are kept in fields so that an
 * adapter created later gets the same settings.
 */
package com.telvorio.manager.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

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
import com.telvorio.manager.R;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.model.SortedInterviews;
import com.telvorio.manager.model.SortedPositions;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.services.requests.BaseSyncRequest;
import com.telvorio.manager.services.requests.InterviewsSyncRequest;
import com.telvorio.manager.services.requests.SinglePositionSyncRequest;
import com.telvorio.manager.views.SinglePositionAdapter;
import com.telvorio.manager.views.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SinglePositionFragment extends SyncFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String TAG = "SinglePositionFragment";

	private static final String ARG_SHOW_BACK = "show_back";

	@Bind(R.id.listView)   ListView listView;
	@Bind(R.id.left_arrow) View     leftArrow;
	@Bind(R.id.left_arrow_group) View leftArrowGroup;

	/**
	 * Created by the first refreshAll that has a bound list view, then reused with new interview
	 * lists.
	 */
	private SinglePositionAdapter adapter;
	/**
	 * Row view in listView to load more data from server
	 */
	private View loadMoreView;

	/**
	 * The last value passed to onAnimationStarted, reset to zero by onAnimationFinished; it is
	 * applied to the adapter when the adapter is created.
	 */
	private int numAnimatingCircles = 0;
	/**
	 * The last cross-fade amount; setCrossFade applies it once the adapter exists.
	 */
	private float fadeAmount = 0f;
	/**
	 * Set on attach and cleared by the first refreshAll that reaches the sorting step, so only
	 * that call passes true to getSortMode.
	 */
	private boolean isRefreshDesired = true;
	/**
	 * Set when the load-more row is tapped, so the next adapter update keeps the scroll position
	 * instead of jumping to the selected row; cleared after one update.
	 */
	private boolean supressIndexRefresh = false;

	/**
	 * The argument stores the inverse of hideBack.
	 */
	public static final SinglePositionFragment getInstance(boolean hideBack) {
		SinglePositionFragment f = new SinglePositionFragment();
		boolean show = !hideBack;
		Bundle b = new Bundle();
		b.putBoolean(ARG_SHOW_BACK, show);
		f.setArguments(b);
		return f;
	}

	/**
	 * Counts as available when detached and as not available when no position is found; otherwise
	 * data is available once the position's first interview load has finished.
	 */
	@Override
	protected boolean isDataAvailable() {
		if (getActivity() == null) {
			return true;
		}
		Position pos = getState().getGraph().getPosition(getUiState().getSelectedPosition());
		if (pos == null) {
			return false;
		}
		return !getGraph().getSortedLists().getSortedInterviews(pos).isLoadingForFirstTime();
	}

    /**
     * True when detached or when no position is found; otherwise true only when the sorted
     * interviews' end index is above 0, so an end index of 0 gives false.
     */
    public boolean hasDataForEmptyView() {
		if (getActivity() == null) {
			return true;
		}
		Position pos = getState().getGraph().getPosition(getUiState().getSelectedPosition());
		if (pos == null) {
			return true;
		}

		return getState().getGraph().getSortedLists().getSortedInterviews(pos).getEndIndex() <= 0 ? false : true;
	}

	/**
	 * Defaults to true when detached or when no position is found; otherwise the position decides,
	 * based on the graph's features.
	 */
	private boolean isAddButtonEnabled() {
		if (getActivity() == null) {
			return true;
		}
		Position pos = getGraph().getPosition(getUiState().getSelectedPosition());
		if (pos == null) {
			return true;
		}
		return pos.isAddButtonEnabled(getGraph().getFeatures());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		isRefreshDesired = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_candidate_list, container, false);
		ButterKnife.bind(this, result);

		// Inflated with the list as parent for its layout parameters but not attached; refreshAll
		// adds it as a footer when more interviews exist online.
		loadMoreView = LayoutInflater.from(getActivity()).inflate(R.layout.view_load_more, listView, false);

		// Picasso requests tagged list_view_image resume when the list is idle or being
		// touch-scrolled, and pause in any other state, such as a fling. The analytics event is
		// logged on every state change except the change to idle.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				boolean resumeImageParsing = true;
				Picasso p = AppState.getInstance().getPicasso();
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					p.resumeTag("list_view_image");
					resumeImageParsing = false;
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					p.resumeTag("list_view_image");
				} else {
					p.pauseTag("list_view_image");
				}
				if (resumeImageParsing) {
					AnalyticsEvent event = new AnalyticsEvent("Candidates Scrolled");
					Analytics.getInstance().logEvent(event);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});

		// The empty view is built only when the group fragment and its view both exist; when there
		// is no back button, its padding is removed.
		boolean hideButton = !isShowBackEnabled();
		EvaluatorGroupFragment groupFragment = getEvaluatorGroupFragment();
		if (groupFragment != null) {
			View groupView = groupFragment.getView();
			if (groupView != null) {
				boolean addVisible = isAddButtonEnabled();
				View empty = ViewUtils.initEmptyViewNoCandidateWithOffline(getActivity(), groupView,
                        hasDataForEmptyView(), addVisible, getUiState().getShowOnlySavedInterviews());
				if (hideButton) {
					empty.setPadding(0, 0, 0, 0);
				}
				listView.setEmptyView(empty);
			}
		}

		leftArrowGroup.setVisibility(isShowBackEnabled() ? View.VISIBLE : View.GONE);
		leftArrow.setOnClickListener(this);

		// Here refreshAll runs with an activity attached, so it loads data unless no position is
		// selected.
		refreshAll();
		return result;
	}

	public boolean isShowBackEnabled() {
		// False when there are no arguments; true when the arguments lack the key.
		return getArguments() != null && getArguments().getBoolean(ARG_SHOW_BACK, true);
	}

	/**
	 * Returns early when detached, when no position is selected or found, or when the list view is
	 * not yet bound.
	 */
	public void refreshAll() {
		Activity activity = getActivity();
		if (activity == null) {
			// Data will be loaded in onCreateView
			return;
		}
		showProgressBarIfDataIsNotReady();

		AppState state = getState();
		UiState uiState = state.getUiState();

		JsonGraph graph = state.getGraph();
		Position pos = graph.getPosition(uiState.getSelectedPosition());
		if (pos == null) {
			return;
		}
		
		if (listView == null) {
			if (Log.isW) {
				Log.v(TAG, "Cannot refresh listview, not initialized.");
			}
			return;
		}

		refreshEmptyMessage(activity);

		activity.getActionBar().setTitle(pos.title);

		ComparatorUtils.SortType interviewSorting = getUiState().getInterviewSorting();
		
		SortedInterviews sortedObject = graph.getSortedLists().getSortedInterviews(pos);
		// isRefreshDesired is passed once and then cleared.
		List<Interview> interviews = graph.getSortedLists().getSortedInterviews(pos, interviewSorting, getSortMode(isRefreshDesired));
		isRefreshDesired = false;

		// The first refresh builds the adapter and restores the selected row, the disabled-image
		// count and the fade amount. Later refreshes swap in the new list and scroll to the
		// selected row, unless a load-more tap suppressed that.
		if (adapter == null) {
			adapter = new SinglePositionAdapter(activity, this, interviews, state.getBitmapLoader());
			adapter.disableImages(numAnimatingCircles);
			adapter.setSelection(uiState.getSelectedInterviewIdx());
			listView.setOnItemClickListener(this);
			// One dp in pixels, rounded to the nearest whole number: 2.625 becomes 3.
			listView.setDividerHeight((int) (getResources().getDimension(R.dimen.dp_1) + 0.5f));
			listView.setAdapter(adapter);
			setCrossFade(fadeAmount);
		} else {
			adapter.setInterviews(interviews);
			if (!supressIndexRefresh) {
				refreshIndex();
			}
			supressIndexRefresh = false;
		}

		// The group fragment's current filter text is applied again to the new data.
		adapter.getFilter().filter(this.getEvaluatorGroupFragment().filter);

		boolean hasMoreObjectsOnline = sortedObject.hasMoreObjectsOnline();
		int items = listView.getFooterViewsCount();

		// Checking the footer count stops the load-more row from being added twice or removed when
		// it is not there.
		if (hasMoreObjectsOnline && items == 0) {
			listView.addFooterView(loadMoreView);
		} else if (!hasMoreObjectsOnline && items > 0) {
			listView.removeFooterView(loadMoreView);
		}
	}

	/**
	 * Reconfigures the list's current empty view with the same inputs that were used to build it.
	 */
	private void refreshEmptyMessage(Context context) {
        ViewUtils.initEmptyViewNoCandidateWithOffline(context, listView.getEmptyView(), hasDataForEmptyView(),
                isAddButtonEnabled(), getUiState().getShowOnlySavedInterviews());
	}

	/**
	 * Ignores updates when detached or when no position is selected. Changes to an interview list
	 * refresh the view only when they belong to the selected position. A changed Interview redraws
	 * just its own row, found by id, and a changed Position rebuilds the options menu and the
	 * empty text.
	 */
	@Override
	public void onSyncComplete(SyncComplete update) {
		hideProgressBarIfDataIsReady();

		Activity activity = getActivity();
		String selectedPosition;
		if (activity != null) {
			selectedPosition = getState().getUiState().getSelectedPosition();
		} else {
			selectedPosition = null;
		}
		if (selectedPosition == null) {
			return;
		}
		Object object = update.getModifiedObject();
		
		if (object instanceof SortedPositions) {
			refreshAll();
			
		} else if (object instanceof SortedInterviews) {
			SortedInterviews si = (SortedInterviews) object;
			if (selectedPosition.equals(si.getPosition().id)) {
				refreshAll();
				if (listView != null) {
					refreshEmptyMessage(activity);
				}
			}

		} else if (object instanceof Interview) {
			Interview iv = (Interview) object;
			ViewUtils.refreshSingle(listView, iv.id);
			
		} else if (object instanceof Position) {
			activity.invalidateOptionsMenu();
			if (listView != null) {
				refreshEmptyMessage(activity);
			}
		}
	}

	/**
	 * Returns true only when the selected position is found, after queuing both the interview list
	 * request and the position request.
	 */
	@Override
	public boolean makeInitialRequests(SyncRequester requester) {
		Position pos = getGraph().getPosition(getState().getUiState().getSelectedPosition());
		if (pos != null) {
			requester.addSyncRequest(new InterviewsSyncRequest(pos, getGraph().getSortedLists()));
			SinglePositionSyncRequest posReq = new SinglePositionSyncRequest(pos.id);
			requester.addSyncRequest(posReq);

			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions from the adapter's count onward belong to the footer: with 20 interviews,
		// position 20 is the load-more row. Tapping it queues the next page at UI-waiting
		// priority.
		if (position >= adapter.getCount()) {
			Position pos = getState().getGraph().getPosition(getUiState().getSelectedPosition());
			if (pos != null) {
				getSyncService().addSyncRequest(new InterviewsSyncRequest(pos, getState().getGraph().getSortedLists(), SortedInterviews.NUMBER_PER_REQUEST, BaseSyncRequest.PRIORITY_UI_WAITING));
				supressIndexRefresh = true;
			}
		} else {
			EvaluatorGroupFragment parentFragment = getEvaluatorGroupFragment();
            // The previous index is read before the new one is stored, so the group fragment
            // receives both.
            int prevIndex = getUiState().getSelectedInterviewIdx();
			getUiState().setSelectedInterviewIdx(position);
			refreshIndex();

			parentFragment.onInterviewClicked((Interview) parent.getItemAtPosition(position), prevIndex, position);
		}
	}

	public void onFilterChanged(String query) {
		if (adapter != null) {
			adapter.getFilter().filter(query);
		}
	}

	public void onAnimationStarted(int selectedIndex) {
		numAnimatingCircles = selectedIndex;
		if (adapter != null) {
			adapter.disableImages(selectedIndex);
		}
	}

	/**
	 * Prefers an EvaluatorGroupFragment in R.id.container; otherwise it casts the parent fragment.
	 */
	private EvaluatorGroupFragment getEvaluatorGroupFragment() {
		EvaluatorGroupFragment groupFragment;

        Fragment possibleFragment = getFragmentManager().findFragmentById(R.id.container);
        groupFragment = possibleFragment instanceof EvaluatorGroupFragment ? (EvaluatorGroupFragment) possibleFragment : null;

		if (groupFragment == null) {
			groupFragment = (EvaluatorGroupFragment) getParentFragment();
		}

		return groupFragment;
	}
	
	/**
	 * Undoes onAnimationStarted: removes the animated view and turns images back on.
	 */
	public void onAnimationFinished(ViewGroup animationParent, View animationView) {
		animationParent.removeView(animationView);
		numAnimatingCircles = 0;
		if (adapter != null) {
			adapter.enableImages();
		}
	}

	/**
	 * The amount is stored even when there is no adapter. The loop covers every item, but
	 * getChildAt returns only laid-out rows and null past them, which is why each view is checked
	 * for null.
	 */
	public void setCrossFade(float fadeAmount) {
		this.fadeAmount = fadeAmount;
		if (adapter == null) {
			return;
		}
		adapter.setCrossFade(fadeAmount);
		if (listView != null) {
			for (int i = 0; i < listView.getCount(); i++) {
				View view = listView.getChildAt(i);
				if (view != null) {
					adapter.setCrossFadeOnView(fadeAmount, view);
				}
			}
		}
	}

	/**
	 * The back arrow takes the group fragment back to its first page.
	 */
	private void onBackPressed() {
		EvaluatorGroupFragment groupFragment = getEvaluatorGroupFragment();
		groupFragment.goToPage(0);
	}

	public void refreshIndex() {
		int currentIndex = getUiState().getSelectedInterviewIdx();
		if (adapter != null) {
			adapter.setSelection(currentIndex);
		}
		
		if (listView != null) {
			int firstVisible = listView.getFirstVisiblePosition();
			int lastVisible = listView.getLastVisiblePosition();
			
			// The distances count rows outside the visible range: with rows 5 to 10 visible, index
			// 11 gives distanceBelow 1 and scrolls smoothly, while index 20 gives 10 and jumps.
			int distanceAbove = Math.max(firstVisible - currentIndex, 0);
			int distanceBelow = Math.max(currentIndex - lastVisible, 0);
			
			if (distanceAbove <= 1 && distanceBelow <= 1) {
				// Only scroll if we're one off.
				listView.smoothScrollToPosition(currentIndex);
			} else {
				// Otherwise jump like normal
				listView.setSelection(currentIndex);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Only the left arrow is handled.
		int thisID = view.getId();
		if (thisID == R.id.left_arrow) {
			onBackPressed();
		}
	}

	@Override
	protected String getDataAvailableTag() {
		return "frag_single_position";
	}

}
