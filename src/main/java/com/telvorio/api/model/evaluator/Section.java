package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A section of a position's questions, offered in one or more alternative forms.
 *
 * JSON keys (the field names): id (numeric), name, forms [{id, name, questions [questions]}].
 * A question's parent is its form, whose parent is the section.
 */
public class Section extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String id;
    public String name;
    public Form[] forms;

    public Section(Position parent, JSONObject obj) {
        super();
        setPrefParent(parent);
        parseAllKeys(obj);
        if (forms == null) {
            forms = new Form[0];
        }
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Section.class, jsonKeys, null);
    }

    public static class Form extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        public String id;
        public String name;
        public Question[] questions;

        public Form(JSONifiable parent, JSONObject obj) {
            super();
            setPrefParent(parent);
            parseAllKeys(obj);
            if (questions == null) {
                questions = new Question[0];
            }
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        static {
            generateJsonVariables(Form.class, jsonKeys, null);
        }

        @Override
        protected String getLogTag() {
            return "Section$Form";
        }
    }
}
