package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.model.evaluator.Position;

/**
 * Keeps the given user's evaluations whose position title or candidate name (looked up in the
 * graph) contains the search text.
 */
public class EvaluationPredicate implements Predicate<Evaluation> {
    private final JsonGraphBase graph;
    private final String filter;
    private final String username;

    public EvaluationPredicate(JsonGraphBase graph, String filter, String username) {
        this.graph = graph;
        this.filter = Matcher.normalize(filter);
        this.username = username;
    }

    @Override
    public boolean apply(Evaluation evaluation) {
        if (evaluation == null) {
            return false;
        }
        // An evaluation that names no evaluator is the signed-in user's own.
        if (username != null && evaluation.username != null && !evaluation.username.equalsIgnoreCase(username)) {
            return false;
        }
        if (filter.isEmpty()) {
            return true;
        }
        Position position = graph != null ? graph.getPosition(evaluation.positionId) : null;
        Interview interview = graph != null ? graph.getInterview(evaluation.interviewId) : null;
        return (position != null && Matcher.contains(position.title, filter))
                || (interview != null && Matcher.contains(interview.fullName, filter));
    }
}
