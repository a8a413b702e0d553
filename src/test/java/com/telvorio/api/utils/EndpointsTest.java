/*
 * Checks the URL builders in Endpoints and BetaEndpoints by comparing whole strings built for a
 * fixed host. The expected strings show the rules: the first number becomes qi and the second
 * becomes qr, qs carries the sort and is left out when the sort is null, and path and query values
 * are percent-encoded.
 */
package com.telvorio.api.utils;

import static org.junit.Assert.assertEquals;

import com.telvorio.api.model.evaluator.comparators.ComparatorUtils.SortType;

import org.junit.Test;

/** The paging, sort and flag query parameters the stand-in server reads. */
public class EndpointsTest {
    private static final String HOST = "http://127.0.0.1:8080";

    @Test
    public void pagedListsCarryIndexRangeAndSort() {
        assertEquals(HOST + "/api/v1/positions/?qi=50&qr=50&qs=date",
                Endpoints.positionsUrl(HOST, 50, 50, SortType.DATE));
        // The @ in the user segment becomes %40, and complete comes before the paging parameters.
        assertEquals(HOST + "/api/v1/users/a%40b.example/evaluations/?complete=false&qi=0&qr=50&qs=insights_score",
                Endpoints.evaluationsUrl(HOST, "a@b.example", 0, 50, SortType.INSIGHTS_SCORE, false));
        assertEquals(HOST + "/api/beta/positions/7/interviews/?qi=100&qr=50&qs=my_rating&tags=true",
                BetaEndpoints.interviewUrl(HOST, "7", 100, 50, SortType.MY_RATING, true));
        // no sort: the server keeps its own order
        assertEquals(HOST + "/api/beta/positions/7/live-interviews/?qi=0&qr=50&tags=false",
                BetaEndpoints.liveInterviewUrl(HOST, "7", 0, 50, null, false));
    }

    @Test
    public void optionalPartsAndEncodedValues() {
        // A null answer id leaves the answers segment out, while "3" inserts answers/3 before
        // public-code.
        assertEquals(HOST + "/api/v1/positions/7/interviews/9/public-code/",
                Endpoints.publicInterviewCodeUrl(HOST, "7", "9", null));
        assertEquals(HOST + "/api/v1/positions/7/interviews/9/answers/3/public-code/",
                Endpoints.publicInterviewCodeUrl(HOST, "7", "9", "3"));
        assertEquals(HOST + "/api/beta/interviews/9/?tags=false", BetaEndpoints.interviewUrl(HOST, null, "9", false));
        // The space becomes %20 and the & becomes %26, so the whole text stays a single q value.
        assertEquals(HOST + "/api/v1/accounts/1/tags/?q=new%20hire%26co", Endpoints.Tags.searchTags(HOST, "1", "new hire&co"));
    }
}
