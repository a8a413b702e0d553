package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Position;

import java.util.Comparator;

/**
 * Positions A-Z by title, ignoring case; untitled ones last.
 */
public class PositionAlphabeticalComparator implements Comparator<Position> {
    @Override
    public int compare(Position a, Position b) {
        return ComparatorUtils.compareText(a.title, b.title);
    }
}
