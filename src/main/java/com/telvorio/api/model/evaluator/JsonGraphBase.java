package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiableMap;

import java.util.List;

/**
 * The graph of the evaluator's data: the maps of positions, interviews, evaluations and scheduled
 * interviews, and the lookups between them.
 */
public abstract class JsonGraphBase {

    /**
     * The map holding the objects of clazz; throws for a class the graph keeps no map for.
     */
    public abstract JSONifiableMap getMapForClass(Class clazz);

    public abstract List<Interview> getInterviews(Position position);

    public abstract Interview getInterview(String id);

    public abstract JSONifiableMap<ScheduledInterview> getSchedule();

    public abstract JSONifiableMap<Position> getPositions();

    public abstract JSONifiableMap<Evaluation> getEvaluations();

    @SuppressWarnings("unchecked")
    public JSONifiableMap<Interview> getInterviews() {
        return getMapForClass(Interview.class);
    }

    public Position getPosition(String id) {
        return id != null ? getPositions().get(id) : null;
    }
}
