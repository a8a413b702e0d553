package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.telvorio.api.views.DonutProgress;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With autoplay on (as it starts), a video answer that plays to its end shows a
 * 5-second countdown, then the next question's video plays; the "Candidate" pill plays the next
 * candidate's answer instead, and "Stop autoplay" ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoplayTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** The candidate's interview (autoplay is on unless turned off) with her first answer playing; returns its video block. */
    static View playFirstAnswer(Activity evaluator, String candidate) {
        CandidateInterviewTest.tapCandidate(evaluator, candidate);
        View block = WatchVideoAnswerTest.expand(evaluator, "Q1: Introduction");
        WatchVideoAnswerTest.play(block);
        return block;
    }

    /** Drags the video to its last second; returns the countdown's overlay once the video ended. */
    static View playToTheEnd(View block) {
        SimpleExoPlayer player = WatchVideoAnswerTest.player(block);
        player.seekTo(player.getDuration() - 1000);
        final View overlay = block.findViewById(R.id.auto_play_overlay);
        Dashboards.await("no countdown", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return overlay.isShown();
            }
        });
        String seconds = ((DonutProgress) overlay.findViewById(R.id.countdown_number)).getText();
        assertTrue(seconds, "5".equals(seconds) || "4".equals(seconds));
        return overlay;
    }

    /** Waits until the question's answer of the candidate shown plays; returns its video block. */
    static View awaitPlaying(final Activity evaluator, final String candidate, final String question) {
        AppHost.settle();
        Dashboards.await(question + " of " + candidate + " does not play", new AppHost.Condition() {
            @Override
            public boolean holds() {
                View row = WatchVideoAnswerTest.questionRow(evaluator, question);
                return CandidateInterviewTest.details(evaluator).contains(candidate) && row != null
                        && row.findViewById(R.id.aspect_ratio_layout).isShown()
                        && AppState.getInstance().getVideoManager().getActiveViewGroup() != null
                        && AppState.getInstance().getVideoManager().getActiveViewGroup().getAspectRatioLayout()
                        == row.findViewById(R.id.aspect_ratio_layout);
            }
        });
        View block = WatchVideoAnswerTest.questionRow(evaluator, question).findViewById(R.id.aspect_ratio_layout);
        WatchVideoAnswerTest.awaitPlaying(block);
        return block;
    }

    @Test
    public void atTheEndACountdownRunsThenTheNextQuestionPlays() {
        Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        View first = playFirstAnswer(evaluator, "Alice Nguyen");
        final View overlay = playToTheEnd(first);
        View next = awaitPlaying(evaluator, "Alice Nguyen", "Q2: A hard bug");
        assertFalse(overlay.isShown());
        // the next answer is the server's video 8002, 142 s long
        assertEquals(142000, WatchVideoAnswerTest.player(next).getDuration());
    }

    @Test
    public void theCandidatePillPlaysTheNextCandidateAndStopEndsAutoplay() {
        final Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        View overlay = playToTheEnd(playFirstAnswer(evaluator, "Dmitri Petrov"));
        AppHost.press(overlay.findViewById(R.id.button_candidate));
        // Alice's interview loads while her first answer starts (the server answers at once): her row on the screen plays it
        View alices = awaitPlaying(evaluator, "Alice Nguyen", "Q1: Introduction");
        assertEquals(65000, WatchVideoAnswerTest.player(alices).getDuration());

        overlay = playToTheEnd(alices);
        AppHost.press(overlay.findViewById(R.id.stop_autoplay));
        assertFalse(overlay.isShown());
        // past the countdown nothing plays
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return AppState.getInstance().getVideoManager().isPlaying();
            }
        }, 6500);
        assertFalse(AppState.getInstance().getVideoManager().isPlaying());
        assertTrue(CandidateInterviewTest.details(evaluator).contains("Alice Nguyen"));
    }
}
