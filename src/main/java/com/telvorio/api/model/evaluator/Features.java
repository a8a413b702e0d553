/*
 * Per-account feature switches are parsed from JSON, each as a nested Feature that holds a
 * nullable allow flag. Every isXEnabled or isXRequired check goes through isAllowed, so a missing
 * feature or a missing flag reads as off. isLoaded checks three core features to tell whether a
 * payload has arrived. clear nulls all fourteen Feature fields, so isLoaded and every isX check
 * return false until the next parseAllKeys.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Features extends JSONifiable {

    /**
     * One table serves the whole class, and the static block further down fills it once. It must
     * be declared above that block so it is initialized first.
     */
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    public static class Feature extends JSONifiable {

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        public Boolean allow;

        static {
            // Builds the nested class's own key table, separate from the outer one.
            generateJsonVariables(Feature.class, jsonKeys, null);
        }

        public Feature(JSONObject obj) {
            super();
            parseAllKeys(obj);
        }

        @Override
        public String getId() {
            // Always returns "self", the same id as the outer Features.
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Features$Feature";
        }

    }

    static {
        generateJsonVariables(Features.class, jsonKeys, null);
    }

    public Feature candidate_thumbnails;
    public Feature recommendations;
    public Feature ratings;
    public Feature notes;
    public Feature codevue;
    public Feature codevue_scoring;
    public Feature public_link;
    public Feature on_demand;
    public Feature maybe_recommendations;
    public Feature require_ratings;
    public Feature require_rate_all_questions;
    public Feature require_recommendations;
    public Feature tags_accountadmin;
    public Feature insights_show_scores;

    public Features(JSONObject obj) {
        super();
        parseAllKeys(obj);
    }

    public void clear() {
        candidate_thumbnails = null;
        recommendations = null;
        ratings = null;
        notes = null;
        codevue = null;
        codevue_scoring = null;
        public_link = null;
        on_demand = null;
        maybe_recommendations = null;

        require_ratings = null;
        require_rate_all_questions = null;
        require_recommendations = null;

        tags_accountadmin = null;

        insights_show_scores = null;
    }

    @Override
    public synchronized JSONifiable parseAllKeys(JSONObject object) {
        return super.parseAllKeys(object);
    }

    public boolean isLoaded() {
        // Only notes, ratings and recommendations are checked, so a payload that holds only other
        // features still reads as not loaded.
        return notes != null || ratings != null || recommendations != null;
    }

    public boolean isThumbnailsEnabled() {
        return isAllowed(candidate_thumbnails);
    }

    public boolean isNotesEnabled() {
        return isAllowed(notes);
    }

    public boolean isRatingsEnabled() {
        return isAllowed(ratings);
    }

    public boolean isRecommendationsEnabled() {
        return isAllowed(recommendations);
    }

    public boolean isPublicLinkEnabled() {
        return isAllowed(public_link);
    }

    public boolean isOnDemandEnabled() {
        return isAllowed(on_demand);
    }

    public boolean isMaybeEnabled() {
        return isAllowed(maybe_recommendations);
    }

    /**
     * Reads the allow flag of the require_ratings feature like any other switch.
     */
    public boolean isRatingRequired() {
        return isAllowed(require_ratings);
    }

    public boolean isRatingRequiredForAllQuestions() {
        return isAllowed(require_rate_all_questions);
    }

    public boolean isRecommendationRequired() {
        return isAllowed(require_recommendations);
    }

    public boolean isTagsEnabled() {
        return isAllowed(tags_accountadmin);
    }
    
    public boolean isInsightsScoreEnabled() {
        return isAllowed(insights_show_scores);
    }

    private boolean isAllowed(Feature f) {
        // Unboxes without risk of null: a null feature or a null allow gives false, and otherwise
        // the flag itself is returned.
        return f != null && f.allow != null ? f.allow : false;
    }

    @Override
    public String getId() {
        return "self";
    }
    
    @Override
    protected String getLogTag() {
        return "Features";
    }

}
