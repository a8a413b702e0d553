/*
 * Decides whether a position stays in a filtered list by testing its title against the search
 * text, either case-insensitively through Matcher or exactly as typed.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Position;

/**
 * Keeps positions whose title contains the search text.
 */
public class PositionPredicate implements Predicate<Position> {
    private final String filter;
    private final boolean ignoreCase;

    public PositionPredicate(String filter, boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        // Case-sensitive mode only trims, so "  Dev " becomes "Dev" and matches "Developer" but
        // not "devops"; a null filter becomes "" and keeps every position.
        this.filter = ignoreCase ? Matcher.normalize(filter) : (filter == null ? "" : filter.trim());
    }

    @Override
    public boolean apply(Position position) {
        if (position == null) {
            return false;
        }
        if (filter.isEmpty()) {
            return true;
        }
        return ignoreCase ? Matcher.contains(position.title, filter)
                : position.title != null && position.title.contains(filter);
    }
}
