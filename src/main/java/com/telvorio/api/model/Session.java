package com.telvorio.api.model;

import com.telvorio.api.model.evaluator.Question;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One session (room) of a live interview as the participant joins it: {"id", "name",
 * "questions": [questions]}.
 */
public class Session {
    public String id;
    public String name;
    public List<Question> questions = new ArrayList<Question>();

    public Session(JSONObject obj) throws JSONException {
        id = obj.optString("id", null);
        name = obj.optString("name", null);
        JSONArray array = obj.optJSONArray("questions");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                questions.add(new Question(null, array.getJSONObject(i)));
            }
        }
    }
}
