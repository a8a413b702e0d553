package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.ScheduledInterview;

import java.util.Comparator;
import java.util.Date;

/**
 * Schedule entries by start time, latest first (the schedule screen reverses the list to show
 * the soonest on top); entries without a start time last.
 */
public class ScheduledInterviewComparator implements Comparator<ScheduledInterview> {
    @Override
    public int compare(ScheduledInterview a, ScheduledInterview b) {
        Date da = a.getStartTime(null);
        Date db = b.getStartTime(null);
        if (da == null || db == null) {
            return da == db ? 0 : (da == null ? 1 : -1);
        }
        return db.compareTo(da);
    }
}
