package com.telvorio.api.model.evaluator;

import android.content.Context;

import com.telvorio.api.R;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.instancer.InterviewInstanceHelper;
import com.telvorio.api.model.instancer.PositionInstanceHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's evaluation of one interview, keyed by the interview's id.
 *
 * JSON keys (the field names): interviewId, positionId, username (the evaluator), rating (0 =
 * unrated), decision ("yes", "no", "maybe" or null), isAssigned, isComplete,
 * customAssessmentEvaluations [{customAssessmentId, customAssessmentOptionId}]. A listed
 * evaluation may embed its "interview" (which embeds its "position"); both are merged into the
 * graph.
 */
public class Evaluation extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public static final String DECISION_YES = "yes";
    public static final String DECISION_NO = "no";
    public static final String DECISION_MAYBE = "maybe";

    public String interviewId;
    public String positionId;
    public String username;
    public int rating;
    public String decision;
    public boolean isAssigned;
    public boolean isComplete;
    public CustomAssessment[] customAssessmentEvaluations = new CustomAssessment[0];

    public Evaluation(JSONObject obj) {
        super();
        parseAllKeys(obj);
        if (customAssessmentEvaluations == null) {
            customAssessmentEvaluations = new CustomAssessment[0];
        }
    }

    /**
     * Also merges the embedded interview and its position into the graph, so lists of
     * evaluations can show them.
     */
    public Evaluation(JsonGraphBase graph, JSONObject obj) throws JSONException {
        this(obj);
        if (interviewId == null) {
            throw new JSONException("Evaluation without interviewId");
        }
        JSONObject interviewJson = obj.optJSONObject("interview");
        if (graph != null && interviewJson != null) {
            JSONObject positionJson = interviewJson.optJSONObject("position");
            Position position = positionJson != null
                    ? graph.getPositions().parseIntoMap(positionJson, new PositionInstanceHelper(graph))
                    : graph.getPosition(positionId);
            if (positionId == null && position != null) {
                positionId = position.id;
            }
            graph.getInterviews().parseIntoMap(interviewJson, new InterviewInstanceHelper(position));
        }
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Evaluation.class, jsonKeys, null);
    }

    /**
     * The map key of an evaluation's JSON: its interview's id, as {@link #getId()}.
     */
    public static String getId(JSONObject obj) throws JSONException {
        return obj.getString("interviewId");
    }

    @Override
    public String getId() {
        return interviewId;
    }

    /**
     * This user's overall rating in stars; 0 = unrated.
     */
    public int getRating() {
        return rating;
    }

    /**
     * The raw decision ("yes", "no", "maybe"), or def when there is none.
     */
    public String getDecisionRaw(String def) {
        return decision != null && !decision.isEmpty() ? decision : def;
    }

    /**
     * The decision's display text, or def when there is none. An unknown value is shown as it
     * came.
     */
    public String getDecisionLocalized(Context context, String def) {
        String raw = getDecisionRaw(null);
        if (raw == null) {
            return def;
        }
        // recommendations_short is ordered Yes, No, Maybe.
        String[] labels = context.getResources().getStringArray(R.array.recommendations_short);
        if (DECISION_YES.equalsIgnoreCase(raw)) {
            return labels[0];
        } else if (DECISION_NO.equalsIgnoreCase(raw)) {
            return labels[1];
        } else if (DECISION_MAYBE.equalsIgnoreCase(raw)) {
            return labels[2];
        }
        return raw;
    }

    /**
     * The option this user chose for a custom assessment of the position.
     */
    public static class CustomAssessment extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        public String customAssessmentId;
        public String customAssessmentOptionId;

        public CustomAssessment(JSONObject obj) {
            super();
            parseAllKeys(obj);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        static {
            generateJsonVariables(CustomAssessment.class, jsonKeys, null);
        }

        @Override
        public String getId() {
            return customAssessmentId;
        }

        @Override
        protected String getLogTag() {
            return "Evaluation$CustomAssessment";
        }
    }
}
