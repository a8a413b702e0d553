/*
 * Shows positions as rows with a title, a count of rated interviews out of the total, a progress
 * bar, a "more" button and an offline control whose donut is registered with the download manager
 * as a listener for that row's position. An unfiltered copy is kept in fullList, and the displayed
 * list is kept in positions. The Filter rebuilds positions from fullList, matching a
 * case-insensitive title substring and, when the saved-only UI flag is on, requiring cached data.
 * Clicks go through onClick: the offline control opens the delete dialog directly, while "more"
 * opens a popup offering download and/or delete depending on cache state. Both actions show dialog
 * fragments and then dismiss the stored popup.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.views.DonutProgress;
import com.telvorio.manager.R;
import com.telvorio.manager.fragments.DeleteCachedVideosFragment;
import com.telvorio.manager.fragments.DownloadPositionFragment;
import com.telvorio.manager.fragments.errors.DownloadEstimateUnavailableFragment;
import com.telvorio.manager.interfaces.SyncServiceProvider;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.utils.BitmapLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PositionsAdapter extends SyncAdapter implements Filterable,View.OnClickListener {

    private static final boolean SORT_BY_RATINGS = true;

    /**
     * Displayed list read by getCount, getItem and getView; the filter replaces it, so row indices
     * refer to the filtered list, not fullList.
     */
    List<Position> positions;
    /**
     * Unfiltered source that every filter pass starts from; only the constructor and refreshData
     * assign it.
     */
    List<Position> fullList;
    /**
     * Format string filled in getView with two ints: evaluated count, then total count.
     */
    final String subTitleText;
    final AppState state;
    final BitmapLoader bitmapLoader;
    final LayoutInflater inflater;
    /**
     * Most recently shown "more" popup, or null after dismissPopup.
     */
    ListPopupWindow downloadPopup;
    // Maps each bound progress view to the position whose download it currently tracks
    HashMap<View,Position> storedProgressViews = new HashMap<>();
    /**
     * Copies the input into two separate lists so that filtering positions never alters fullList.
     */
    public PositionsAdapter(Context context, SyncServiceProvider syncService, List<Position> positions,
                            BitmapLoader bitmapLoader) {
        super(syncService);

        inflater = LayoutInflater.from(context);
        state = AppState.getInstance();
        this.positions = new ArrayList<>(positions);
        this.fullList = new ArrayList<>(positions);
        subTitleText = context.getString(R.string.num_rated_of_total);
        this.bitmapLoader = bitmapLoader;
        prefetch();
    }

    /**
     * Drops any active filter result: every updated position is shown until the filter runs again.
     */
    public void refreshData(List<Position> updatedPositions) {
        fullList = new ArrayList<>(updatedPositions);
        positions = new ArrayList<>(updatedPositions);
        notifyDataSetChanged();
    }

    final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults r = new FilterResults();

            JsonGraph graph = state.getGraph();
            // The saved-only flag is read on each filter pass, so toggling it takes effect only
            // when filtering is run again.
            boolean showOnlySaved = state.getUiState().getShowOnlySavedInterviews();

            if (constraint == null && !showOnlySaved) {
                // No filtering required
                r.values = new ArrayList<>(PositionsAdapter.this.fullList);
            } else {
                // The term is lowercased once and compared with lowercased titles, e.g. "Eng"
                // matches "Senior Engineer"; a null constraint lets every title pass the term
                // check.
                String term = constraint != null ? constraint.toString().toLowerCase() : null;
                ArrayList<Position> filtered = new ArrayList<>();
                for (Position position : PositionsAdapter.this.fullList) {
                    boolean termFilterMatched = constraint == null || position.title.toLowerCase().contains(term);
                    // With the saved-only flag on, only positions with some cached data in the
                    // current graph are kept.
                    boolean savedInterviewsFilterMatched = !showOnlySaved || position.getCache().hasData(graph);

                    if (termFilterMatched && savedInterviewsFilterMatched) {
                        filtered.add(position);
                    }
                }
                r.values = filtered;
            }

            return r;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // After this, indices stored in row tags map to the new filtered list.
            positions = (ArrayList<Position>) results.values; // has the filtered values
            notifyDataSetChanged();  // notifies the data with new filtered values
        }
    };

    /**
     * Returns at once for a null list, otherwise it only steps over the first element.
     */
    private void prefetch() {
        if (positions == null) return;

        Iterator<Position> iterator = positions.iterator();
        if (iterator.hasNext()) {
            iterator.next();
        }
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
        // The id is just the row index, so ids shift whenever the filter changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A recycled row still shows its previous position, so every field below is set again on
        // each bind.
        if (v == null) {
            v = inflater.inflate(R.layout.item_position, parent, false);
        }

        final Position pos = getItem(position);

        final TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(pos.title);

        state.getGraph();
        final int evaluated = pos.getEvaluatedCount();
        final int total = pos.getInterviewCount();
        TextView subTitle = (TextView) v.findViewById(R.id.subTitle);
        // For example, 3 rated of 10 interviews fills the format with 3 and 10.
        subTitle.setText(String.format(subTitleText, evaluated, total));
        title.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final ProgressBar rated = (ProgressBar) v.findViewById(R.id.ratedProgressBar);
        rated.setMax(total);
        rated.setProgress(evaluated);
        // A position with zero interviews hides only the "more" button; the offline control stays
        // visible.
        final boolean disabled = total == 0;


        final View more = v.findViewById(R.id.more);
        // The row index is stored as the tag and read back as an Integer in onClick and
        // showMorePopup; it is reset on each bind because rows are recycled.
        more.setTag(position);
        more.setOnClickListener(this);
        more.setVisibility(disabled ? View.GONE : View.VISIBLE);

        final View makeAvailableOffline = v.findViewById(R.id.make_available_offline);
        makeAvailableOffline.setTag(position);
        makeAvailableOffline.setOnClickListener(this);

        DonutProgress progress = (DonutProgress)makeAvailableOffline.findViewById(R.id.progress_donut);
        // A recycled donut is still registered for its old position, so that listener is removed
        // first and one donut never tracks two downloads; the map is keyed by view, so it holds
        // one entry per donut.
        if (storedProgressViews.containsKey(progress)) {
            state.getDownloadManager().removeDownloadListener(storedProgressViews.get(progress));
        }
        state.getDownloadManager().setDownloadListener(pos,progress);
        storedProgressViews.put(progress,pos);


        return v;
    }


    @Override
    public Filter getFilter() {
        return filter;
    }


    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.make_available_offline:
                onDeletePosition(v.getContext(),(Integer)v.getTag());
                break;
            case R.id.more:
                showMorePopup(v);
                break;
        }

    }

    private void onDownloadPosition(Context context, int position) {
        Position p = getItem(position);

        // When the Wi-Fi warning applies, the estimate-unavailable dialog is shown and the popup
        // stays open; otherwise the download dialog is shown and the popup is closed.
        if (state.getDownloadManager().showWifiWarning()) {
            DownloadEstimateUnavailableFragment.getInstance(p.id).show(getFragmentManager(context), "frag_wifi_estimate_warning");
        } else {
            DownloadPositionFragment.getInstance(p.id).show(getFragmentManager(context), "frag_download_position");
            dismissPopup();
        }
    }

    private void onDeletePosition(Context context, int position) {
        DeleteCachedVideosFragment.getInstance(getItem(position).id, null).show(getFragmentManager(context), "frag_delete_cached_position");
        dismissPopup();
    }

    private FragmentManager getFragmentManager(Context context) {
        // Requires the view's context to be a FragmentActivity; any other context throws
        // ClassCastException.
        return ((FragmentActivity) context).getSupportFragmentManager();
    }


    private void showMorePopup(final View anchor) {
        final int idx = (Integer) anchor.getTag();
        Position pos = getItem(idx);
        // Popup items depend on cache state: no data gives only download, partial data gives
        // download and delete, and complete data gives only delete.
        boolean isCompletelyCached = pos.getCache().isComplete(state.getGraph());
        boolean isPartiallyCached = pos.getCache().hasData(state.getGraph());

        Context context = anchor.getContext();
        Resources res = context.getResources();

        final String download = res.getString(R.string.download_position);
        final String delete = res.getString(R.string.delete_videos);

        final List<String> items = new ArrayList<>();
        if (!isCompletelyCached) {
            items.add(download);
        }
        if (isPartiallyCached) {
            items.add(delete);
        }


        final ListPopupWindow popup = new ListPopupWindow(context);
        popup.setBackgroundDrawable(res.getDrawable(R.drawable.text_edit_suggestions_window));
        popup.setAdapter(new ArrayAdapter<>(context, R.layout.view_more_on_position, items.toArray()));
        popup.setAnchorView(anchor);
        final float Width = 0.5f;
        // The dimension is in pixels; adding 0.5 before the int cast rounds to nearest, e.g. 180.6
        // becomes 181.1 and then 181.
        final float PopupWidth=res.getDimension(R.dimen.offline_position_more_width) + Width;
        final int width = (int)( PopupWidth );
        popup.setWidth(width);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Matches by label text rather than index, because the item list varies between
                // one and two entries.
                if (download.equals(items.get(i))) {
                    Analytics.getInstance().logEvent(new AnalyticsEvent("Download Position"));
                    onDownloadPosition(view.getContext(), idx);
                } else if (delete.equals(items.get(i))) {
                    onDeletePosition(view.getContext(), idx);
                }
            }
        });
        popup.show();
        // Kept so that a chosen download or delete action can close it.
        downloadPopup = popup;
    }

    /**
     * Does nothing when no popup is stored, so actions can call it unconditionally.
     */
    private void dismissPopup() {
        if (downloadPopup != null) {
            downloadPopup.dismiss();
            downloadPopup = null;
        }
    }
}
