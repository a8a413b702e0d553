package com.telvorio.api.model.evaluator.predicates;

/**
 * Which items a sorted list keeps (AbstractSortedLists.sort).
 */
public interface Predicate<T> {
    boolean apply(T item);
}
