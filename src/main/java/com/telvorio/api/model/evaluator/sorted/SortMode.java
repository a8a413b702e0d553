package com.telvorio.api.model.evaluator.sorted;

/**
 * How a sorted list gets its data: OFFLINE re-sorts what is held, ONLINE fetches from the server
 * when nothing is held yet or the sort type changed, ONLINE_WITH_REFRESH also re-reads what is
 * held.
 */
public enum SortMode {
    OFFLINE, ONLINE, ONLINE_WITH_REFRESH
}
