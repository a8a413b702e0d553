package com.telvorio.api.utils;

import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;

/**
 * URLs of the newer ("beta") part of the server's API: features, interviews with their tags and
 * third-party assessments. Same conventions as {@link Endpoints}; "tags=true" asks the server to
 * include each interview's tags.
 */
public class BetaEndpoints {
    static final String API = "/api/beta";

    public static String accountFeaturesUrl(String host, String accountId) {
        return host + API + "/accounts/" + accountId + "/features/";
    }

    public static String teamFeaturesUrl(String host, String teamId) {
        return host + API + "/teams/" + teamId + "/features/";
    }

    public static String positionFeaturesUrl(String host, String positionId) {
        return host + API + "/positions/" + positionId + "/features/";
    }

    /**
     * One interview. Without a position id the server looks the interview up by its id alone and
     * includes its "position" object.
     */
    public static String interviewUrl(String host, String positionId, String interviewId, boolean tagsEnabled) {
        String path = (positionId != null)
                ? "/positions/" + positionId + "/interviews/" + interviewId + "/"
                : "/interviews/" + interviewId + "/";
        return host + API + path + "?tags=" + tagsEnabled;
    }

    public static String interviewUrl(String host, String positionId, int start, int count,
                                      ComparatorUtils.SortType sortType, boolean tagsEnabled) {
        return host + API + "/positions/" + positionId + "/interviews/?" + Endpoints.paging(start, count, sortType)
                + "&tags=" + tagsEnabled;
    }

    public static String liveInterviewUrl(String host, String positionId, int start, int count,
                                          ComparatorUtils.SortType sortType, boolean tagsEnabled) {
        return host + API + "/positions/" + positionId + "/live-interviews/?" + Endpoints.paging(start, count, sortType)
                + "&tags=" + tagsEnabled;
    }

    public static String thirdPartyAssessmentsUrl(String host, String interviewId) {
        return host + API + "/interviews/" + interviewId + "/third-party-assessments/";
    }
}
