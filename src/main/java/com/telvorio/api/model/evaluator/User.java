package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A user of the account: the signed-in user (users/self), a note's author, or an entry of an
 * interview's evaluator list (then interviewContext tells whether they are assigned).
 */
public class User extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String id;
    public String uuid;
    public String username;
    public String firstName;
    public String lastName;
    public String fullName;
    public EvaluatorUser interviewContext;

    public User(JSONObject obj) {
        super();
        parseAllKeys(obj);
    }

    @Override
    public synchronized JSONifiable parseAllKeys(JSONObject object) {
        return super.parseAllKeys(object);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(User.class, jsonKeys, null);
    }

    /**
     * Forgets the signed-in user on logout.
     */
    public synchronized void clear() {
        id = null;
        uuid = null;
        username = null;
        firstName = null;
        lastName = null;
        fullName = null;
        interviewContext = null;
    }
}
