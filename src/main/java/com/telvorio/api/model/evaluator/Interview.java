package com.telvorio.api.model.evaluator;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.persist.NetworkCache;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One candidate's interview for a position, as the evaluator sees it.
 *
 * JSON keys (the field names): id, positionId, position {a position object}, firstName, lastName,
 * fullName, email, phone, website, resumeId, code (live join code), status ("invited", "scheduled",
 * "in_progress", "incomplete", "complete", "canceled"; others read as null), createDate, startTime, takenDate (ISO 8601
 * strings), myEvaluation {an Evaluation}, customState {id, name, icon, color "#RRGGBB"},
 * publicLink, hasShakerIntegration, evaluationInfo {insightsStatus, insightsRankingScaled},
 * results {averageCodevueScore: percent}, documents [{id, name}], tags [{id, name}],
 * videoEnabled. Kept locally and saved with the interview: isShakerIntegrationDisabled,
 * isOfflineCacheRequested, isOfflineCacheComplete, hasOfflineCacheFailed.
 * Answers, sessions, comments and third-party assessments are links, fetched separately.
 */
public class Interview extends JSONifiable implements VideoCacheable {
    private static final String TAG = "Interview";

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

    private static File cacheDir;

    public enum InterviewStatus {
        INVITED, SCHEDULED, IN_PROGRESS, INCOMPLETE, COMPLETE, CANCELED
    }

    public String id;
    public String positionId;
    public Position position;
    public String firstName;
    public String lastName;
    public String fullName;
    public String email;
    public String phone;
    public String website;
    public String resumeId;
    public String code;
    public InterviewStatus status;
    public String createDate;
    public String startTime;
    public String takenDate;
    public Evaluation myEvaluation;
    public CustomState customState;
    public String publicLink;
    public boolean hasShakerIntegration;
    public boolean isShakerIntegrationDisabled;
    public EvaluationInfo evaluationInfo;
    public Results results;
    public Document[] documents;
    public Tag[] tags;
    public boolean videoEnabled = true;

    public boolean isOfflineCacheRequested;
    public boolean isOfflineCacheComplete;
    public boolean hasOfflineCacheFailed;

    @JsonLink
    private final JSONifiableArray<Answer> answers = new JSONifiableArray<Answer>(this, Answer.class);
    @JsonLink
    private final JSONifiableArray<Session> sessions = new JSONifiableArray<Session>(this, Session.class);
    @JsonLink
    private final JSONifiableArray<Comment> comments = new JSONifiableArray<Comment>(this, Comment.class);
    @JsonLink
    private final JSONifiableArray<ThirdPartyAssessment> thirdPartyAssessments =
            new JSONifiableArray<ThirdPartyAssessment>(this, ThirdPartyAssessment.class);

    private final InterviewCache cache = new InterviewCache();

    public Interview(JSONObject obj) {
        super();
        parseAllKeys(obj);
    }

    public Interview(Position parent, JSONObject obj) {
        super();
        setPrefParent(parent);
        parseAllKeys(obj);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

    static {
        generateJsonVariables(Interview.class, jsonKeys, null);
    }

    public static void setCacheDir(File dir) {
        cacheDir = dir;
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    @Override
    public Position getPrefParent() {
        JSONifiable parent = super.getPrefParent();
        return parent instanceof Position ? (Position) parent : null;
    }

    public Answer getAnswer(int index) {
        Answer[] all = answers.get();
        return all != null && index >= 0 && index < all.length ? all[index] : null;
    }

    public Answer getAnswer(String answerId) {
        return answers.get(answerId);
    }

    public Answer[] getAnswers() {
        return answers.get();
    }

    public JSONifiableArray<Answer> getAnswersArray() {
        return answers;
    }

    /**
     * The answer whose question has the question's id.
     */
    public Answer getAnswerForQuestion(Question question) {
        Answer[] all = answers.get();
        if (question == null || question.id == null || all == null) {
            return null;
        }
        for (Answer answer : all) {
            if (answer != null && answer.question != null && question.id.equals(answer.question.id)) {
                return answer;
            }
        }
        return null;
    }

    /**
     * This user's rating of one answer; 0 when unrated or not loaded.
     */
    public int getRating(int answerIdx) {
        Answer answer = getAnswer(answerIdx);
        return answer != null ? answer.getRating() : 0;
    }

    /**
     * An essay answer rendered from its HTML; empty when there is none.
     */
    public CharSequence getResponseText(int answerIdx, Html.TagHandler tagHandler) {
        Answer answer = getAnswer(answerIdx);
        if (answer == null || answer.answer == null) {
            return "";
        }
        return Html.fromHtml(answer.answer, null, tagHandler);
    }

    public String getThumbnailUri(int answerIdx) {
        Answer answer = getAnswer(answerIdx);
        return answer != null && answer.video != null ? answer.video.thumbnailUrl : null;
    }

    /**
     * Null, not an empty list, when the interview has no sessions.
     */
    public List<Session> getSessions() {
        Session[] all = sessions.get();
        return all == null || all.length == 0 ? null : Arrays.asList(all);
    }

    public JSONifiableArray<Session> getSessionArray() {
        return sessions;
    }

    public Session getSessionById(String sessionId) {
        return sessionId != null ? sessions.get(sessionId) : null;
    }

    public boolean hasSession(String sessionId) {
        return getSessionById(sessionId) != null;
    }

    /**
     * The index after current, or -1 past the last; -1 gives the first.
     */
    public int getNextSession(int current) {
        int next = current < 0 ? 0 : current + 1;
        return next < sessions.size() ? next : -1;
    }

    public boolean isMultiSession() {
        return sessions.size() > 1;
    }

    public JSONifiableArray<Comment> getComments() {
        return comments;
    }

    public JSONifiableArray<ThirdPartyAssessment> getThirdPartyAssessmentsArray() {
        return thirdPartyAssessments;
    }

    public ThirdPartyAssessment[] getThirdPartyAssessments() {
        return thirdPartyAssessments.get();
    }

    /**
     * Tag names separated by ", ", escaped for the HTML string they are shown in.
     */
    public String getTagString() {
        StringBuilder sb = new StringBuilder();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag == null || tag.name == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(TextUtils.htmlEncode(tag.name));
            }
        }
        return sb.toString();
    }

