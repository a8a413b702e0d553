/*
 * Shows a single-choice dialog for the current user's recommendation on the interview selected in
 * the UI state, with the stored decision preselected. When OK is pressed, onClick turns the
 * checked row into an API code, writes it into the in-memory interview's evaluation through
 * setDecision, logs an analytics event and queues sync requests. The long labels shown in the
 * list, the short labels in localizedDecisions and the codes yes, no and maybe all share row
 * positions 0, 1 and 2. Cancel closes the dialog and changes nothing.
 */
package com.telvorio.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.ListView;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.manager.R;
import com.telvorio.manager.services.requests.AddEvaluatorSyncRequest;
import com.telvorio.manager.services.requests.CompoundSyncRequest;
import com.telvorio.manager.services.requests.RecommendationSyncRequest;

import java.util.Arrays;

public class RecommendationFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
	
	/**
	 * Argument key; when the key is absent, isMaybeEnabled treats the maybe choice as shown.
	 */
	public static final String ARG_HAS_MAYBE = "arg_has_maybe";

	/**
	 * Short labels filled in onCreateDialog; onClick indexes them by the checked row and sends the
	 * label along with the API code.
	 */
	String[] localizedDecisions;

	/**
	 * The flag is kept in the fragment arguments rather than a field, so it is still there when
	 * the fragment is re-created.
	 */
	public static RecommendationFragment newInstance(boolean hasMaybe) {
		RecommendationFragment frag = new RecommendationFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_HAS_MAYBE, hasMaybe);
		frag.setArguments(args);
		return frag;
	}
	
	public boolean isMaybeEnabled() {
		return getArguments().getBoolean(ARG_HAS_MAYBE, true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both the dialog and the undecided label are resolved through the fragment's theme.
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), getTheme() );

		String previous = getDecision(ctw);

		String[] originalRecommendations = getResources().getStringArray(R.array.recommendations);
		localizedDecisions = getResources().getStringArray(R.array.recommendations_short);
		// Without maybe, only the last long label is dropped, so maybe has to be the last entry,
		// which matches row 2 in onClick.
		if (!isMaybeEnabled()) {
			originalRecommendations = Arrays.copyOfRange(originalRecommendations, 0, originalRecommendations.length - 1);
		}
		
		int checkedItem = getRecommendationIdx(previous, originalRecommendations);

		AlertDialog dialog = new AlertDialog.Builder(ctw)
			.setTitle(R.string.recommendation)
			.setSingleChoiceItems(originalRecommendations, checkedItem, null)
			.setPositiveButton(android.R.string.ok, this)
			.setNegativeButton(android.R.string.cancel, this)
			.create();

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	/**
	 * Returns the stored decision code, or the localized undecided text when the interview, its
	 * evaluation or its decision is missing.
	 */
	private String getDecision(Context context) {
		String code = getUiState().getSelectedInterview();
		Interview iv = getGraph().getInterview(code);
		String result;
		if (iv == null || iv.myEvaluation == null || iv.myEvaluation.decision == null) {
			result = context.getString(R.string.undecided);
		} else {
			result = iv.myEvaluation.decision;
		}
		return result;
	}
	
	/**
	 * Writes into the graph's interview object and creates an empty Evaluation when there is none;
	 * it does nothing when no interview is selected or found.
	 */
	private void setDecision(String decision) {
		String code = getUiState().getSelectedInterview();
		Interview iv = getGraph().getInterview(code);
		if (iv == null) {
			return;
		}
		if (iv.myEvaluation == null) {
			iv.myEvaluation = new Evaluation(null);
		}
		iv.myEvaluation.decision = decision;
	}

	/**
	 * The known codes map straight to rows 0 to 2, ignoring case. Any other text, such as the
	 * undecided label, is compared with the shown labels and the last match wins; with no match,
	 * row 0 is preselected.
	 */
	private int getRecommendationIdx(String previous,
			String[] originalRecommendations) {
		if ("yes".equalsIgnoreCase(previous)) {
			return 0;
		} else if ("no".equalsIgnoreCase(previous)) {
			return 1;
		} else if ("maybe".equalsIgnoreCase(previous)) {
			return 2;
		} else {
			int i = 0;
			for (int j = 0; j < originalRecommendations.length; j++) {
				if (originalRecommendations[j].equalsIgnoreCase(previous)) {
					i = j;
				}
			}
			return i;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only OK acts; Cancel also routes here but leaves everything unchanged.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			String positionCode = getUiState().getSelectedPosition();
			String interviewCode = getUiState().getSelectedInterview();
			Interview interview = getGraph().getInterview(interviewCode);
			String[] items = localizedDecisions;
			AlertDialog alertDialog = (AlertDialog) dialog;
			ListView lv = alertDialog.getListView();
			// The checked row comes from the dialog's list, which starts at the preselected row,
			// so a row is checked when OK is pressed.
			int selected = lv.getCheckedItemPosition();
			String localizedDecision = items[selected];
			String apiDecision = "";
			switch (selected) {
			case 0:
				apiDecision = "yes";
				break;
			case 1:
				apiDecision = "no";
				break;
			case 2:
				apiDecision = "maybe";
				break;
			}

			// The local model takes the new decision before any request is queued, so the graph
			// holds it before the server is told.
			setDecision(apiDecision);
			
			AnalyticsEvent event = new AnalyticsEvent("Recommendation");
			Analytics.getInstance().logEvent(event);
			
			// When the interview, its evaluation or the assigned flag is missing, a compound
			// request first adds the user as an evaluator and then sends the recommendation, in
			// that order.
			if (interview == null || interview.myEvaluation == null
					|| !interview.myEvaluation.isAssigned) {
				// Also add as an evaluator
				CompoundSyncRequest req = new CompoundSyncRequest();

				AddEvaluatorSyncRequest addReq = new AddEvaluatorSyncRequest(
						interviewCode, positionCode, getGraph().getUser());
				req.addRequest(addReq);
				RecommendationSyncRequest recReq = new RecommendationSyncRequest(
						positionCode, interviewCode, apiDecision.toLowerCase(),
						localizedDecision);
				req.addRequest(recReq);

				getSyncService().addSyncRequest(req);
			} else {
				// The user is already an assigned evaluator, so only the recommendation is sent.
				RecommendationSyncRequest recReq = new RecommendationSyncRequest(
						positionCode, interviewCode, apiDecision.toLowerCase(),
						localizedDecision);
				getSyncService().addSyncRequest(recReq);
			}
		}
	}
	
}
