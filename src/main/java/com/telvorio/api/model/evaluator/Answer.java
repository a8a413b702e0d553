package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.Video;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A candidate's answer to one question.
 *
 * JSON keys (the field names): id, question {a question object, matched by its id}, video,
 * publicCode (null = sharing off), answer (essay or code text; "no-response" = not answered),
 * score, language (code answers), selectedOptionIndex, selectedOptionIndices,
 * selectedOptionsAndTargets [{option, optionTarget}], myEvaluation {rating}.
 * Its notes (comments) are a link, fetched separately.
 */
public class Answer extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String id;
    public Question question;
    public Video video;
    public String publicCode;
    public String answer;
    public int score;
    public String language;
    public Integer selectedOptionIndex;
    public int[] selectedOptionIndices;
    public OptionTargetPair[] selectedOptionsAndTargets;
    /**
     * This user's evaluation of the answer; never null after construction.
     */
    public Evaluation myEvaluation;

    @JsonLink
    private final JSONifiableArray<Comment> comments = new JSONifiableArray<Comment>(this, Comment.class);

    public Answer(Interview parent, JSONObject obj) {
        super();
        setPrefParent(parent);
        parseAllKeys(obj);
        if (myEvaluation == null) {
            myEvaluation = new Evaluation(null);
        }
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Answer.class, jsonKeys, null);
    }

    @Override
    public Interview getPrefParent() {
        JSONifiable parent = super.getPrefParent();
        return parent instanceof Interview ? (Interview) parent : null;
    }

    public JSONifiableArray<Comment> getComments() {
        return comments;
    }

    /**
     * This user's rating of the answer in stars; 0 = unrated.
     */
    public int getRating() {
        return myEvaluation != null ? myEvaluation.rating : 0;
    }

    /**
     * Stores a rating the server accepted, rounded to whole stars.
     */
    public void setRating(float rating) {
        if (myEvaluation == null) {
            myEvaluation = new Evaluation(null);
        }
        myEvaluation.rating = Math.round(rating);
    }

    /**
     * One ranking choice: the option (index into Question.options) put at a target (index into
     * Question.optionTargets).
     */
    public static class OptionTargetPair extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        public int option;
        public int optionTarget;

        public OptionTargetPair(JSONObject obj) {
            super();
            parseAllKeys(obj);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        static {
            generateJsonVariables(OptionTargetPair.class, jsonKeys, null);
        }

        @Override
        public String getId() {
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Answer$OptionTargetPair";
        }
    }
}
