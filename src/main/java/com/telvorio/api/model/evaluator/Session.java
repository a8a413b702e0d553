package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.Video;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One session of a live interview: its recording and the questions asked in it.
 *
 * JSON keys (the field names): id, name, video, questions [questions], usedWhiteboard, canceled.
 * Its answers are a link, fetched separately.
 */
public class Session extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String id;
    public String name;
    public Video video;
    public Question[] questions;
    public boolean usedWhiteboard;
    public boolean canceled;

    /**
     * The interview the session belongs to (not a JSON key).
     */
    public transient Interview interview;

    @JsonLink
    private final JSONifiableArray<Answer> answers = new JSONifiableArray<Answer>(this, Answer.class);

    public Session(Interview parent, JSONObject obj) {
        super();
        setPrefParent(parent);
        interview = parent;
        parseAllKeys(obj);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Session.class, jsonKeys, null);
    }

    public JSONifiableArray<Answer> getAnswersArray() {
        return answers;
    }

    public Answer[] getAnswers() {
        return answers.get();
    }

    /**
     * The session's questions; when the session lists none, the questions of its answers.
     */
    public Question[] getQuestions() {
        if (questions != null) {
            return questions;
        }
        Answer[] all = answers.get();
        if (all == null) {
            return null;
        }
        Question[] fromAnswers = new Question[all.length];
        for (int i = 0; i < all.length; i++) {
            fromAnswers[i] = all[i].question;
        }
        return fromAnswers;
    }

    /**
     * A whiteboard session cannot be played back.
     */
    public boolean didLiveInterviewUsedWhiteboard() {
        return usedWhiteboard;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
