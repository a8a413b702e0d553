/*
 * Orders positions newest first by parsed creation date, and by case-insensitive title when the
 * dates are equal.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.JsonDates;
import com.telvorio.api.model.evaluator.Position;

import java.util.Comparator;

/**
 * Newest positions first; undated ones last, same dates by title.
 */
public class PositionDateComparator implements Comparator<Position> {
    @Override
    public int compare(Position a, Position b) {
        long da = JsonDates.millis(a.createDate);
        long db = JsonDates.millis(b.createDate);
        // A date that cannot be read comes back as Long.MIN_VALUE, so undated positions sort after
        // all dated ones.
        if (da != db) {
            return da > db ? -1 : 1;
        }
        return ComparatorUtils.compareText(a.title, b.title);
    }
}
