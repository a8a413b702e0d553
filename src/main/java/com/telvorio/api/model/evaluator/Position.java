/*
 * Models a job position parsed from JSON and answers questions about it: how it is rated, whether
 * it is live, which features and rights it has, and how to step through its questions and its
 * interviews. The is*Enabled methods all defer to the features object, which parseAllKeys keeps
 * non-null. getSections copies the CodeVue input and output from the loaded questions into the
 * questions inside section forms, so it only fills them once questions are loaded. PositionCache
 * reads and writes two flags held on the outer Position, asks a JsonGraphBase for the position's
 * interviews, and combines their InterviewCache states into one state for the position.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.persist.NetworkCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A job position and how its interviews are evaluated.
 *
 * JSON keys (the field names): id, title, createDate (ISO 8601), account {id, ...}, features
 * {the Features flags}, ratingMax (star count), ratingMode ("per_interview" or "per_question"),
 * interviewType ("on_demand", "live" or "live_recorded"), permissions {canEdit}, audioOnly,
 * interviewCount, evaluatedCount, customAssessment {id, name, options [{id, value}]}.
 * Kept locally and saved with the position: hasCacheSucceededBefore, isOfflineCacheRequested.
 * Questions and sections are links, fetched separately.
 */
public class Position extends JSONifiable implements VideoCacheable {
    /**
     * One map shared by every Position. The static block passes it to generateJsonVariables, and
     * getJsonKeyArray hands it to the base class.
     */
    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    public enum RatingMode {
        PER_INTERVIEW, PER_QUESTION
    }

    public enum InterviewType {
        ON_DEMAND, LIVE, LIVE_RECORDED
    }

    public String id;
    public String title;
    public String createDate;
    public Account account;
    /**
     * Never null: feature responses are parsed into it in place.
     */
    public Features features = new Features(null);
    /**
     * These defaults are in place before the constructor calls parseAllKeys, so they hold unless
     * parsing assigns these fields.
     */
    public int ratingMax = 5;
    public RatingMode ratingMode = RatingMode.PER_INTERVIEW;
    public InterviewType interviewType = InterviewType.ON_DEMAND;
    public Permissions permissions;
    public boolean audioOnly;
    public int interviewCount;
    public int evaluatedCount;
    public CustomAssessment customAssessment;

    /**
     * Set by PositionCache.onDownloadComplete and cleared by PositionCache.delete. It is what lets
     * getState report COMPLETE_HAS_MORE or UNSTARTED_HAS_MORE instead of INCOMPLETE or NONE.
     */
    public boolean hasCacheSucceededBefore;
    public boolean isOfflineCacheRequested;

    @JsonLink
    private final JSONifiableArray<Question> questions = new JSONifiableArray<Question>(this, Question.class);
    @JsonLink
    private final JSONifiableArray<Section> sections = new JSONifiableArray<Section>(this, Section.class);

    /**
     * An inner-class instance bound to this position; it reads and writes this position's cache
     * flags directly.
     */
    private final PositionCache cache = new PositionCache();

    public Position(JSONObject obj) {
        super();
        parseAllKeys(obj);
    }

