/*
 * Evaluation results are parsed from JSON, mainly the insights status and the scaled ranking. The
 * static block builds the key and link tables. It then installs statusParser for insightsStatus,
 * so the text value becomes an InsightsStatus enum value rather than a raw string.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class EvaluationInfo extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
    private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();

    private static JsonObjectParser<InsightsStatus> statusParser = new JsonObjectParser<InsightsStatus>() {
        @Override
        public InsightsStatus parseObject(Object self, JSONObject obj, String key)
                throws ParseException {
            // A missing key or any unlisted text ends as UNKNOWN. Matching is exact and
            // case-sensitive, so "Success" also maps to UNKNOWN.
            String status = obj.optString(key);

            if ("processing".equals(status)) {
                return InsightsStatus.PROCESSING;
            } else if ("waiting".equals(status)) {
                return InsightsStatus.WAITING;
            } else if ("unusable".equals(status)) {
                return InsightsStatus.UNUSABLE;
            } else if ("success".equals(status)) {
                return InsightsStatus.SUCCESS;
            } else if ("opt-out".equals(status)) {
                return InsightsStatus.GDPR_OPT_OUT;
            } else if ("accommodation".equals(status)) {
                return InsightsStatus.ACCOMMODATIONS;
            } else {
                return InsightsStatus.UNKNOWN;
            }
        }
    };

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    @Override
    protected Map<String, JsonKey> getJsonLinkArray() {
        return jsonLinks;
    }

    static {
        generateJsonVariables(EvaluationInfo.class, jsonKeys, jsonLinks, new HashSet<String>());
        // This line must follow generateJsonVariables, because before that the map has no
        // insightsStatus entry and get would return null.
        jsonKeys.get("insightsStatus").setJsonParser(statusParser);
    }

    public EvaluationInfo(JSONifiable parent, JSONObject obj) {
        // Parsing is left to the JSONifiable constructor that takes the parent link.
        super(parent, obj);
    }

    public enum InsightsStatus {
        PROCESSING, WAITING, UNUSABLE, SUCCESS, GDPR_OPT_OUT, ACCOMMODATIONS, UNKNOWN
    }

    /**
     * Holds SUCCESS until parsing assigns another value.
     */
    public InsightsStatus insightsStatus = InsightsStatus.SUCCESS;
    public Integer insightsRankingScaled;
}
