/*
 * Shows a single-choice dialog of sort orders and reports the confirmed choice to another fragment
 * found by its tag. getInstance stores the option group, requester tag and previous sort type in
 * the arguments bundle. onCreateDialog builds the option array for that group, labels each entry
 * and pre-checks the previous choice. On the positive button, onClick maps the checked row back
 * into the same array and hands that SortType to the requester if it implements OnSortTypeChosen.
 * The options field is filled in onCreateDialog and read in onClick, so the dialog must exist
 * before a click is handled.
 */
package com.telvorio.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils.SortType;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;

import java.util.Arrays;

public class SortFragment extends DialogFragment implements DialogInterface.OnClickListener
{

	public static final String ARG_PREVIOUS_SORT_TYPE = "previous_sort_type";
	public static final String ARG_REQUESTER_FRAG_TAG = "requester_frag_tag";
	public static final String ARG_OPTIONS_GROUP = "options_group";
	public static final int OPTIONS_EVALUATION_LIST = 0;
	public static final int OPTIONS_POSITIONS_LIST = 1;
	public static final int OPTIONS_EVALUATOR_LIST = 2;
	/**
	 * Row order in the dialog list matches this array, so a checked list position indexes straight
	 * into it.
	 */
	ComparatorUtils.SortType[] options;

	public interface OnSortTypeChosen
	{
		/**
		 * Called when a SortType has been chosen.
		 */
		public void onSortTypeChosen(ComparatorUtils.SortType sortType);
	}

	public static final SortFragment getInstance(int optionsGroup, String requesterFragTag, ComparatorUtils.SortType previousSortType)
	{
		SortFragment frag = new SortFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_OPTIONS_GROUP, optionsGroup);
		args.putString(ARG_REQUESTER_FRAG_TAG, requesterFragTag);
		// previousSortType must not be null; the string is turned back into a constant by valueOf
		// in getPreviousSortType, so it must equal the constant's name.
		args.putString(ARG_PREVIOUS_SORT_TYPE, previousSortType.toString());
		frag.setArguments(args);
		return frag;
	}

	public ComparatorUtils.SortType getPreviousSortType()
	{
		return SortType.valueOf(getArguments().getString(ARG_PREVIOUS_SORT_TYPE));
	}

	public String getRequesterFragTag()
	{
		return getArguments().getString(ARG_REQUESTER_FRAG_TAG);
	}

	public int getOptionsType()
	{
		return getArguments().getInt(ARG_OPTIONS_GROUP);
	}

	public String getSortName(ComparatorUtils.SortType type)
	{
		switch (type)
		{
			case NAME:
				return getString(R.string.sort_by_name);
			case DATE:
				return getString(R.string.sort_by_completed_date);
			case INSIGHTS_SCORE:
				return getString(R.string.sort_by_insights);
			case TITLE:
				return getString(R.string.sort_by_title);
			case RANDOM:
				return getString(R.string.sort_by_random);
			case MY_RATING:
				return getString(R.string.sort_by_my_rating);
			case SCORE:
				return getString(R.string.sort_by_score);
			case ASSESSMENT:
				return getString(R.string.sort_by_assessment);
		}
		// Reached for any SortType not listed above, which would give that row a null label.
		return null;
	}

	private SortType[] buildEvaluationsSortOptions()
	{
		return new ComparatorUtils.SortType[] {
		 SortType.NAME,
		 SortType.DATE,
		 SortType.INSIGHTS_SCORE };
	}

	private SortType[] buildPositionsSortOptions()
	{
		return new ComparatorUtils.SortType[] {
		 SortType.TITLE,
		 SortType.DATE };
	}

	private SortType[] buildEvaluatorSortOptions()
	{
		AppState appState = AppState.getInstance();
		// Reads the selected position from the shared AppState; the lookup may yield null, in
		// which case the score option stays hidden.
		Position currentPosition = appState.getGraph().getPosition(appState.getUiState().getSelectedPosition());

		boolean showScoreOption = false;
		if (currentPosition != null)
		{
			showScoreOption = currentPosition.hasCodeVueQuestions();
		}

		// Length is 5, or 6 with the score option: RANDOM, NAME, DATE, MY_RATING, SCORE,
		// INSIGHTS_SCORE; without it, INSIGHTS_SCORE moves to index 4 and nothing is left empty.
		ComparatorUtils.SortType[] sortOptions = new ComparatorUtils.SortType[5 + (showScoreOption ? 1 : 0)];

		sortOptions[0] = SortType.RANDOM;
		sortOptions[1] = SortType.NAME;
		sortOptions[2] = SortType.DATE;
		sortOptions[3] = SortType.MY_RATING;
		if (showScoreOption)
		{
			sortOptions[4] = SortType.SCORE;
		}
		sortOptions[4 + (showScoreOption ? 1 : 0)] = SortType.INSIGHTS_SCORE;

		return sortOptions;
	}

	private SortType[] buildSortOptions()
	{
		switch (getOptionsType())
		{
			case OPTIONS_EVALUATION_LIST:
				return buildEvaluationsSortOptions();
			case OPTIONS_POSITIONS_LIST:
				return buildPositionsSortOptions();
			case OPTIONS_EVALUATOR_LIST:
				return buildEvaluatorSortOptions();
		}

		// Any group other than the three OPTIONS_ constants ends here.
		throw new RuntimeException("Unrecognized sort option.");
	}

	/**
	 * Derives string names from a list of SortType (ex - SortType.NAME ->
	 * "sort by name")
	 * 
	 * @return an array of ordered string names correlating to the list of
	 *         options supplied.
	 */
	private String[] getNamesOfSortOptions(ComparatorUtils.SortType[] options)
	{
		String[] sortOptions = new String[options.length];
		int i = 0;
		for (SortType opt : options)
		{
			sortOptions[i++] = getSortName(opt);
		}

		return sortOptions;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		options = buildSortOptions();
		String[] sortOptions = getNamesOfSortOptions(options);

		ComparatorUtils.SortType previousSortType = getPreviousSortType();
		// A previous type missing from this group (for example TITLE in the evaluator group) gives
		// -1, so the first row is checked instead and some row is always selected.
		int itemToCheck = Arrays.asList(options).indexOf(previousSortType);
		if (itemToCheck == -1)
		{
			itemToCheck = 0;
		}

		return new AlertDialog.Builder(getActivity()).setTitle(R.string.sort_)
		 .setSingleChoiceItems(sortOptions, itemToCheck, null)
		 .setNeutralButton(android.R.string.cancel, this)
		 .setPositiveButton(R.string.sort, this)
		 .create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			Fragment requester = getFragmentManager().findFragmentByTag(getRequesterFragTag());
			// If no fragment has the tag, instanceof is false for null and the choice is dropped.
			if (requester instanceof OnSortTypeChosen)
			{
				ListView listView = ((AlertDialog) dialog).getListView();
				// Valid because onCreateDialog always pre-checks a row, so the position is never
				// -1.
				ComparatorUtils.SortType option = options[listView.getCheckedItemPosition()];
				((OnSortTypeChosen) requester).onSortTypeChosen(option);
			}
		}
	}

}
