package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A team of the account with its own feature set.
 */
public class Team extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String id;
    public String name;
    /**
     * Never null: feature responses are parsed into it in place.
     */
    public Features features;

    public Team(JSONObject obj) {
        super();
        parseAllKeys(obj);
        if (features == null) {
            features = new Features(null);
        }
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Team.class, jsonKeys, null);
    }
}
