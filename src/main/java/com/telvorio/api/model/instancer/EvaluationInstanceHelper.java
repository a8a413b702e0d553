package com.telvorio.api.model.instancer;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.JsonGraphBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds evaluations, merging their embedded interviews into the graph. An evaluation that
 * fails to parse gives null and is skipped.
 */
public class EvaluationInstanceHelper implements JSONifiableMap.InstanceHelper<Evaluation> {
    private static final String TAG = "EvaluationInstanceHelper";

    private final JsonGraphBase graph;

    public EvaluationInstanceHelper(JsonGraphBase graph) {
        this.graph = graph;
    }

    @Override
    public Evaluation newInstance(JSONObject json) {
        try {
            return new Evaluation(graph, json);
        } catch (JSONException e) {
            if (Log.isE) Log.e(TAG, "Error parsing evaluation json.", e);
            return null;
        }
    }

    @Override
    public Class getInstanceType() {
        return Evaluation.class;
    }
}