    @Override
    public JSONifiable parseAllKeys(JSONObject object) {
        JSONifiable result = super.parseAllKeys(object);
        // Parsing may leave features null, and the delegating is*Enabled methods below call
        // features without a null check, so an empty Features object is put back here.
        if (features == null) {
            features = new Features(null);
        }
        return result;
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Position.class, jsonKeys, null);
    }

    public boolean isLiveInterview() {
        return interviewType == InterviewType.LIVE || interviewType == InterviewType.LIVE_RECORDED;
    }

    public boolean isLiveRecorded() {
        return interviewType == InterviewType.LIVE_RECORDED;
    }

    public boolean isPerQuestionRating() {
        return ratingMode == RatingMode.PER_QUESTION;
    }

    /**
     * This is the negation of isPerQuestionRating rather than a check for PER_INTERVIEW, so a null
     * ratingMode also counts as per-interview.
     */
    public boolean isPerInterviewRating() {
        return ratingMode != RatingMode.PER_QUESTION;
    }

    public boolean isThumbnailsEnabled() {
        return features.isThumbnailsEnabled();
    }

    public boolean isRecommendationsEnabled() {
        return features.isRecommendationsEnabled();
    }

    public boolean isRatingsEnabled() {
        return features.isRatingsEnabled();
    }

    public boolean isMaybeEnabled() {
        return features.isMaybeEnabled();
    }

    public boolean isNotesEnabled() {
        return features.isNotesEnabled();
    }

    public boolean isRatingRequired() {
        return features.isRatingRequired();
    }

    public boolean isRatingRequiredForAllQuestions() {
        return features.isRatingRequiredForAllQuestions();
    }

    public boolean isRecommendationRequired() {
        return features.isRecommendationRequired();
    }

    public boolean isInsightsScoreEnabled() {
        return features.isInsightsScoreEnabled();
    }

    public boolean isTagsEnabled() {
        return features.isTagsEnabled();
    }

    /**
     * Sharing needs the position's public-link feature and a position of the given account.
     */
    public boolean isPublicLinkEnabled(Account currentAccount) {
        // For example, a position with account id "17" viewed under current account "17" is
        // shareable if the feature is on. A null account on either side, or a null position
        // account id, gives false.
        return features.isPublicLinkEnabled() && currentAccount != null && account != null
                && account.id != null && account.id.equals(currentAccount.id);
    }

    /**
     * Inviting candidates needs the account's on-demand feature and edit rights on a recorded
     * (not live) position.
     */
    public boolean isAddButtonEnabled(Features accountFeatures) {
        // isLiveInterview covers both LIVE and LIVE_RECORDED, so neither kind of live position
        // ever shows the add button.
        return !isLiveInterview() && accountFeatures != null && accountFeatures.isOnDemandEnabled()
                && isEditEnabled(this);
    }

    /**
     * It is static and takes the position so callers can pass null. A missing permissions object
     * or a null canEdit both mean no edit rights.
     */
    public static boolean isEditEnabled(Position position) {
        return position != null && position.permissions != null
                && Boolean.TRUE.equals(position.permissions.canEdit);
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public boolean hasCodeVueQuestions() {
        // Unlike hasQuestionsOfTypeOrNotLoadedYet, this returns false while questions are not
        // loaded.
        Question[] all = questions.get();
        if (all != null) {
            for (Question q : all) {
                if (q != null && q.type == Question.Type.CODEVUE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True while the questions are not loaded, since they may still contain that type.
     */
    public boolean hasQuestionsOfTypeOrNotLoadedYet(Question.Type type) {
        Question[] all = questions.get();
        if (all == null) {
            return true;
        }
        for (Question q : all) {
            if (q != null && q.type == type) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCustomAssessment() {
        return customAssessment != null;
    }

    public CustomAssessment getCustomAssessment() {
        return customAssessment;
    }

    public Question[] getQuestions() {
        return questions.get();
    }

    public JSONifiableArray<Question> getQuestionsArray() {
        return questions;
    }

    /**
     * The forms' questions share the samples of the position's question of the same id, since the
     * CodeVue sample texts are fetched into those; each keeps its form as parent.
     */
    public Section[] getSections() {
        Section[] all = sections.get();
        for (int s = 0; all != null && s < all.length; s++) {
            for (Section.Form form : all[s].forms) {
                for (int q = 0; q < form.questions.length; q++) {
                    // Looks up the position's own question by the form question's id. Form
                    // questions with no match keep their own samples. Each call reassigns these
                    // references on the shared section objects.
                    Question own = questions.get(form.questions[q].id);
                    if (own != null) {
                        form.questions[q].input = own.input;
                        form.questions[q].output = own.output;
                    }
                }
            }
        }
        return all;
    }

    public JSONifiableArray<Section> getSectionsArray() {
        return sections;
    }

    public List<Interview> getInterviews(JsonGraphBase graph) {
        return graph.getInterviews(this);
    }

    public int getEvaluatedCount() {
        return evaluatedCount;
    }

    public int getInterviewCount() {
        return interviewCount;
    }

    /**
     * The index of the next video (or screen share) question after current, or -1; -1 gives the
     * first.
     */
    public int getNextVideoQuestion(int current) {
        Question[] all = questions.get();
        if (all == null) {
            return -1;
        }
        // Negative current values all start the scan at 0. For example, with questions [VIDEO,
        // another type, SCREEN_SHARE], current -1 gives 0 and current 0 gives 2.
        for (int i = Math.max(current + 1, 0); i < all.length; i++) {
            if (all[i] != null && (all[i].type == Question.Type.VIDEO || all[i].type == Question.Type.SCREEN_SHARE)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the nearest interview from current in the direction of step (+1 or -1) that
     * can be played: a completed one that is not waiting to be joined live. -1 when there is
     * none; current -1 with step +1 gives the first.
     */
    public int getNextPlayableInterviewIdx(List<Interview> interviews, int current, int step) {
        // A step of 0 would never move i, so it is refused up front.
        if (interviews == null || step == 0) {
            return -1;
        }
        // The loop stops as soon as i leaves the list in either direction. For example, with
        // statuses [COMPLETE, INVITED, COMPLETE], current 0 and step +1 skip index 1 and return 2.
        // Current 0 with step -1 tries i = -1 and returns -1.
        for (int i = current + step; i >= 0 && i < interviews.size(); i += step) {
            Interview interview = interviews.get(i);
            if (interview != null && interview.status == Interview.InterviewStatus.COMPLETE
                    && !interview.isLiveJoinable()) {
                return i;
            }
        }
        return -1;
    }

    public PositionCache getCache() {
        return cache;
    }

    public static class Permissions extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        /**
         * A Boolean rather than a boolean, so an absent value stays null; isEditEnabled treats
         * that as false.
         */
        public Boolean canEdit;

        public Permissions(JSONObject obj) {
            super();
            parseAllKeys(obj);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        static {
            generateJsonVariables(Permissions.class, jsonKeys, null);
        }

        @Override
        public String getId() {
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Position$Permissions";
        }
    }

    /**
     * A position-wide extra assessment with a fixed list of options.
     */
    public static class CustomAssessment extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        public String id;
        public String name;
        public CustomAssessmentOption[] options;

        public CustomAssessment(JSONObject obj) {
            super();
            parseAllKeys(obj);
            // Defaults to an empty array after parsing, so callers can loop over options without a
            // null check.
            if (options == null) {
                options = new CustomAssessmentOption[0];
            }
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        static {
            generateJsonVariables(CustomAssessment.class, jsonKeys, null);
        }

        /**
         * The label of the option with that id, or null.
         */
        public String getValue(String optionId) {
            if (optionId == null || options == null) {
                return null;
            }
            // The first option with a matching id wins. For example, options [{id "a", value
            // "Yes"}, {id "b", value "No"}] with "b" give "No"; an unknown id gives null.
            for (CustomAssessmentOption option : options) {
                if (option != null && optionId.equals(option.id)) {
                    return option.value;
                }
            }
            return null;
        }

        @Override
        protected String getLogTag() {
            return "Position$CustomAssessment";
        }
    }

    public static class CustomAssessmentOption extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        public String id;
        public String value;

        public CustomAssessmentOption(JSONObject obj) {
            super();
            parseAllKeys(obj);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        static {
            generateJsonVariables(CustomAssessmentOption.class, jsonKeys, null);
        }

        @Override
        protected String getLogTag() {
            return "Position$CustomAssessmentOption";
        }
    }

    /**
     * The offline cache of the position as a whole, combined from its interviews' caches.
     */
    public class PositionCache {

        /**
         * Combines the states of the position's completed interviews: any failure gives
         * INCOMPLETE_HAS_ERROR, any partial one INCOMPLETE, all stored COMPLETE. When the
         * position was fully stored once, interviews added since give COMPLETE_HAS_MORE (or
         * UNSTARTED_HAS_MORE when none of them is stored). A requested position with nothing
         * stored yet is INCOMPLETE, an unrequested one NONE.
         */
        public CacheState getState(JsonGraphBase graph) {
            int cacheable = 0;
            int complete = 0;
            int started = 0;
            int failed = 0;
            // Only interviews passing isAbleToCache are counted: they need status COMPLETE, an id
            // and a cache directory. Interviews in state NONE are counted as cacheable but fall
            // into the default branch.
            List<Interview> interviews = graph != null ? graph.getInterviews(Position.this) : null;
            if (interviews != null) {
                for (Interview interview : interviews) {
                    if (!interview.getCache().isAbleToCache()) {
                        continue;
                    }
                    cacheable++;
                    switch (interview.getCache().getState()) {
                        case COMPLETE:
                            complete++;
                            break;
                        case INCOMPLETE_HAS_ERROR:
                            failed++;
                            break;
                        case INCOMPLETE:
                            started++;
                            break;
                        default:
                            break;
                    }
                }
            }
            // Failure outranks partial progress, and both outrank completeness. So one failed
            // interview among many complete ones still gives INCOMPLETE_HAS_ERROR.
            if (failed > 0) {
                return CacheState.INCOMPLETE_HAS_ERROR;
            }
            if (started > 0) {
                return CacheState.INCOMPLETE;
            }
            // With no cacheable interviews, complete == cacheable == 0, so the result is COMPLETE
            // only when an earlier download finished.
            if (complete == cacheable && (complete > 0 || hasCacheSucceededBefore)) {
                return CacheState.COMPLETE;
            }
            // For example, 3 cacheable interviews with none stored give UNSTARTED_HAS_MORE after
            // an earlier success. Otherwise they give INCOMPLETE if requested and NONE if not.
            if (complete == 0) {
                if (hasCacheSucceededBefore) {
                    return CacheState.UNSTARTED_HAS_MORE;
                }
                return isOfflineCacheRequested ? CacheState.INCOMPLETE : CacheState.NONE;
            }
            // For example, 3 cacheable interviews with 2 COMPLETE and 1 NONE give
            // COMPLETE_HAS_MORE after an earlier success, otherwise INCOMPLETE.
            return hasCacheSucceededBefore ? CacheState.COMPLETE_HAS_MORE : CacheState.INCOMPLETE;
        }

        /**
         * Checks files on disk for every interview, including those isAbleToCache would skip, and
         * returns true at the first interview that has any.
         */
        public boolean hasData(JsonGraphBase graph) {
            List<Interview> interviews = graph != null ? graph.getInterviews(Position.this) : null;
            if (interviews != null) {
                for (Interview interview : interviews) {
                    if (interview.getCache().hasFiles()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean isComplete(JsonGraphBase graph) {
            return getState(graph) == CacheState.COMPLETE;
        }

        public boolean isRequested() {
            return isOfflineCacheRequested;
        }

        /**
         * Unlike InterviewCache.setRequested, this saves the position right away.
         */
        public void setRequested(NetworkCache networkCache, boolean requested) {
            isOfflineCacheRequested = requested;
            save(networkCache);
        }

        /**
         * Marks that a full pass finished once, so later-added interviews are reported as more to
         * fetch rather than as a partial cache.
         */
        public void onDownloadComplete(NetworkCache networkCache) {
            hasCacheSucceededBefore = true;
            save(networkCache);
        }

        /**
         * Each interview's delete removes its files, clears its flags and saves that interview.
         * Only then are the position's own flags cleared and saved.
         */
        public void delete(JsonGraphBase graph, NetworkCache networkCache) {
            List<Interview> interviews = graph != null ? graph.getInterviews(Position.this) : null;
            if (interviews != null) {
                for (Interview interview : interviews) {
                    interview.getCache().delete(networkCache);
                }
            }
            isOfflineCacheRequested = false;
            hasCacheSucceededBefore = false;
            save(networkCache);
        }

        /**
         * The callback runs on the new "PositionCacheStats" thread, not on the caller's thread.
         * Size and count add up the files of all the position's interviews, while the state comes
         * from getState and so counts only cacheable ones.
         */
        public void getStatsThreaded(final JsonGraphBase graph, final Interview.OnCacheStatsAvailable callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Interview.CacheStats stats = new Interview.CacheStats();
                    List<Interview> interviews = graph.getInterviews(Position.this);
                    if (interviews != null) {
                        for (Interview interview : interviews) {
                            Interview.CacheStats one = interview.getCache().getStats();
                            stats.cacheSizeInBytes += one.cacheSizeInBytes;
                            stats.videoCount += one.videoCount;
                        }
                    }
                    stats.state = getState(graph);
                    callback.onCacheStatsAvailable(stats);
                }
            }, "PositionCacheStats").start();
        }
    }
}
