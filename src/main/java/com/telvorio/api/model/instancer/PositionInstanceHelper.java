/*
 * Creates positions from their JSON when a JSONifiableMap parses them; getInstanceType picks the
 * graph's position map to parse into.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.model.evaluator.Position;

import org.json.JSONObject;

/**
 * Builds positions of the graph.
 */
public class PositionInstanceHelper implements JSONifiableMap.InstanceHelper<Position> {
    private final JsonGraphBase graph;

    public PositionInstanceHelper(JsonGraphBase graph) {
        this.graph = graph;
    }

    @Override
    public Position newInstance(JSONObject json) {
        return new Position(json);
    }

    @Override
    public Class getInstanceType() {
        // The key AbstractSortedLists.load passes to getMapForClass to find where restored
        // positions go.
        return Position.class;
    }
}
