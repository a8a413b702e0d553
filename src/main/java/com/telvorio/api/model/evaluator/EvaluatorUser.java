package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One evaluator of an interview, as listed and as sent in the "assignments" array.
 */
public class EvaluatorUser extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String evaluatorFirstName;
    public String evaluatorLastName;
    /**
     * The evaluator's email address.
     */
    public String evaluatorUsername;
    public boolean isAssigned;

    public EvaluatorUser(JSONObject obj) {
        super();
        parseAllKeys(obj);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(EvaluatorUser.class, jsonKeys, null);
    }

    @Override
    public String getId() {
        return evaluatorUsername;
    }
}
