/*
 * The constructor parses the whole JSON text into public fields in one pass, and the methods below
 * only read those fields. Any JSONException, such as malformed text or a session entry that is not
 * an object, becomes a ParseException. Platform and interview-type checks compare strings ignoring
 * case.
 */
package com.telvorio.api.model;

import android.content.Context;

import com.telvorio.api.exceptions.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A live interview as a participant downloads it with its code.
 *
 * JSON keys: id, code, title, interviewType ("live", "live_recorded", "on_demand"), platform
 * ("webrtc" or "live3"), phoneBridge, isTaken, mosSurveyEnabled (may be absent), sessions
 * [{id, name, questions}], allowChat, liveInterviewVideoEnabled, notes_allowed, ratings_allowed,
 * recommendations_allowed, maybe_recommendations_allowed, grading_scale (star count).
 */
public class Interview {
    public String id;
    public String code;
    public String title;
    public String interviewType;
    public String platform;
    public boolean phoneBridge;
    public boolean isTaken;
    /**
     * Boxed so that a missing or null key (null) stays distinct from an explicit false.
     */
    public Boolean mosSurveyEnabled;
    public Session[] sessions;
    public boolean allowChat;
    public boolean liveInterviewVideoEnabled;
    public boolean notes_allowed;
    public boolean ratings_allowed;
    public boolean recommendations_allowed;
    public boolean maybe_recommendations_allowed;
    public int grading_scale;

    public Interview(Context context, String rawJson) throws ParseException {
        try {
            JSONObject obj = new JSONObject(rawJson);
            id = obj.optString("id", null);
            code = obj.optString("code", null);
            title = obj.optString("title", null);
            interviewType = obj.optString("interviewType", null);
            platform = obj.optString("platform", null);
            phoneBridge = obj.optBoolean("phoneBridge");
            isTaken = obj.optBoolean("isTaken");
            // A value other than a boolean or the strings "true"/"false" makes getBoolean throw,
            // which ends as a ParseException.
            mosSurveyEnabled = obj.has("mosSurveyEnabled") && !obj.isNull("mosSurveyEnabled")
                    ? Boolean.valueOf(obj.getBoolean("mosSurveyEnabled")) : null;
            allowChat = obj.optBoolean("allowChat");
            // Video defaults to on when the key is missing, whereas the other booleans default to
            // false.
            liveInterviewVideoEnabled = obj.optBoolean("liveInterviewVideoEnabled", true);
            notes_allowed = obj.optBoolean("notes_allowed");
            ratings_allowed = obj.optBoolean("ratings_allowed");
            recommendations_allowed = obj.optBoolean("recommendations_allowed");
            maybe_recommendations_allowed = obj.optBoolean("maybe_recommendations_allowed");
            // A missing grading_scale means five stars.
            grading_scale = obj.optInt("grading_scale", 5);
            JSONArray array = obj.optJSONArray("sessions");
            // Missing sessions give an empty array rather than null, so sessions.length is always
            // usable after parsing.
            sessions = new Session[array != null ? array.length() : 0];
            for (int i = 0; i < sessions.length; i++) {
                sessions[i] = new Session(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new ParseException("Bad live interview JSON", e);
        }
    }

    /**
     * Whether to ask for the video-quality survey afterwards; def when the server does not say.
     */
    public boolean isMosSurveyEnabled(boolean def) {
        // For example, with the key absent, isMosSurveyEnabled(true) returns true; with
        // "mosSurveyEnabled": false, it returns false whatever def is.
        return mosSurveyEnabled != null ? mosSurveyEnabled : def;
    }

    public boolean isWebRTC() {
        return "webrtc".equalsIgnoreCase(platform);
    }

    public boolean isLive3() {
        return "live3".equalsIgnoreCase(platform);
    }

    public boolean isLiveInterview() {
        // "on_demand", or a missing type, counts as not live.
        return "live".equalsIgnoreCase(interviewType) || "live_recorded".equalsIgnoreCase(interviewType);
    }

    public boolean isPhoneBridgeInterview() {
        return phoneBridge;
    }

    public boolean isMultiSession() {
        // Exactly one session is not multi-session.
        return sessions != null && sessions.length > 1;
    }
}
