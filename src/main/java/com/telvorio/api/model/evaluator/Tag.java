package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An account tag, e.g. {"id": "4", "name": "Senior"}.
 */
public class Tag extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String id;
    public String name;

    public Tag(JSONifiable parent, JSONObject obj) {
        super();
        setPrefParent(parent);
        parseAllKeys(obj);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Tag.class, jsonKeys, null);
    }

    /**
     * Lists and auto-complete adapters show the tag by its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
