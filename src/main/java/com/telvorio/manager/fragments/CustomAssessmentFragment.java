/*
 * Shows a single-choice dialog listing the selected position's custom assessment options after a
 * leading "none" entry, with the selected interview's current choice preselected. Clicking a list
 * item only moves the check mark. OK writes the result into the in-memory interview evaluation and
 * queues a CustomAssessmentSyncRequest. onCreateDialog fills the options field and onClick reads
 * it, so list row n always maps to options[n - 1]. Cancel leaves the model and the server
 * untouched.
 */
package com.telvorio.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.R;
import com.telvorio.manager.services.requests.CustomAssessmentSyncRequest;

public class CustomAssessmentFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Fallback returned by getCustomAssessment when the interview has no evaluation entry. Its
	 * null option id matches no option, so the dialog preselects row 0, "none".
	 */
	public Evaluation.CustomAssessment noneAssessment;
	/**
	 * Captured in onCreateDialog and read again in onClick, so the checked row can be mapped back
	 * to an option id.
	 */
	Position.CustomAssessmentOption[] options;

	public static CustomAssessmentFragment newInstance() {
		CustomAssessmentFragment f = new CustomAssessmentFragment();
		f.setArguments(new Bundle());
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Must be assigned before getCustomAssessment runs below, because that method returns this
		// field when no evaluation exists.
		noneAssessment = new Evaluation.CustomAssessment(null);
		noneAssessment.customAssessmentId = null;
		noneAssessment.customAssessmentOptionId = null;

		Position p = getPosition();
		String title = p.getCustomAssessment().name;
		options = p.getCustomAssessment().options;

		// Comes from the first evaluation entry, or is null through noneAssessment.
		String selectedOptionId = getCustomAssessment().customAssessmentOptionId;

		// Example: with three options the array has four labels, "none" plus the three values; if
		// the stored id equals options[1].id, selected becomes 2.
		int selected = 0;
		String[] s = new String[options.length + 1];
		s[0] = getString(R.string.none);

		for (int i = 0; i < options.length; ++i) {
			s[i + 1] = options[i].value;
			// Calls equals on the option's id, so a null selectedOptionId gives false instead of
			// throwing.
			if (options[i].id.equals(selectedOptionId)) {
				selected = i + 1;
			}
		}

		// Wraps the activity in the fragment's theme so the dialog is styled by getTheme().
		final Context contextHack = new ContextThemeWrapper(getActivity(),
				getTheme());
		// The item listener is null, so tapping a row only checks it; the choice is read from the
		// list view when OK is pressed.
		Dialog dialog = new AlertDialog.Builder(contextHack).setTitle(title)
				.setSingleChoiceItems(s, selected, null)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this).create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Both lookups resolve the ids held in the UI state at call time, not ids saved when the
	 * dialog opened.
	 */
	private Position getPosition() {
		String positionId = getUiState().getSelectedPosition();
		return getGraph().getPosition(positionId);
	}

	private Interview getInterview() {
		String interviewId = getUiState().getSelectedInterview();
		return getGraph().getInterview(interviewId);
	}

	/**
	 * Only the first entry of customAssessmentEvaluations is treated as this user's assessment.
	 */
	private Evaluation.CustomAssessment getCustomAssessment() {
		Interview interview = getInterview();

		if (interview != null
				&& interview.myEvaluation != null
				&& interview.myEvaluation.customAssessmentEvaluations.length != 0) {
			return interview.myEvaluation.customAssessmentEvaluations[0];
		}
		return noneAssessment;
	}

	/**
	 * Changes only index 0, first growing an empty array to length one. It writes nothing when the
	 * evaluation or its array is null. Entries past index 0 are kept.
	 */
	private void setMyAssessment(String optionId) {
		String interviewId = getUiState().getSelectedInterview();
		Interview interview = getGraph().getInterview(interviewId);
		if (interview != null && interview.myEvaluation != null
				&& interview.myEvaluation.customAssessmentEvaluations != null) {
			if (interview.myEvaluation.customAssessmentEvaluations.length == 0) {
				interview.myEvaluation.customAssessmentEvaluations = new Evaluation.CustomAssessment[1];
			}
			interview.myEvaluation.customAssessmentEvaluations[0] = new Evaluation.CustomAssessment(
					null);
			interview.myEvaluation.customAssessmentEvaluations[0].customAssessmentId = getPosition()
					.getCustomAssessment().id;
			interview.myEvaluation.customAssessmentEvaluations[0].customAssessmentOptionId = optionId;
		}
	}
	
	/**
	 * Replaces the array with an empty one, so later calls to getCustomAssessment fall back to
	 * noneAssessment.
	 */
	private void deleteMyAssessment(String optionId) {
		String interviewId = getUiState().getSelectedInterview();
		Interview interview = getGraph().getInterview(interviewId);
		if (interview != null && interview.myEvaluation != null
				&& interview.myEvaluation.customAssessmentEvaluations != null) {
			interview.myEvaluation.customAssessmentEvaluations = new Evaluation.CustomAssessment [0];
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button, such as cancel, leaves the model and the sync queue alone.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			String positionId = getUiState().getSelectedPosition();
			String interviewId = getUiState().getSelectedInterview();
			int index = ((AlertDialog) dialog).getListView()
					.getCheckedItemPosition();   // item 0 is "none", options start at 1
			String assessmentId = getPosition().getCustomAssessment().id;
			String assessmentOptionId = null;
			// Row 0 ("none") and -1 (no row checked) both take the delete path and send a null
			// option id.
			if (index > 0) {
                assessmentOptionId = options[index - 1].id;
                setMyAssessment(assessmentOptionId);
            } else {
                deleteMyAssessment(null);
            }
			// Queued for both outcomes after the local model changes; a null assessmentOptionId
			// stands for clearing the assessment.
			getSyncService()
			.addSyncRequest(
					new CustomAssessmentSyncRequest(positionId, interviewId, assessmentId,
							assessmentOptionId));
		}
	}

}
