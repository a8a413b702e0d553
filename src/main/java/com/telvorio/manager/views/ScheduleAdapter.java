/*
 * Turns a list of scheduled interviews into list rows in the reverse of the given order, inserting
 * a month header row wherever the month changes. The constructor fills two maps keyed by row
 * position, one for headers and one for interview rows, whose keys together run from 0 to the row
 * count minus 1. getItemViewType, getCount, getItem and getView only read these maps. Entries
 * without a start time, and entries whose interview id already appeared, get no row.
 */
package com.telvorio.manager.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvorio.api.model.evaluator.ScheduledInterview;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.utils.BitmapLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScheduleAdapter extends BaseAdapter {

    /**
     * A reversed copy of the input, so later changes to the caller's list do not affect it.
     */
    final List<ScheduledInterview> schedule;
    final Map<Integer, ScheduledInterview> scheduleMap = new HashMap<Integer, ScheduledInterview>();
    final Map<Integer, String> headers = new HashMap<Integer, String>();
    final LayoutInflater inflater;
    final AppState state;
    final BitmapLoader bitmapLoader;

    /**
     * Assigns positions in one pass. For reversed entries A and B in one month and C in the next,
     * the first header goes at 0, A at 1, B at 2, the second header at 3 and C at 4, so getCount
     * returns 5.
     */
    public ScheduleAdapter(Context context, List<ScheduledInterview> schedule) {
        inflater = LayoutInflater.from(context);
        this.state = AppState.getInstance();
        this.bitmapLoader = this.state.getBitmapLoader();
        this.schedule = new ArrayList<ScheduledInterview>(schedule);
        Collections.reverse(this.schedule);
        String month = "";
        int count = 0;
        // Ids of interviews already placed. Entries whose interview is null are never skipped as
        // repeats and never recorded.
        Set<Object> dup = new HashSet<Object>();
        for(ScheduledInterview interview : this.schedule) {
            Date date = interview.getStartTime(context);
            if (date == null){
                continue;
            }
            // Formatted in the default locale and uppercased; compared case-insensitively with the
            // previous row's month to decide whether a header is needed.
            String currentMonth = new SimpleDateFormat("MMMM yyyy").format(date).toUpperCase();
            // Checked after the month is computed, but a skipped repeat leaves month unchanged, so
            // it cannot trigger a header.
            if(interview.interview != null && dup.contains(interview.interview.id)){
                continue;
            }
            if (!month.equalsIgnoreCase(currentMonth)) {
                headers.put(count, currentMonth);
                count++;
            }
            scheduleMap.put(count, interview);
            if (interview.interview != null) {
                dup.add(interview.interview.id);
            }
            count++;
            month = currentMonth;
        }
    }

    /**
     * The two view type values must stay below getViewTypeCount, which is 2, for the list's view
     * recycling.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_HEADER = 1;

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public int getItemViewType(int position) {
        // A position is a header only when the constructor put a header there; every other valid
        // position holds an interview.
        return headers.containsKey(position) ? TYPE_HEADER : TYPE_NORMAL;
    }
    
    @Override
    public int getCount() {
        return scheduleMap.size() + headers.size();
    }

    @Override
    public ScheduledInterview getItem(int position) {
        return scheduleMap.get(position);
    }

    /**
     * Falls back to an empty string when the entry has no interview.
     */
    public String getFullName(ScheduledInterview item) {
        return item.interview != null ? item.interview.fullName : "";
    }

    /**
     * Empty when either the interview or its position is missing.
     */
    public String getPositionTitle(ScheduledInterview item) {
        return item.interview != null && item.interview.position != null ? item.interview.position.title : "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_NORMAL:
                return getNormalView(position, convertView, parent);

            case TYPE_HEADER:
                return getHeaderView(position, convertView, parent);

            default:
                throw new RuntimeException("Unsupported view type.");
        }
    }

    /**
     * Because the view type separates rows, any recycled view reaching here was inflated from the
     * row layout. The day is two digits, the month name is uppercased, and the time is 12-hour
     * with an uppercased marker.
     */
    private View getNormalView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        TextView title, time, subTitle, month, day;
        if (view == null) {
            view = inflater.inflate(R.layout.item_evaluation_join_live, parent, false);
        }
        ScheduledInterview item = getItem(position);

        title = (TextView) view.findViewById(R.id.title);
        title.setText(getFullName(item));
        subTitle = (TextView) view.findViewById(R.id.subTitle);
        subTitle.setText(getPositionTitle(item));
        subTitle.setVisibility(View.VISIBLE);
        day = (TextView) view.findViewById(R.id.date_day);
        month = (TextView) view.findViewById(R.id.date_month);
        time = (TextView) view.findViewById(R.id.time);

        Date d = item.getStartTime(view.getContext());
        if (d!= null) {
            day.setText(new SimpleDateFormat("dd").format(d));
            month.setText(new SimpleDateFormat("MMMM").format(d).toUpperCase());
            time.setText(new SimpleDateFormat("hh:mm a").format(d).toUpperCase());
        }
        return view;
    }

    /**
     * Shows the month text stored for this position by the constructor.
     */
    private View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        TextView title;
        if (view == null) {
            view = inflater.inflate(R.layout.view_schedule_header, parent, false);
        }
        title = (TextView) view.findViewById(R.id.month);
        title.setText(headers.get(position));
        return view;
    }
}
