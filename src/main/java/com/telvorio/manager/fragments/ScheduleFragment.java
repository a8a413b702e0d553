/*
 * Lists the logged-in user's scheduled interviews from the graph's sorted schedule, ordered by
 * start date. onCreateView builds the list, and it is rebuilt with a new adapter whenever a sync
 * completes with a SortedSchedule change. The progress bar follows the schedule's first-load flag.
 * Tapping a row logs in to that interview using its code.
 */
package com.telvorio.manager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.model.evaluator.ScheduledInterview;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.model.evaluator.sorted.SortMode;
import com.telvorio.manager.R;
import com.telvorio.manager.SyncActivity;
import com.telvorio.manager.model.SortedSchedule;
import com.telvorio.manager.utils.LocalUtils;
import com.telvorio.manager.views.ScheduleAdapter;

import java.util.List;

public class ScheduleFragment extends SyncFragment implements AdapterView.OnItemClickListener {

    @Bind(R.id.listView) ListView listView;

    /**
     * Data counts as available once the first schedule load has finished.
     */
    @Override
    protected boolean isDataAvailable() {
        return !getGraph().getSortedLists().getSortedSchedule().isLoadingForFirstTime();
    }

    @Override
    public void onSyncComplete(SyncComplete update) {
        // Every sync completion updates the progress bar, but only schedule changes rebuild the
        // list.
        hideProgressBarIfDataIsReady();

        Object object = update.getModifiedObject();
        if (object instanceof SortedSchedule) {
            refreshAll();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_schedule, container, false);
        // Binding has to come before any use of listView.
        ButterKnife.bind(this, result);
        listView.setOnItemClickListener(this);
        // The no-schedule group is shown while the adapter is empty.
        listView.setEmptyView(result.findViewById(R.id.group_no_schedule));
        refreshAll();
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ScheduledInterview item = (ScheduledInterview) parent.getItemAtPosition(position);
        // Rows without an interview are ignored.
        if (item != null && item.interview != null) {
            SyncActivity syncActivity = (SyncActivity) getActivity();
            LocalUtils.autoLogin(syncActivity, item.interview.code);
        }
    }

    @Override
    protected String getDataAvailableTag() {
        return "frag_schedule";
    }

    /**
     * Each call replaces the adapter instead of updating the existing one.
     */
    private void refreshAll() {
        showProgressBarIfDataIsNotReady();
        listView.setAdapter(new ScheduleAdapter(getActivity(), getSortedList()));
    }

    private List<ScheduledInterview> getSortedList() {
        // The username is the key used to look up this user's schedule.
        String ID = getState().getUsername();
        SortMode sortMode = getState().getSortMode(true);
        return getState().getGraph().getSortedLists().getSortedSchedule(ID, ComparatorUtils.SortType.START_DATE, sortMode);
    }

}
