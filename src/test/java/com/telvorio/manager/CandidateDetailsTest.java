package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On Alice's interview Erin taps the small header bar to see the large card and taps the
 * card to fold it again; the card's More popup shows when she was invited and completed, her
 * status, her website (tapped: handed to the browser) and her documents. Bob has no website: none
 * shows, and nothing is listed as a document.
 */
@RunWith(RobolectricTestRunner.class)
public class CandidateDetailsTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    private static final long DAY = 24L * 3600 * 1000;

    /** Opens the candidate's More popup; returns what it shows. */
    private static List<String> more(Activity evaluator, String name) {
        CandidateInterviewTest.tapCandidate(evaluator, name);
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, name));
        AppHost.press(CandidateInterviewTest.detailsView(evaluator).findViewById(R.id.more));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return AppHost.visibleTexts(popup.getContentView());
    }

    /** The date as the app writes it, for a day counted back from a time. */
    private static String daysBefore(long time, int days) {
        return DateFormat.getMediumDateFormat(RuntimeEnvironment.getApplication()).format(new Date(time - days * DAY));
    }

    @Test
    public void theHeaderTogglesAndMoreShowsDatesStatusWebsiteAndDocuments() {
        long start = System.currentTimeMillis();
        Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Alice Nguyen"));
        final View large = CandidateInterviewTest.detailsView(evaluator).findViewById(R.id.header_large);
        final View small = ((View) large.getParent()).findViewById(R.id.header_small);
        // autoplay opens the first question: the small bar shows; tapped, the large card; tapped, the bar again
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return small.isShown() && !large.isShown();
            }
        }, PositionCandidatesTest.WAIT));
        AppHost.press(small);
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return large.isShown() && !small.isShown();
            }
        }, PositionCandidatesTest.WAIT));
        AppHost.press(large);
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !large.isShown() && small.isShown();
            }
        }, PositionCandidatesTest.WAIT));
        AppHost.press(small);

        List<String> more = more(evaluator, "Alice Nguyen");
        long end = System.currentTimeMillis();
        // invited 15 days ago, completed 12 days ago (the server's seed)
        assertTrue(more.toString(), more.contains(daysBefore(start, 15)) || more.contains(daysBefore(end, 15)));
        assertTrue(more.toString(), more.contains(daysBefore(start, 12)) || more.contains(daysBefore(end, 12)));
        assertTrue(more.toString(), more.containsAll(Arrays.asList("https://alice.example", "Shortlisted", "9002")));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppHost.press(popup.getContentView().findViewById(R.id.website));
        Intent browser = shadowOf(evaluator).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://alice.example", browser.getDataString());
        popup.dismiss();

        evaluator.onBackPressed();
        more = more(evaluator, "Bob Martins");
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertFalse(more.toString(), popup.getContentView().findViewById(R.id.website).isShown());
        assertEquals(0, ((ViewGroup) popup.getContentView().findViewById(R.id.documents)).getChildCount());
    }
}
