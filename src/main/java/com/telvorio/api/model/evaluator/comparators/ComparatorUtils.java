package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonDates;
import com.telvorio.api.model.evaluator.JsonGraphBase;

import java.util.Comparator;

/**
 * The local orders of the list screens. Each one matches the server-side order of the same
 * SortType, so a page sorted by the server and a local re-sort agree.
 */
public final class ComparatorUtils {

    /**
     * Persisted by name(); do not rename.
     */
    public enum SortType {
        RANDOM, DATE, TITLE, NAME, START_DATE, INSIGHTS_SCORE, MY_RATING, SCORE, ASSESSMENT
    }

    private ComparatorUtils() {
    }

    /**
     * A Comparator&lt;Interview&gt;: NAME A-Z by full name; DATE newest first (taken, else
     * invited); MY_RATING, SCORE (CodeVue average) and INSIGHTS_SCORE highest first. Missing
     * values go last, ties keep the name order. RANDOM (and null) keep the order the server
     * gave.
     */
    public static Comparator getInterviewComparator(SortType sortType) {
        final SortType type = sortType != null ? sortType : SortType.RANDOM;
        return new Comparator<Interview>() {
            @Override
            public int compare(Interview a, Interview b) {
                switch (type) {
                    case NAME:
                        return compareNames(a, b);
                    case DATE:
                        return thenByName(compareDescending(dateOf(a), dateOf(b)), a, b);
                    case MY_RATING:
                        return thenByName(compareDescending(ratingOf(a), ratingOf(b)), a, b);
                    case SCORE:
                        return thenByName(compareDescending(scoreOf(a), scoreOf(b)), a, b);
                    case INSIGHTS_SCORE:
                        return thenByName(compareDescending(insightsOf(a), insightsOf(b)), a, b);
                    default:
                        return 0;
                }
            }
        };
    }

    /**
     * A Comparator&lt;Evaluation&gt; ordering by the evaluated interview as found in the graph:
     * NAME, DATE (the default) or INSIGHTS_SCORE, as for interviews.
     */
    public static Comparator getEvaluatorComparator(SortType sortType, final JsonGraphBase graph) {
        final SortType type = sortType == SortType.NAME || sortType == SortType.INSIGHTS_SCORE ? sortType : SortType.DATE;
        final Comparator<Interview> byInterview = getInterviewComparator(type);
        return new Comparator<Evaluation>() {
            @Override
            public int compare(Evaluation a, Evaluation b) {
                Interview ia = graph != null ? graph.getInterview(a.interviewId) : null;
                Interview ib = graph != null ? graph.getInterview(b.interviewId) : null;
                if (ia == null || ib == null) {
                    return ia == ib ? 0 : (ia == null ? 1 : -1);
                }
                return byInterview.compare(ia, ib);
            }
        };
    }

    /**
     * Case-insensitive, nulls last.
     */
    public static int compareText(String a, String b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? 1 : -1);
        }
        return a.compareToIgnoreCase(b);
    }

    private static int compareNames(Interview a, Interview b) {
        return compareText(a.fullName, b.fullName);
    }

    private static int thenByName(int result, Interview a, Interview b) {
        return result != 0 ? result : compareNames(a, b);
    }

    /**
     * Highest first, nulls last.
     */
    private static <T extends Comparable<T>> int compareDescending(T a, T b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? 1 : -1);
        }
        return b.compareTo(a);
    }

    private static Long dateOf(Interview interview) {
        String date = interview.getTakenDate() != null ? interview.getTakenDate() : interview.createDate;
        long millis = JsonDates.millis(date);
        return millis == Long.MIN_VALUE ? null : Long.valueOf(millis);
    }

    private static Integer ratingOf(Interview interview) {
        return interview.myEvaluation != null && interview.myEvaluation.rating > 0
                ? Integer.valueOf(interview.myEvaluation.rating) : null;
    }

    private static Double scoreOf(Interview interview) {
        return interview.results != null ? interview.results.averageCodevueScore : null;
    }

    private static Integer insightsOf(Interview interview) {
        return interview.evaluationInfo != null ? interview.evaluationInfo.insightsRankingScaled : null;
    }
}
