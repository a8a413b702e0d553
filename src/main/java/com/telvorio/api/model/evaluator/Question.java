package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.Video;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One question of a position (or of a section's form).
 *
 * JSON keys (the field names): id, type ("video", "screen_share", "codevue", "multiple_choice",
 * "multiple_selection", "essay", "ranking", "mindx_assessment"; others read as null, which
 * the screens treat as INVALID), title,
 * text, isRatable, video, document, category, description, maxDuration (seconds, 0 = no limit),
 * options, optionTargets, correctOptionIndex, input and output {samples: URL paths},
 * mindxData {items [{name}]}.
 */
public class Question extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public enum Type {
        VIDEO, SCREEN_SHARE, CODEVUE, MULTIPLE_CHOICE, MULTIPLE_SELECTION, ESSAY, RANKING, MINDX_ASSESSMENT, INVALID
    }

    /**
     * The number of view types a list of questions needs (one per Type).
     */
    public static int QUESTION_TYPE_COUNT = Type.values().length;

    public String id;
    public Type type;
    public String title;
    public String text;
    public boolean isRatable;
    public Video video;
    public Document document;
    public String category;
    public String description;
    public int maxDuration;
    public String[] options;
    public String[] optionTargets;
    public Integer correctOptionIndex;
    public Input input;
    public Output output;
    public MindXData mindxData;

    /**
     * The parent is the Position, or the Section.Form the question belongs to.
     */
    public Question(JSONifiable parent, JSONObject obj) {
        super();
        setPrefParent(parent);
        parseAllKeys(obj);
        if (optionTargets == null) {
            optionTargets = new String[0];
        }
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Question.class, jsonKeys, null);
    }

    /**
     * Sample inputs of a coding question: samples are URL paths; sampleResults holds the fetched
     * texts at the same indexes.
     */
    public static class Input extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        public String[] samples;
        public String[] sampleResults;

        public Input(JSONObject obj) {
            super();
            parseAllKeys(obj);
            sampleResults = sized(samples, sampleResults);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        static {
            generateJsonVariables(Input.class, jsonKeys, null);
        }

        @Override
        public String getId() {
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Question$Input";
        }
    }

    /**
     * Expected outputs of a coding question, like Input.
     */
    public static class Output extends Input {

        public Output(JSONObject obj) {
            super(obj);
        }

        @Override
        protected String getLogTag() {
            return "Question$Output";
        }
    }

    /**
     * The games of a MindX assessment.
     */
    public static class MindXData extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        public Item[] items;

        public MindXData(JSONObject obj) {
            super();
            parseAllKeys(obj);
            if (items == null) {
                items = new Item[0];
            }
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        static {
            generateJsonVariables(MindXData.class, jsonKeys, null);
        }

        @Override
        public String getId() {
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Question$MindXData";
        }

        public static class Item extends JSONifiable {
            private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

            public String name;

            public Item(JSONObject obj) {
                super();
                parseAllKeys(obj);
            }

            @Override
            protected Map<String, JsonKey> getJsonKeyArray() {
                return jsonKeys;
            }

            static {
                generateJsonVariables(Item.class, jsonKeys, null);
            }

            @Override
            public String getId() {
                return name;
            }

            @Override
            protected String getLogTag() {
                return "Question$MindXData$Item";
            }
        }
    }

    /**
     * A results array as long as the samples, keeping results already fetched.
     */
    private static String[] sized(String[] samples, String[] results) {
        int length = samples != null ? samples.length : 0;
        if (results != null && results.length == length) {
            return results;
        }
        String[] sized = new String[length];
        if (results != null) {
            System.arraycopy(results, 0, sized, 0, Math.min(length, results.length));
        }
        return sized;
    }
}
