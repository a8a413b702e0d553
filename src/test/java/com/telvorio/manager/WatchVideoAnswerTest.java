package com.telvorio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.manager.animation.ExpandableListItemAdapter;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.testing.AppHost;
import com.telvorio.manager.testing.Dashboards;
import com.telvorio.manager.testing.StandInServerRule;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * On Alice's interview Erin expands a video question and taps play: the server's video
 * plays in the answer; tapping the video shows and hides its controls. An audio-only position's
 * answers show the audio overlay; a video the player can't read shows the error overlay; a link
 * that expired is fetched again and the video plays on.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchVideoAnswerTest {

    static final long WAIT = 30000;

    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /** The row of the interview's question list that shows the title, null while none does. */
    static View questionRow(Activity evaluator, String title) {
        View details = CandidateInterviewTest.detailsView(evaluator);
        ListView list = details == null ? null
                : ((StickyListHeadersListView) details.findViewById(R.id.listView)).getWrappedList();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Once the interview has loaded, taps the question's title unless its answer shows already;
     * returns the answer's video block.
     */
    static View expand(final Activity evaluator, final String title) {
        Dashboards.await("no question " + title, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return questionRow(evaluator, title) != null;
            }
        });
        // the interview's rows are bound again as its requests come in
        AppHost.settle();
        final View block = questionRow(evaluator, title).findViewById(R.id.aspect_ratio_layout);
        if (!block.isShown()) {
            View row = questionRow(evaluator, title).findViewById(R.id.question_root);
            AppHost.press(((ExpandableListItemAdapter.ViewHolder) row.getTag()).titleView);
        }
        Dashboards.await(title + " shows no video", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return block.isShown();
            }
        });
        return block;
    }

    /** Taps the play button (the answer's thumbnail under it takes the tap) and waits until it plays. */
    static SimpleExoPlayer play(View block) {
        AppHost.press(block.findViewById(R.id.thumbnail));
        awaitPlaying(block);
        return player(block);
    }

    static void awaitPlaying(final View block) {
        Dashboards.await("the video does not play", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return AppState.getInstance().getVideoManager().isPlaying() && !block.findViewById(R.id.play_btn).isShown()
                        && !block.findViewById(R.id.loading).isShown();
            }
        });
    }

    /** The player the block's controls drive. */
    static SimpleExoPlayer player(View block) {
        return (SimpleExoPlayer) ((PlaybackControlView) block.findViewById(R.id.playback_controls)).getPlayer();
    }

    @Test
    public void playingAnAnswerShowsTheServersVideoAndTapsToggleTheControls() {
        Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        View block = expand(evaluator, "Q2: A hard bug");
        SimpleExoPlayer player = play(block);
        // the server's file for the answer (video 8002) tells its length: 142 s
        assertEquals(142000, player.getDuration());
        assertTrue(player.getCurrentPosition() < 142000);
        View controls = block.findViewById(R.id.playback_controls);
        boolean shown = controls.isShown();
        AppHost.press(block.findViewById(R.id.answer_video));
        assertEquals(!shown, controls.isShown());
        AppHost.press(block.findViewById(R.id.answer_video));
        assertEquals(shown, controls.isShown());
        assertFalse(block.findViewById(R.id.error_overlay).isShown());
    }

    @Test
    public void anAudioOnlyPositionsAnswersShowTheAudioOverlay() {
        Activity evaluator = PositionCandidatesTest.openPosition("Customer Support Specialist");
        CandidateInterviewTest.tapCandidate(evaluator, "Evan Wright");
        View audio = expand(evaluator, "Q1: Angry customer");
        assertTrue(AppHost.visibleTexts(audio).contains(evaluator.getString(R.string.audio_only_error_text)));
    }

    @Test
    public void aFailingVideoShowsTheErrorOverlayAndAnExpiredLinkIsFetchedAgain() throws Exception {
        Activity evaluator = PositionCandidatesTest.openPosition("Senior Android Engineer");
        CandidateInterviewTest.tapCandidate(evaluator, "Alice Nguyen");
        // a download of Alice's first answer that broke off: the player can't read the file
        File cached = new File(Interview.getCacheDir(), "5001/0.mp4");
        cached.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cached);
        out.write("not a video".getBytes("UTF-8"));
        out.close();
        final View broken = expand(evaluator, "Q1: Introduction");
        AppHost.press(broken.findViewById(R.id.thumbnail));
        Dashboards.await("no error shown", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return broken.findViewById(R.id.error_overlay).isShown() && broken.findViewById(R.id.play_btn).isShown();
            }
        });
        assertTrue(AppHost.visibleTexts(broken).contains(evaluator.getString(R.string.video_error_text)));

        // the server's links to Q2's video last 3 s; the link expires while it plays, and a seek
        // asks for the file again: refused (403), the app fetches a new link and plays on from there
        StandInServerRule.setting("mediaLinkSeconds", "3");
        final View block = expand(evaluator, "Q2: A hard bug");
        final SimpleExoPlayer first = play(block);
        StandInServerRule.setting("mediaLinkSeconds", "3600");
        AppHost.idleUntil(new AppHost.Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, 4500);
        first.seekTo(30000);
        Dashboards.await("the video does not play on", new AppHost.Condition() {
            @Override
            public boolean holds() {
                return player(block) != first && player(block).getPlaybackState() == ExoPlayer.STATE_READY;
            }
        });
        awaitPlaying(block);
        assertTrue(player(block).getCurrentPosition() >= 30000);
        assertFalse(block.findViewById(R.id.error_overlay).isShown());

        // a read error that carries no message (a file cut short) is shown like any other
        AppState.getInstance().getVideoManager().onPlayerError(null, ExoPlaybackException.createForSource(new EOFException()));
        AppHost.settle();
        assertTrue(block.findViewById(R.id.error_overlay).isShown());
    }
}
