package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Interview;

/**
 * Keeps interviews whose candidate name or email contains the search text and, when a status
 * is given, that have that status.
 */
public class InterviewPredicate implements Predicate<Interview> {
    private final Interview.InterviewStatus status;
    private final String filter;

    public InterviewPredicate(Interview.InterviewStatus status, String filter) {
        this.status = status;
        this.filter = Matcher.normalize(filter);
    }

    public InterviewPredicate(String filter) {
        this(null, filter);
    }

    @Override
    public boolean apply(Interview interview) {
        if (interview == null || (status != null && interview.status != status)) {
            return false;
        }
        return filter.isEmpty() || Matcher.contains(interview.fullName, filter)
                || Matcher.contains(interview.email, filter);
    }
}
