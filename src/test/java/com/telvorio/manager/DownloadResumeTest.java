package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Erin opens Alice's interview and taps the résumé action: the app asks the server for the
 * résumé with her token and hands the signed file address it is sent on to the system download
 * manager, titled with the résumé id.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadResumeTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void tappingTheResumeHandsItsFileToTheDownloadManager() {
        final Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Alice Nguyen", "Q1: Introduction"));
        final View[] resume = new View[1];
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                View details = CandidateInterviewTest.detailsView(evaluator);
                resume[0] = details == null ? null : details.findViewById(R.id.resume);
                return resume[0] != null && resume[0].getVisibility() == View.VISIBLE;
            }
        }, PositionCandidatesTest.WAIT));
        resume[0].performClick();
        final ShadowDownloadManager downloads = shadowOf(
                (DownloadManager) evaluator.getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return downloads.getRequestCount() == 1;
            }
        }, PositionCandidatesTest.WAIT));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("9001", request.getTitle().toString());
        assertTrue(request.getUri().toString(), request.getUri().getPath().endsWith("/media/documents/9001/alice-nguyen-cv.txt"));
    }
}
