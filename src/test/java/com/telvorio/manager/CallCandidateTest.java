/*
 * Registers a dialer activity for ACTION_DIAL on one number with Robolectric's package manager
 * shadow, then opens Alice's interview on the senior Android position. It waits for the details
 * pane's phone view to become visible and clicks it. The intent the click started is read from the
 * activity's shadow and must carry ACTION_DIAL and exactly that tel: URI.
 */
package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On a device with a dialer, Erin opens Alice's interview and taps the phone action: the
 * app hands the dialer her number.
 */
@RunWith(RobolectricTestRunner.class)
public class CallCandidateTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void tappingThePhoneHandsTheNumberToTheDialer() {
        // the device's dialer, which Robolectric does not have
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.Dial";
        // Resolution needs both action and data to match, so this URI must be the same tel: string
        // the test expects the app to send at the end.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1 555 0101")), dialer);

        final Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        assertTrue(CandidateInterviewTest.detailsShow(evaluator, "Alice Nguyen", "Q1: Introduction"));
        // A one-element array lets the anonymous Condition hand the found view back, since a local
        // it captures must be final.
        final View[] phone = new View[1];
        assertTrue(AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                View details = CandidateInterviewTest.detailsView(evaluator);
                // detailsView returns null until the fragment has a view, so the lookup is
                // guarded.
                phone[0] = details == null ? null : details.findViewById(R.id.phone);
                return phone[0] != null && phone[0].getVisibility() == View.VISIBLE;
            }
        }, PositionCandidatesTest.WAIT));
        phone[0].performClick();
        // Robolectric records started intents instead of launching them; this takes the one the
        // click produced.
        Intent dial = shadowOf(evaluator).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 0101", dial.getDataString());
    }
}
