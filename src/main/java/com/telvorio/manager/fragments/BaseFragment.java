/*
 * Base for plain fragments that gives subclasses shortcuts to the AppState singleton and its
 * graph, UI state and sort mode. Unlike BaseDialogFragment, it does not check that the fragment is
 * attached.
 */
package com.telvorio.manager.fragments;

import android.support.v4.app.Fragment;

import com.telvorio.api.model.evaluator.sorted.SortMode;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.UiState;

public class BaseFragment extends Fragment {

	protected AppState getState() {
		return AppState.getInstance();
	}

	protected JsonGraph getGraph() {
		return getState().getGraph();
	}

	protected UiState getUiState() {
		return getState().getUiState();
	}

	protected SortMode getSortMode() {
		return getState().getSortMode();
	}

	/**
	 * Passes the reversed flag straight to AppState, which chooses the mode.
	 */
	protected SortMode getSortMode(boolean reversed) {
		return getState().getSortMode(reversed);
	}

	public interface BackStealer {
		public boolean onBackPressed();
	}
}
