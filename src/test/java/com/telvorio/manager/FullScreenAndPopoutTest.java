package com.telvorio.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;
import com.telvorio.manager.video.VideoManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A playing answer goes full screen and back, carrying on; leaving it for another
 * question moves it to the pop-out, whose tap reopens the answer and whose close stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAndPopoutTest {

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** Waits until the video block is the one the video plays in. */
    static void awaitPlayingIn(final View block) {
        Dashboards.await("the video does not move", new AppHost.Condition() {
            @Override
            public boolean holds() {
                VideoManager videoManager = AppState.getInstance().getVideoManager();
                return videoManager.getActiveViewGroup() != null && videoManager.getActiveViewGroup().getAspectRatioLayout() == block;
            }
        });
        WatchVideoAnswerTest.awaitPlaying(block);
    }

    /** The pop-out's video block, null while none shows. */
    static View popout(Activity evaluator) {
        View close = evaluator.findViewById(R.id.close_popup);
        return close == null || !close.isShown() ? null : ((View) close.getParent()).findViewById(R.id.aspect_ratio_layout);
    }

    @Test
    public void thePlayingAnswerGoesFullScreenAndBack() {
        final Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        View block = AutoplayTest.playFirstAnswer(evaluator, "Alice Nguyen");
        SimpleExoPlayer player = WatchVideoAnswerTest.player(block);
        AppHost.press(block.findViewById(R.id.hv_exo_fullscreen));
        final Fragment[] full = new Fragment[1];
        Dashboards.await("no full screen", new AppHost.Condition() {
            @Override
            public boolean holds() {
                full[0] = ((FragmentActivity) evaluator).getSupportFragmentManager().findFragmentByTag("frag_full_screen_video");
                return full[0] != null && full[0].isVisible();
            }
        });
        View fullBlock = full[0].getView().findViewById(R.id.aspect_ratio_layout);
        awaitPlayingIn(fullBlock);
        // the same player carries on
        assertSame(player, WatchVideoAnswerTest.player(fullBlock));

        AppHost.press(fullBlock.findViewById(R.id.hv_exo_fullscreen));
        awaitPlayingIn(block);
        assertFalse(full[0].isAdded());
        assertSame(player, WatchVideoAnswerTest.player(block));
    }

    @Test
    public void leavingAPlayingAnswerPopsItOutWhoseTapReopensItAndWhoseCloseStopsIt() {
        final Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        View block = AutoplayTest.playFirstAnswer(evaluator, "Alice Nguyen");
        WatchVideoAnswerTest.expand(evaluator, "Q2: A hard bug");
        Dashboards.await("no pop-out", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return popout(evaluator) != null;
            }
        });
        awaitPlayingIn(popout(evaluator));

        AppHost.press(popout(evaluator).findViewById(R.id.answer_video));
        awaitPlayingIn(block);
        Dashboards.await("the pop-out stays", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return popout(evaluator) == null;
            }
        });

        WatchVideoAnswerTest.expand(evaluator, "Q2: A hard bug");
        Dashboards.await("no pop-out", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return popout(evaluator) != null;
            }
        });
        AppHost.press(evaluator.findViewById(R.id.close_popup));
        Dashboards.await("the pop-out stays", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return popout(evaluator) == null;
            }
        });
        assertFalse(AppState.getInstance().getVideoManager().isPlaying());
        assertNull(AppState.getInstance().getVideoManager().getActiveViewGroup());
    }
}
