package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A file attached to an interview (resume, ...) or to a question: {"id": "...", "name": "cv.pdf"}.
 */
public class Document extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String id;
    public String name;

    public Document(JSONObject obj) {
        super();
        parseAllKeys(obj);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Document.class, jsonKeys, null);
    }
}
