package com.telvorio.api.model.evaluator;

import android.content.Context;

import com.telvorio.api.model.JSONifiable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An entry of the user's schedule of live interviews.
 *
 * JSON keys (the field names): id, startTime (ISO 8601), interview {id, fullName, code,
 * position {...}, ...}.
 */
public class ScheduledInterview extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public String id;
    public String startTime;
    public Interview interview;

    public ScheduledInterview(JSONObject obj) {
        super();
        parseAllKeys(obj);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(ScheduledInterview.class, jsonKeys, null);
    }

    /**
     * The entry's start, else its interview's; null when neither is known.
     */
    public Date getStartTime(Context context) {
        Date date = JsonDates.parse(startTime);
        if (date == null && interview != null) {
            date = interview.getStartTime(context);
        }
        return date;
    }
}
