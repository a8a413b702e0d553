/*
 * Lists positions that have cached videos, with a subtitle showing each one's cache size, video
 * count and completeness, plus delete and download buttons. Cache stats are computed once per
 * Position and stored in positionStats. The callback posts the row index to handler, which calls
 * refresh to update the row that activeViews records for that index. The filter narrows the list
 * to positions whose cache holds data, starting each time from the full constructor list.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.CacheState;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.utils.Utils;
import com.telvorio.manager.R;
import com.telvorio.manager.fragments.DeleteCachedVideosFragment;
import com.telvorio.manager.fragments.DownloadPositionFragment;
import com.telvorio.manager.interfaces.SyncServiceProvider;
import com.telvorio.manager.persist.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManagerAdapter extends SyncAdapter implements Filterable, View.OnClickListener {

	final LayoutInflater inflater;
	List<Position> positions;
	List<Position> fullList;
	final AppState state;
	final String incomplete, videosStr;
	/**
	 * Maps each list index to the row view currently bound to it, so a late stats result can find
	 * the row to update.
	 */
	final SparseArray<View> activeViews = new SparseArray<View>();
	final Map<Position, Interview.CacheStats> positionStats = new HashMap<Position, Interview.CacheStats>();

	public DownloadManagerAdapter(Context context, SyncServiceProvider provider, List<Position> positions) {
		super(provider);
		this.inflater = LayoutInflater.from(context);
		this.state = AppState.getInstance();
		// Two separate copies: filtering replaces positions, while fullList keeps every position
		// for the next filter pass.
		this.positions = new ArrayList<Position>(positions);
		this.fullList = new ArrayList<Position>(positions);
		incomplete = context.getString(R.string.incomplete_);
		videosStr = context.getString(R.string._videos);
	}

	@Override
	public int getCount() {
		return positions == null ? 0 : positions.size();
	}

	@Override
	public Position getItem(int position) {
		return positions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the list index, so it changes when filtering reorders the list.
		return position;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		if (row == null) {
			row = inflater.inflate(R.layout.item_cached_position, parent, false);
		}

		int oldIndex;
		// A recycled row may still be registered under the index it showed before; dropping those
		// entries stops a late result for the old index from writing into a row that now shows
		// another position.
		while ((oldIndex = activeViews.indexOfValue(row)) >= 0) {
			activeViews.removeAt(oldIndex);
		}
		activeViews.remove(position);
		activeViews.put(position, row);

		final Position pos = getItem(position);

		final TextView title = (TextView) row.findViewById(R.id.title);
		title.setText(pos.title);

		final View delete = row.findViewById(R.id.discard);
		delete.setOnClickListener(this);
		delete.setTag(position);

		final View dl = row.findViewById(R.id.download);
		dl.setOnClickListener(this);
		dl.setTag(position);
		// Hidden until refresh has stats and decides whether a download should be offered.
		dl.setVisibility(View.GONE);

		// Either refreshes at once from stored stats or starts an asynchronous lookup.
		calculateSize(position, pos);

		return row;
	}

	// called on UI thread only
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what carries the list index sent from calculateSize.
			refresh(msg.what);
		}

	};

	// called on UI thread only
	private void refresh(final int position) {
		if (position >= getCount()) {
			return; // positions have shifted
		}

		final View v = activeViews.get(position);
		if (v == null) {
			return; // rows have shifted
		}

		final Position p = getItem(position);

		// Stats are absent until the lookup for this Position has finished.
		final Interview.CacheStats stats = positionStats.get(p);
		if (stats == null) {
			return;
		}

		String bytes = Utils.prettyFileSize(stats.cacheSizeInBytes);
		String videoCount = "" + String.format(videosStr, stats.videoCount);
		boolean isComplete = stats.state == CacheState.COMPLETE;

		TextView subTitle = (TextView) v.findViewById(R.id.subTitle);
		// A complete cache gives an empty prefix, so its subtitle starts with a single space.
		subTitle.setText((isComplete ? "" : incomplete) + " " + bytes + " - " + videoCount);

		boolean offline = state.isOfflineMode();
		boolean downloading = state.getDownloadManager().isDownloading(p);

		View dl = v.findViewById(R.id.download);
		// Download is offered only when the cache is incomplete, the app is not offline and this
		// position is not already downloading.
		dl.setVisibility(isComplete || offline || downloading ? View.GONE : View.VISIBLE);
	}

	private void calculateSize(final int position, final Position p) {
		// Stored stats are reused instead of starting another lookup.
		if (positionStats.get(p) != null) {
			refresh(position); // force UI to refresh
			return;
		}

		// The callback does not touch views: it stores the stats and posts the index to handler,
		// which was created with the default constructor and so delivers on the looper of the
		// thread that built the adapter.
		p.getCache().getStatsThreaded(state.getGraph(), new Interview.OnCacheStatsAvailable() {

			@Override
			public void onCacheStatsAvailable(Interview.CacheStats stats) {
				positionStats.put(p, stats);
				// If the list has been refiltered meanwhile, refresh updates whatever Position now
				// sits at this index, and only if stats exist for it.
				handler.sendEmptyMessage(position);
			}

		});
	}

	@Override
	public void onClick(View v) {
		FragmentActivity activity = (FragmentActivity) v.getContext();
		FragmentManager fm = activity.getSupportFragmentManager();
		// The tag is the list index set in getView.
		Integer tag = (Integer) v.getTag();
		Position pos = getItem(tag);

		switch (v.getId()) {
		case R.id.discard:
			DeleteCachedVideosFragment.getInstance(pos.id, null).show(activity.getSupportFragmentManager(), "frag_delete_cached_position");
			break;
		case R.id.download:
			DownloadPositionFragment.getInstance(pos.id).show(fm, "frag_download_position");
			break;
		}
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	final Filter filter = new Filter() {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			final FilterResults results = new FilterResults();

			final ArrayList<Position> filtered = new ArrayList<Position>();

			// The constraint text is not used; a position is kept only if its cache reports data
			// for the current graph.
			for (Position pos : fullList) {
				if (pos.getCache().hasData(state.getGraph())) {
					filtered.add(pos);
				}
			}

			results.values = filtered;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Only positions is replaced, so fullList stays whole for the next pass.
			positions = (ArrayList<Position>) results.values;
			notifyDataSetChanged();
		}
	};

}
