/*
 * Feeds list rows for the interviews of one position, keeping an unfiltered source list and a
 * separate displayed list that the filter replaces. Each row is built by one of two builders
 * chosen per item: interviews that can be joined live get a layout showing their start date and
 * time, all others get evaluation details, a selection highlight and a cross-fade. A boolean
 * resource picks phone or tablet layouts for both row types. The saved-only flag is read from the
 * shared app state at construction and in setInterviews, and filtering combines it with an
 * optional name constraint.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Filter;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.manager.R;
import com.telvorio.manager.interfaces.SyncServiceProvider;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.utils.BitmapLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Adapter for displaying the candidates of one position
 */
public class SinglePositionAdapter extends SyncAdapter {

    /**
     * Row type values returned by getItemViewType; Android requires them to lie between 0 and
     * getViewTypeCount() minus one.
     */
    public static final int VIEW_TYPE_NORMAL = 0;
    public static final int VIEW_TYPE_JOIN_LIVE = 1;

    final BitmapLoader bitmapLoader;
    final LayoutInflater inflater;
    int disableCutOff = 0;

    /**
     * fullList is the source every filter pass starts from; interviews is what getCount, getItem
     * and the row builders read, and publishResults swaps it out.
     */
    List<Interview> fullList;
    List<Interview> interviews;

    final String undecided;
    final int selectedColor;
    /**
     * -1 highlights no row, since positions start at 0.
     */
    int selectedItem = -1;
    /**
     * Fraction applied by setCrossFadeOnView: at 0 the thumbnail stays in place and the join area
     * is fully opaque.
     */
    float crossFade = 0;
    float crossFadeMargin = 0;

    boolean isSmallScreen = false;
    boolean showSavedInterviewsOnly = false;

    public SinglePositionAdapter(Context context, SyncServiceProvider provider, List<Interview> interviews, BitmapLoader bitmapLoader) {
        super(provider);
        inflater = LayoutInflater.from(context);
        // Two separate copies, so narrowing the displayed list never shrinks the source the filter
        // reads from.
        this.fullList = new ArrayList<Interview>(interviews);
        this.interviews = new ArrayList<Interview>(interviews);
        this.bitmapLoader = bitmapLoader;

        undecided = context.getString(R.string.undecided);
        selectedColor = context.getResources().getColor(R.color.item_candidate_background);
        crossFadeMargin = context.getResources().getDimension(R.dimen.candidate_cross_fade_margin);

        // Chooses between the phone layouts and the tablet layouts in both getNormalView and
        // getLiveView.
        isSmallScreen = context.getResources().getBoolean(R.bool.show_single_position);

        refreshShowSavedInterviews();
    }

    private void refreshShowSavedInterviews() {
        showSavedInterviewsOnly = AppState.getInstance().getUiState().getShowOnlySavedInterviews();
    }

    /**
     * Resets the displayed list to every interview, so a previous filter result no longer shows
     * until the filter runs again.
     */
    public void setInterviews(List<Interview> interviews) {
        this.fullList = new ArrayList<Interview>(interviews);
        this.interviews = new ArrayList<Interview>(interviews);
        refreshShowSavedInterviews();
        notifyDataSetChanged();
    }

    public void disableImages(int cutoff) {
        this.disableCutOff = cutoff;
    }

    public void enableImages() {
        this.disableCutOff = 0;
        notifyDataSetChanged();
    }

