/*
 * Holds one outside assessment result read from JSON. The key map is built once from this class
 * when the class loads, and the constructor parses the given object's keys into the public fields.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The result of an outside assessment of the candidate. aggregateScore is display text ("87%").
 */
public class ThirdPartyAssessment extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String id;
    public String displayName;
    public String aggregateScore;
    public String detailedScoreUrl;

    public ThirdPartyAssessment(JSONObject obj) {
        super();
        parseAllKeys(obj);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        // Returns the single class-wide map filled in the static block below, shared by every
        // instance.
        return jsonKeys;
    }

    static {
        generateJsonVariables(ThirdPartyAssessment.class, jsonKeys, null);
    }
}
