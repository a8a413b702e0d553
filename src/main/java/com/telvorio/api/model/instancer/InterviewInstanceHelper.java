/*
 * Creates interviews from JSON for a JSONifiableMap and ties each to the position given at
 * construction, so one helper serves the interviews of one position.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;

import org.json.JSONObject;

/**
 * Builds interviews of one position.
 */
public class InterviewInstanceHelper implements JSONifiableMap.InstanceHelper<Interview> {
    private final Position position;

    public InterviewInstanceHelper(Position position) {
        this.position = position;
    }

    @Override
    public Interview newInstance(JSONObject json) {
        return new Interview(position, json);
    }

    @Override
    public Class getInstanceType() {
        // Picks the graph's interview map when a list is restored.
        return Interview.class;
    }
}
