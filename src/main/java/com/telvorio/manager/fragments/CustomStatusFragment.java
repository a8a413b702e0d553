/*
 * Shows a single-choice dialog of the account's custom states, led by an "unassign" row and drawn
 * with a status icon on each row, with the interview's current state preselected. OK assigns the
 * chosen state, or null, to the selected interview, logs an analytics event and queues a
 * CustomStatesPostRequest. The customStates list built in onCreateDialog fixes the row order that
 * both the adapter and onClick index into.
 */
package com.telvorio.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.requests.CustomStatesPostRequest;
import com.telvorio.manager.views.ViewUtils;

import java.util.ArrayList;
import java.util.Map;

public class CustomStatusFragment extends BaseDialogFragment implements
		DialogInterface.OnClickListener {

	/**
	 * Copy of the map's values in iteration order; list row i shows customStates.get(i - 1).
	 */
	ArrayList<Interview.CustomState> customStates;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context contextHack = new ContextThemeWrapper(getActivity(),
				getTheme());
		AppState appState = AppState.getInstance();

		// The interview lookup is dereferenced directly, so a selected interview must exist when
		// the dialog is built.
		Interview.CustomState customState = getCustomStatus(getInterview());
		Map<?, Interview.CustomState> customStatesHash = appState.getGraph().getAccount().getCustomStates().get();
		customStates = new ArrayList<Interview.CustomState>(customStatesHash.values());

		int selected = 0;
		// Sized from the map, which has the same count as the list copied from it, plus one for
		// "unassign".
		String[] s = new String[customStatesHash.size() + 1];
		s[0] = contextHack.getString(R.string.unassign_status);
		int i = 1;
		for (Interview.CustomState customStateTemp : customStates) {
			s[i] = customStateTemp.name;
			// Matches by id; a null current state leaves selected at 0, the unassign row.
			if (customState != null && customStateTemp.id.equals(customState.id)) {
				selected = i;
			}
			i++;
		}

		contextHack.getPackageName();
		// Uses a custom row layout, and the label strings go into the view with id
		// dialog_list_item_title.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(contextHack, R.layout.view_single_custom_status,
				R.id.dialog_list_item_title, s) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				// Shifts past the unassign row. Example: position 3 shows customStates.get(2);
				// position 0 gives -1, so a null state is passed for the unassign icon.
				int updatedPosition = position - 1;
				TextView tv = (TextView) view.findViewById(R.id.custom_status_icon);
				Interview.CustomState customStateTemp = null;
				if (updatedPosition >= 0 && updatedPosition < customStates.size()) {
					customStateTemp = customStates.get(updatedPosition);
				}
				ViewUtils.initViewForCustomStatus(null, tv, customStateTemp);

				return view;
			}
		};

		// A null item listener means a tap only checks the row; onClick reads the checked
		// position.
		Dialog dialog = new AlertDialog.Builder(contextHack)
				.setTitle(R.string.status)
				.setSingleChoiceItems(adapter, selected, null)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this).create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	private Interview.CustomState getCustomStatus(Interview interview) {
		return interview.customState;
	}

	private void setCustomStates(Interview interview, Interview.CustomState customState) {
		interview.customState = customState;
	}

	private Position getPosition() {
		String positionId = getUiState().getSelectedPosition();
		Position position = getGraph().getPosition(positionId);
		if (position == null) {
			return null;
		} else {
			return position;
		}
	}

	private Interview getInterview() {
		String interviewId = getUiState().getSelectedInterview();
		return getGraph().getInterview(interviewId);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Subtracts the unassign row: it yields -1, and no checked row yields -2; both keep
			// customState null.
			int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition() - 1;
			Interview.CustomState customState = null;

			if (index >= 0) {
				customState = customStates.get(index);
			}

			// Logged on every OK, whether a state is set or cleared.
			Analytics.getInstance().logEvent(new AnalyticsEvent("Custom Status Set"));

			// Updates the in-memory interview before queueing the request; getInterview resolves
			// the current UI selection on each call.
			setCustomStates(getInterview(), customState);
			getSyncService().addSyncRequest(
					new CustomStatesPostRequest(getPosition(), getInterview(), customState));
		}
	}

}