    /**
     * True when the interview already has a tag of that name (ignoring case and outer spaces).
     */
    public boolean hasTagString(String name) {
        if (tags == null || name == null) {
            return false;
        }
        String wanted = name.trim();
        for (Tag tag : tags) {
            if (tag != null && tag.name != null && tag.name.trim().equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A live interview of a live position that has a join code and has not ended yet.
     */
    public boolean isLiveJoinable() {
        Position pos = getPrefParent();
        return pos != null && pos.isLiveInterview() && code != null && !code.isEmpty()
                && (status == InterviewStatus.SCHEDULED || status == InterviewStatus.IN_PROGRESS
                || status == InterviewStatus.INVITED);
    }

    public Date getStartTime(Context context) {
        return JsonDates.parse(startTime);
    }

    public String getTakenDate() {
        return takenDate;
    }

    /**
     * The share of graded multiple-choice answers that picked the correct option (0..1); null
     * when nothing is graded or answers or questions are not loaded.
     */
    public Double getCorrectPercentage() {
        Position pos = getPrefParent();
        Question[] questions = pos != null ? pos.getQuestions() : null;
        if (questions == null || answers.get() == null) {
            return null;
        }
        int graded = 0;
        int correct = 0;
        for (Question question : questions) {
            if (question == null || question.correctOptionIndex == null) {
                continue;
            }
            graded++;
            Answer answer = getAnswerForQuestion(question);
            if (answer != null && question.correctOptionIndex.equals(answer.selectedOptionIndex)) {
                correct++;
            }
        }
        return graded == 0 ? null : Double.valueOf((double) correct / graded);
    }

    public boolean hasEvaluatedCustomAssessment() {
        Evaluation.CustomAssessment assessment = getCustomAssessment();
        return assessment != null && assessment.customAssessmentOptionId != null;
    }

    /**
     * The first custom assessment of this user's evaluation, or null.
     */
    public Evaluation.CustomAssessment getCustomAssessment() {
        if (myEvaluation == null || myEvaluation.customAssessmentEvaluations == null
                || myEvaluation.customAssessmentEvaluations.length == 0) {
            return null;
        }
        return myEvaluation.customAssessmentEvaluations[0];
    }

    public InterviewCache getCache() {
        return cache;
    }

    /**
     * Scores of the interview's graded questions.
     */
    public static class Results extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        /**
         * In percent (0..100).
         */
        public Double averageCodevueScore;

        public Results(JSONObject obj) {
            super();
            parseAllKeys(obj);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        static {
            generateJsonVariables(Results.class, jsonKeys, null);
        }

        @Override
        public String getId() {
            return "self";
        }

        @Override
        protected String getLogTag() {
            return "Interview$Results";
        }
    }

    /**
     * An account-defined status an evaluator can give an interview ("Shortlisted", ...).
     */
    public static class CustomState extends JSONifiable {
        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        /**
         * Numeric, as a string.
         */
        public String id;
        public String name;
        /**
         * A Font Awesome icon name such as "star-o".
         */
        public String icon;
        /**
         * "#RRGGBB" or "#AARRGGBB".
         */
        public String color;

        public CustomState(JSONObject obj) {
            super();
            parseAllKeys(obj);
        }

        public CustomState(JSONifiable parent, JSONObject obj) {
            super();
            setPrefParent(parent);
            parseAllKeys(obj);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        static {
            generateJsonVariables(CustomState.class, jsonKeys, null);
        }

        /**
         * ARGB; grey when the color is missing or unreadable.
         */
        public int getColor() {
            if (color != null) {
                try {
                    return Color.parseColor(color.trim());
                } catch (IllegalArgumentException e) {
                    if (Log.isW) Log.w(TAG, "Bad custom state color " + color);
                }
            }
            return Color.GRAY;
        }

        @Override
        protected String getLogTag() {
            return "Interview$CustomState";
        }
    }

    public static class CacheStats {
        public long cacheSizeInBytes;
        public int videoCount;
        public CacheState state;
    }

    public interface OnCacheStatsAvailable {
        void onCacheStatsAvailable(CacheStats stats);
    }

    /**
     * The interview's video answers stored under getCacheDir()/<interview id>/<answer index>.mp4
     * for offline playback, and the download flags saved with the interview.
     */
    public class InterviewCache {

        private File getDir() {
            return new File(getCacheDir(), String.valueOf(id));
        }

        public File getFile(int answerIdx) {
            return new File(getDir(), answerIdx + ".mp4");
        }

        public boolean isVideoCached(int answerIdx) {
            return answerIdx >= 0 && getFile(answerIdx).exists();
        }

        public CacheState getState() {
            if (isOfflineCacheComplete) {
                return CacheState.COMPLETE;
            }
            if (!isOfflineCacheRequested && !hasFiles()) {
                return CacheState.NONE;
            }
            return hasOfflineCacheFailed ? CacheState.INCOMPLETE_HAS_ERROR : CacheState.INCOMPLETE;
        }

        /**
         * Only a completed interview has answers to store.
         */
        public boolean isAbleToCache() {
            return status == InterviewStatus.COMPLETE && id != null && getCacheDir() != null;
        }

        public boolean isCached() {
            return getState() == CacheState.COMPLETE;
        }

        public boolean isRequested() {
            return isOfflineCacheRequested;
        }

        public void setRequested(boolean requested) {
            isOfflineCacheRequested = requested;
        }

        public void onRequestFailed() {
            hasOfflineCacheFailed = true;
        }

        /**
         * Complete only when every video answer (or session) now has its file; a pass that
         * skipped or lost a video leaves the interview incomplete for the next retry.
         */
        public void onDownloadComplete() {
            isOfflineCacheComplete = allVideosCached();
            if (isOfflineCacheComplete) {
                hasOfflineCacheFailed = false;
            }
        }

        public void delete(NetworkCache networkCache) {
            File[] files = getCacheDir() != null ? getDir().listFiles() : null;
            if (files != null) {
                for (File f : files) {
                    if (!f.delete() && Log.isW) Log.w(TAG, "Could not delete " + f);
                }
                getDir().delete();
            }
            isOfflineCacheRequested = false;
            isOfflineCacheComplete = false;
            hasOfflineCacheFailed = false;
            save(networkCache);
        }

        public void getStatsThreaded(final OnCacheStatsAvailable callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.onCacheStatsAvailable(getStats());
                }
            }, "InterviewCacheStats").start();
        }

        CacheStats getStats() {
            CacheStats stats = new CacheStats();
            File[] files = getCacheDir() != null ? getDir().listFiles() : null;
            if (files != null) {
                for (File f : files) {
                    stats.cacheSizeInBytes += f.length();
                    stats.videoCount++;
                }
            }
            stats.state = getState();
            return stats;
        }

        boolean hasFiles() {
            String[] names = getCacheDir() != null ? getDir().list() : null;
            return names != null && names.length > 0;
        }

        private boolean allVideosCached() {
            Position pos = getPrefParent();
            if (pos != null && pos.isLiveInterview()) {
                Session[] all = sessions.get();
                if (all == null) {
                    return false;
                }
                for (int i = 0; i < all.length; i++) {
                    if (all[i].video != null && !isVideoCached(i)) {
                        return false;
                    }
                }
                return true;
            }
            Answer[] all = answers.get();
            if (all == null) {
                return false;
            }
            for (int i = 0; i < all.length; i++) {
                boolean hasVideo = all[i].video != null;
                if (hasVideo && !isVideoCached(i)) {
                    return false;
                }
            }
            return true;
        }
    }
}
