/*
 * Composes API URLs by plain string concatenation, with deeper resources built on shallower
 * builders: positionUrl is the base for questions, sections, interviews and suggestions,
 * interviewEvaluatorUrlV1 extends it for everything under one interview, and answersUrl,
 * multiSession, evaluatorsUrl and submitEvaluation extend that in turn. A change to a parent path
 * therefore moves every URL built on it. The builders keep no state and make no requests; each
 * call returns a new string.
 */
package com.telvorio.api.utils;

import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Builds the URLs of the server's REST API. Every builder takes the host (a base URL such as
 * "https://portal.example", no trailing slash) first and returns the full URL.
 *
 * Ids are put into paths as they are; user-typed values (usernames, emails, codes, queries) are
 * percent-encoded. Paged lists take "qi" (index of the first item), "qr" (number of items) and
 * "qs" (sort: the SortType's name in lower case, e.g. "date", "my_rating"; left out when null).
 */
public class Endpoints {
    /**
     * Version prefix for the REST paths; the SSO logout and password reset pages, the public
     * viewers and liveManagerUrl are built without it, straight off the host or base.
     */
    static final String API = "/api/v1";

    public static String accountSelf(String host) {
        return host + API + "/accounts/self/";
    }

    public static String usersSelf(String host) {
        return host + API + "/users/self/";
    }

    public static String userCheck(String host, String email) {
        return host + API + "/users/check/?email=" + encode(email);
    }

    public static String userThumbnailUrl(String host, String username) {
        return host + API + "/users/" + encode(username) + "/thumbnail/";
    }

    /**
     * The token id goes in unencoded, like every id here, so it must already be a single clean
     * path segment.
     */
    public static String tokenDeleteUrl(String host, String tokenId) {
        return host + API + "/tokens/" + tokenId + "/";
    }

    public static String ssoCheckUrl(String host, String username) {
        return host + API + "/sso/check/?username=" + encode(username);
    }

    public static String ssoLogoutPage(String host) {
        return host + "/accounts/sso/logout/";
    }

    public static String resetPasswordUrl(String host) {
        return host + "/accounts/password/reset/";
    }

    public static String customStatesUrl(String host) {
        return host + API + "/custom-states/";
    }

    public static String positionsUrl(String host, int start, int count, ComparatorUtils.SortType sortType) {
        return host + API + "/positions/?" + paging(start, count, sortType);
    }

    public static String positionUrl(String host, String positionId) {
        return host + API + "/positions/" + positionId + "/";
    }

    /**
     * Sub-resources append to positionUrl's trailing slash, so questionsUrl(h, "42") is h +
     * "/api/v1/positions/42/questions/".
     */
    public static String questionsUrl(String host, String positionId) {
        return positionUrl(host, positionId) + "questions/";
    }

    public static String sectionsUrl(String host, String positionId) {
        return positionUrl(host, positionId) + "sections/";
    }

    public static String addInterviewUrl(String host, String positionId) {
        return positionUrl(host, positionId) + "interviews/";
    }

    /**
     * Only the prefix is encoded: "a b@x" becomes "q=a%20b%40x", while the position id stays as
     * given.
     */
    public static String evaluatorSuggestionsUrl(String host, String positionId, String emailPrefix) {
        return positionUrl(host, positionId) + "evaluator-suggestions/?q=" + encode(emailPrefix);
    }

    /** The interview as the evaluator sees it (object). */
    public static String interviewEvaluatorUrlV1(String host, String positionId, String interviewId) {
        return positionUrl(host, positionId) + "interviews/" + interviewId + "/";
    }

    public static String answersUrl(String host, String positionId, String interviewId) {
        return interviewEvaluatorUrlV1(host, positionId, interviewId) + "answers/";
    }

    /**
     * Sessions of one interview; sessionAnswerUrl appends a session id and "answers/" to this URL.
     */
    public static String multiSession(String host, String positionId, String interviewId) {
        return interviewEvaluatorUrlV1(host, positionId, interviewId) + "sessions/";
    }

    public static String sessionAnswerUrl(String host, String positionId, String interviewId, String sessionId) {
        return multiSession(host, positionId, interviewId) + sessionId + "/answers/";
    }

    public static String commentsUrl(String host, String positionId, String interviewId) {
        return interviewEvaluatorUrlV1(host, positionId, interviewId) + "comments/";
    }

    /**
     * Overloads differ by arity: three ids address the interview's own comments, a fourth (an
     * answer id) addresses the comments of that answer under answersUrl.
     */
    public static String commentsUrl(String host, String positionId, String interviewId, String answerId) {
        return answersUrl(host, positionId, interviewId) + answerId + "/comments/";
    }

    /**
     * With four strings the last is a comment id of an interview comment, whereas commentsUrl's
     * four-string overload takes an answer id there, so argument order and count decide which path
     * is built.
     */
    public static String commentUrl(String host, String positionId, String interviewId, String commentId) {
        return commentsUrl(host, positionId, interviewId) + commentId + "/";
    }

    public static String commentUrl(String host, String positionId, String interviewId, String answerId, String commentId) {
        return commentsUrl(host, positionId, interviewId, answerId) + commentId + "/";
    }

    /** GET lists the evaluators of the interview; PUT assigns evaluators. */
    public static String evaluatorsUrl(String host, String positionId, String interviewId) {
        return interviewEvaluatorUrlV1(host, positionId, interviewId) + "evaluators/";
    }

    /**
     * Returns exactly evaluatorsUrl; which action happens depends only on the request method.
     */
    public static String addEvaluatorUrl(String host, String positionId, String interviewId) {
        return evaluatorsUrl(host, positionId, interviewId);
    }

    public static String ratingInterviewUrl(String host, String positionId, String interviewId) {
        return interviewEvaluatorUrlV1(host, positionId, interviewId) + "rating/";
    }

    /**
     * An answer's rating sits beside its comments, under answersUrl plus the answer id.
     */
    public static String ratingQuestionUrl(String host, String positionId, String interviewId, String answerId) {
        return answersUrl(host, positionId, interviewId) + answerId + "/rating/";
    }

    public static String decisionUrl(String host, String positionId, String interviewId) {
        return interviewEvaluatorUrlV1(host, positionId, interviewId) + "decision/";
    }

    /**
     * The username is encoded as a path segment; a null username becomes an empty segment, so the
     * URL then ends in "evaluations//".
     */
    public static String submitEvaluation(String host, String positionId, String interviewId, String username) {
        return interviewEvaluatorUrlV1(host, positionId, interviewId) + "evaluations/" + encode(username) + "/";
    }

    /**
     * Feedback is nested under the same user's evaluation URL, so it carries the same encoding of
     * the username.
     */
    public static String submitFeedback(String host, String positionId, String interviewId, String username) {
        return submitEvaluation(host, positionId, interviewId, username) + "feedback/";
    }

    /** GET reads {"code"}, POST creates a code (header X-HvApi-Interview-Public-Code), DELETE drops it. */
    public static String publicInterviewCodeUrl(String host, String positionId, String interviewId) {
        return interviewEvaluatorUrlV1(host, positionId, interviewId) + "public-code/";
    }

    /** As above for one answer; a null answer id means the whole interview. */
    public static String publicInterviewCodeUrl(String host, String positionId, String interviewId, String answerId) {
        if (answerId == null) {
            return publicInterviewCodeUrl(host, positionId, interviewId);
        }
        return answersUrl(host, positionId, interviewId) + answerId + "/public-code/";
    }

    /**
     * The code is user-typed and so encoded; both viewer pages sit at the host root, outside the
     * API prefix.
     */
    public static String publicInterviewViewerUrl(String host, String code) {
        return host + "/public/interviews/" + encode(code) + "/";
    }

    public static String publicQuestionViewerUrl(String host, String code) {
        return host + "/public/answers/" + encode(code) + "/";
    }

    /**
     * Built straight from the host rather than positionUrl, since this path puts an account
     * segment before the position.
     */
    public static String shakerEvaluationsUrl(String host, String accountId, String positionId, String interviewId) {
        return host + API + "/accounts/" + accountId + "/positions/" + positionId + "/interviews/" + interviewId + "/shaker/";
    }

    /**
     * Here the interview id is a query value, and unlike the ids placed in paths it is encoded.
     */
    public static String interviewByEviUrl(String host, String interviewId) {
        return host + API + "/interviews/?evi=" + encode(interviewId);
    }

    public static String interviewCustomStatePut(String host, String interviewId) {
        return host + API + "/interviews/" + interviewId + "/custom-state/";
    }

    public static String evaluationStartedUrl(String host, String interviewId) {
        return host + API + "/interviews/" + interviewId + "/evaluation-started/";
    }

    public static String thumbnailUrl(String host, String interviewId) {
        return host + API + "/interviews/" + interviewId + "/thumbnail/";
    }

    /** The candidate's (live) interview by its interview code. */
    public static String interviewUrl(String host, String code) {
        // Under the /live/ tree, not the evaluator's /positions/ tree, and keyed by the encoded
        // code instead of ids.
        return host + API + "/live/interviews/" + encode(code) + "/";
    }

    /** A link into the live interview app, in the form of the app's own live links. */
    public static String liveManagerUrl(String base, String code, String passcode) {
        // No API prefix is added to base, and unlike the other builders the result ends in the
        // passcode with no trailing slash or query: code "ab c" gives base +
        // "/interviews/ab%20c/manager/" + the encoded passcode.
        return base + "/interviews/" + encode(code) + "/manager/" + encode(passcode);
    }

    public static String evaluationsUrl(String host, String username, int start, int count,
                                        ComparatorUtils.SortType sortType, boolean complete) {
        // The query has already started with complete, so paging follows an "&": username "jo",
        // start 0, count 10, no sort and complete false give
        // ".../users/jo/evaluations/?complete=false&qi=0&qr=10".
        return host + API + "/users/" + encode(username) + "/evaluations/?complete=" + complete
                + "&" + paging(start, count, sortType);
    }

    public static String interviewSessionsUrl(String host, String username) {
        return host + API + "/users/" + encode(username) + "/interview-sessions/";
    }

    public static String documentUrl(String host, String documentId) {
        return host + API + "/documents/" + documentId + "/";
    }

    public static String resumeUrl(String host, String resumeId) {
        return host + API + "/resumes/" + resumeId + "/";
    }

    public static String videosUrlByVideoIdIncludeDownloadUrls(String host, String videoId, boolean includeDownloadUrls) {
        // The flag is printed as "true" or "false" in the query.
        return host + API + "/videos/" + videoId + "/?include_download_urls=" + includeDownloadUrls;
    }

    public static class Tags {
        /** GET lists the account's tags. */
        public static String accountTags(String host, String accountId) {
            return host + API + "/accounts/" + accountId + "/tags/";
        }

        /**
         * Appends the query after accountTags' trailing slash, giving ".../tags/?q=" plus the
         * encoded query; a null query leaves "q=" empty.
         */
        public static String searchTags(String host, String accountId, String query) {
            return accountTags(host, accountId) + "?q=" + encode(query);
        }

        /** POST {"name"[, "id"]} tags the interview. */
        public static String addTagUrl(String host, String positionId, String interviewId) {
            return interviewEvaluatorUrlV1(host, positionId, interviewId) + "tags/";
        }
    }

    public static class CustomAssessments {
        /** PUT {"customAssessmentOptionId"} sets the option; DELETE on the same URL removes it. */
        public static String setOptionOnInterview(String host, String positionId, String interviewId, String assessmentId) {
            return interviewEvaluatorUrlV1(host, positionId, interviewId) + "custom-assessments/" + assessmentId + "/";
        }

        public static String deleteOptionFromInterview(String host, String positionId, String interviewId, String assessmentId) {
            // Same URL as setOptionOnInterview; only the request method differs.
            return setOptionOnInterview(host, positionId, interviewId, assessmentId);
        }
    }

    /**
     * Returns the bare parameters with no leading "?" or "&", which each caller adds. start and
     * count are printed as given, negative values included.
     */
    static String paging(int start, int count, ComparatorUtils.SortType sortType) {
        String query = "qi=" + start + "&qr=" + count;
        if (sortType != null) {
            // Locale.US keeps the lowercasing fixed on devices whose default locale maps letters
            // such as "I" differently.
            query += "&qs=" + sortType.name().toLowerCase(Locale.US);
        }
        return query;
    }

    static String encode(String value) {
        // Null becomes the empty string rather than "null", leaving an empty path segment or query
        // value.
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder writes a space as "+", which is a literal plus in a path.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to run;
            // wrapping the checked exception spares every builder a throws clause.
            throw new RuntimeException(e);
        }
    }
}