    /**
     * Redraws only when the highlighted position actually moves.
     */
    public void setSelection(int position) {
        boolean changed = this.selectedItem != position;
        this.selectedItem = position;
        if (changed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Only stores the value; rows pick it up when getNormalView rebuilds them.
     */
    public void setCrossFade(float crossFade) {
        this.crossFade = crossFade;
    }

    public void setCrossFadeOnView(float crossFade, View target) {
        View thumb = target.findViewById(R.id.thumbnail);
        if (thumb != null) {
            // With crossFade 0.5 and a margin of 40 pixels the offset is -20, and the thumbnail
            // moves up by half of that, 10 pixels.
            float offset = -crossFade * crossFadeMargin;

            TextView name = (TextView)target.findViewById(R.id.thumbnail_name);
            if (name != null) {
                name.setAlpha(crossFade);
            }

            // Any running animation is cancelled first, and the zero-duration animation then moves
            // the thumbnail to its target at once.
            Animation anim = thumb.getAnimation();
            if (anim != null)
                anim.cancel();
            thumb.animate().setDuration(0).translationY(offset/2f).start();
        }

        View join = target.findViewById(R.id.join);
        // The alpha of the join button's parent falls from 1 at crossFade 0 to 0.1 at crossFade 1.
        if (join != null) {
            ((View)join.getParent()).setAlpha(1.f - 0.9f*crossFade);
        }
    }

    @Override
    public int getCount() {
        return interviews == null ? 0 : interviews.size();
    }

    @Override
    public Interview getItem(int position) {
        // A position past the displayed list yields null, so getItemViewType treats it as a normal
        // row.
        return position < interviews.size() ? interviews.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two VIEW_TYPE constants, so that each recycled view handed back has the
        // layout of its row type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Interview interview = getItem(position);
        // A null item falls back to the normal type.
        return (interview != null && interview.isLiveJoinable()) ? VIEW_TYPE_JOIN_LIVE : VIEW_TYPE_NORMAL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_JOIN_LIVE:
                return getLiveView(position, convertView, parent);
            case VIEW_TYPE_NORMAL:
                return getNormalView(position, convertView, parent);
        }

        // Reached only if getItemViewType returned a value other than the two constants.
        throw new RuntimeException("Unsupported view type");
    }

    private View getNormalView(int position, View convertView, ViewGroup parent) {
        Interview interview = getItem(position);

        // Recycled views are inflated only when none is passed in, so every field set below must
        // be set on every call.
        if (convertView == null) {
            convertView = inflater.inflate(isSmallScreen ? R.layout.item_evaluation_completed :
                            R.layout.item_candidate_tablet,
                    parent, false);
        }

        ViewUtils.loadInterviewDetails(convertView, interview, bitmapLoader);
        ViewUtils.loadEvaluationDetails(bitmapLoader.getState(), convertView, interview, undecided);

        TextView name = (TextView)convertView.findViewById(R.id.thumbnail_name);
        if (name != null) {
            name.setVisibility(View.VISIBLE);
        }

        setCrossFadeOnView(crossFade, convertView);

        View subTitle = convertView.findViewById(R.id.subTitle);
        if (subTitle != null) {
            subTitle.setVisibility(View.GONE);
        }

        if (position == selectedItem) {
            convertView.setBackgroundColor(selectedColor);
        } else {
            // Color 0 clears a highlight that a recycled view may still carry from another
            // position.
            convertView.setBackgroundColor(0);
        }

        return convertView;
    }

    private View getLiveView(int position, View convertView, ViewGroup parent) {
        Interview interview = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(isSmallScreen ? R.layout.item_evaluation_join_live
                            : R.layout.item_candidate_tablet_join_live,
                    parent, false);
        }

        ViewUtils.loadInterviewDetails(convertView, interview, bitmapLoader);

        TextView day = (TextView)convertView.findViewById(R.id.date_day);
        TextView month = (TextView)convertView.findViewById(R.id.date_month);
        TextView time = (TextView)convertView.findViewById(R.id.time);

        // Date fields are filled only when the layout has all three views and the interview has a
        // start time.
        if (day != null && month != null && time != null) {
            Date date = interview.getStartTime(convertView.getContext());
            if (date != null) {
                // Day of month and full month name are formatted in UTC with the default locale.
                SimpleDateFormat format = new SimpleDateFormat("dd");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                day.setText(format.format(date));

                format = new SimpleDateFormat("MMMM");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                month.setText(format.format(date));

                time.setText(com.telvorio.api.utils.ViewUtils.makeTimeShort(convertView.getContext(), date));
            }
        }

        TextView fullDate = (TextView)convertView.findViewById(R.id.full_date);
        // Uses the raw startTime field, not getStartTime with a context.
        if (fullDate != null && interview.startTime != null) {
            fullDate.setText(com.telvorio.api.utils.ViewUtils.makeDateTime(convertView.getContext(), interview.startTime));
        }

        View subTitle = convertView.findViewById(R.id.subTitle);
        if (subTitle != null) {
            subTitle.setVisibility(View.GONE);
        }

        return convertView;
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread.
     */
    final Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();

            // With no name constraint and no saved-only restriction, the full unfiltered list is
            // shown.
            if (constraint == null && !showSavedInterviewsOnly) {
                results.values = new ArrayList<Interview>(fullList);
            } else {
                String nameFilter = null;
                if (constraint != null) {
                    // Both the constraint and the names are lowercased, so matching ignores case.
                    // For example, "ann" matches "Joanna".
                    nameFilter = constraint.toString().toLowerCase();
                }

                ArrayList<Interview> newList = new ArrayList<Interview>();
                for (Interview interview : fullList) {
                    boolean matchesName = nameFilter == null || (interview.fullName != null && interview
                            .fullName
                            .toLowerCase().contains(nameFilter));
                    // When the saved-only flag is set, an interview is kept only if its cache
                    // reports it as cached.
                    boolean matchesSaved = !showSavedInterviewsOnly || interview.getCache().isCached();
                    if (matchesName && matchesSaved) {
                        newList.add(interview);
                    }
                }

                results.values = newList;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the displayed list is replaced; fullList keeps every interview for the next
            // filter pass.
            interviews = (ArrayList<Interview>)results.values;
            notifyDataSetChanged();
        }
    };
}
