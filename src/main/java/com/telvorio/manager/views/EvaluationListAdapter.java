/*
 * Shows evaluations either as completed or as to-do, chosen once at construction, which fixes the
 * row layout. For each row, the evaluation's position and interview ids are resolved through the
 * app's graph and passed to ViewUtils to fill the row. The filter keeps evaluations whose position
 * title or interview name contains the query, ignoring case, and always searches the full
 * constructor list.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.R;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.utils.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

public class EvaluationListAdapter extends BaseAdapter implements Filterable {

	final LayoutInflater inflater;
	List<Evaluation> evaluations;
	List<Evaluation> fullList;
	final BitmapLoader bitmapLoader;
	final JsonGraph graph;
	final String undecided;
	final boolean isCompleted;
	final int inflateId;

	public EvaluationListAdapter(Context context, List<Evaluation> evaluations, BitmapLoader loader, boolean isCompleted) {
		this.inflater = LayoutInflater.from(context);
		this.evaluations = new ArrayList<Evaluation>(evaluations);
		this.fullList = new ArrayList<Evaluation>(evaluations);
		this.bitmapLoader = loader;
		this.graph = AppState.getInstance().getGraph();
		this.undecided = context.getResources().getString(R.string.undecided);
		this.isCompleted = isCompleted;
		// Every row uses this one layout, so a recycled row always matches the mode.
		this.inflateId = isCompleted ? R.layout.item_evaluation_completed : R.layout.item_evaluation_todo;
		prefetch();
	}

	private void prefetch() {
		if (evaluations == null) {
			return;
		}

		for (Evaluation eval : evaluations) {
		}
	}

	@Override
	public int getCount() {
		return evaluations == null ? 0 : evaluations.size();
	}

	@Override
	public Evaluation getItem(int position) {
		return evaluations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = inflater.inflate(inflateId, parent, false);
		}

		final Evaluation eval = getItem(position);
		final View hideGroup = row.findViewById(R.id.decision_group);
		final Position pos = graph.getPosition(eval.positionId);

		// The interview is looked up only when the position was found; otherwise ViewUtils
		// receives null.
		final Interview interview = pos == null ? null : graph.getInterviews().get(eval.interviewId);

		ViewUtils.loadInterviewDetails(row, interview, bitmapLoader);

		if (isCompleted) {
			ViewUtils.loadEvaluationDetails(bitmapLoader.getState(), row, eval, pos, undecided);
		} else {
			// The to-do layout must contain this icon, because the lookup result is not
			// null-checked.
			row.findViewById(R.id.eval_complete_icon).setVisibility(View.GONE);
		}

		// The decision group is optional in the layout and is hidden only for to-do rows.
		if (hideGroup != null && !isCompleted) {
			hideGroup.setVisibility(View.GONE);
		}

		return row;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	final Filter filter = new Filter() {

		@Override
		protected FilterResults performFiltering(CharSequence query) {
			final FilterResults results = new FilterResults();

			// A null query restores a copy of the full list. An empty query keeps every evaluation
			// whose position or interview is found, since contains("") is true.
			if (query != null) {
				final String queryString = query.toString().toLowerCase();
				final List<Evaluation> filtered = new ArrayList<Evaluation>();

				for (Evaluation eval : fullList) {
					final Position position = graph.getPosition(eval.positionId);
					final Interview interview = graph.getInterview(eval.interviewId);

					// Example: the query "Dev" becomes "dev", and a position titled "Senior
					// Developer" lowercases to "senior developer", which contains it, so that
					// evaluation is kept.
					final boolean containsPosition = position == null ? false : position.title.toLowerCase()
							.contains(queryString);
					final boolean containsInterview = interview == null ? false : interview.fullName.toLowerCase()
							.contains(queryString);

					if (containsPosition || containsInterview) {
						filtered.add(eval);
					}
				}

				results.values = filtered;
			} else {
				results.values = new ArrayList<Evaluation>(fullList);
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Only evaluations is replaced; fullList keeps every entry so the next query searches
			// the whole set.
			evaluations = (ArrayList<Evaluation>) results.values;
			notifyDataSetChanged();
		}
	};
}
