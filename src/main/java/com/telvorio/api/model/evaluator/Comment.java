package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A note on an interview or on one answer.
 *
 * JSON keys (the field names): id, text, author {a user}, offsetMillis (video position, may be
 * null), createDate (ISO 8601).
 */
public class Comment extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public enum CommentCategory {
        GENERAL, GOOD, BAD
    }

    public String id;
    public String text;
    public User author;
    public Long offsetMillis;
    public String createDate;

    /**
     * The parent is the Answer or the Interview the note belongs to.
     */
    public Comment(JSONifiable parent, JSONObject obj) {
        super();
        setPrefParent(parent);
        parseAllKeys(obj);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Comment.class, jsonKeys, null);
    }
}
