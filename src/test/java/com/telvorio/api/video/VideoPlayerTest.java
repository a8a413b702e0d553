/*
 * Drives VideoPlayer through ExoPlayer on a hand-built MP4 file and records every state change and
 * error the listener reports. The listener appends to events, and waitForEvents polls until enough
 * events have arrived. Polling is needed because ExoPlayer loads media on its own thread and its
 * callbacks only run once the main looper is idled. The same file is then given to the HLS path to
 * check how that path handles it.
 */
package com.telvorio.api.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<String>();

    private final VideoPlayer.VideoPlayerListener listener = new VideoPlayer.VideoPlayerListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }

        @Override
        public void onPlayerStateChange(VideoPlayer player, int playbackState) {
            events.add("state " + playbackState);
        }

        @Override
        public void onPlayerError(VideoPlayer player, ExoPlaybackException error) {
            events.add("error " + error.type);
        }
    };

    @Test
    public void mp4PlaysThroughToTheEndWhileHlsRejectsIt() throws Exception {
        File mp4 = folder.newFile("answer.mp4");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(mp4));
        // The file holds one 36-byte moov box wrapping a 28-byte mvhd: size, type, version/flags,
        // creation and modification times, then timescale 1000 and duration 2000, i.e. 2000 / 1000
        // = 2 s.
        out.writeInt(36);
        out.writeBytes("moov");
        out.writeInt(28);
        out.writeBytes("mvhd");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1000); // timescale
        out.writeInt(2000); // 2 s
        out.close();

        VideoPlayer player = new VideoPlayer(RuntimeEnvironment.getApplication(), null, true);
        player.addListener(listener);
        player.prepareMp4(Uri.fromFile(mp4));
        // Waits for buffering (2) and ready (3) before the clock is advanced.
        waitForEvents(2);
        assertEquals(ExoPlayer.STATE_READY, player.getState());
        // Advancing the main looper by the full 2 s duration carries playback on to ended (4).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("[state 2, state 3, state 4]", events.toString());
        player.release();

        events.clear();
        VideoPlayer hls = new VideoPlayer(RuntimeEnvironment.getApplication(), null, true);
        hls.addListener(listener);
        // Given to the HLS path, the same MP4 fails as a source error, after which the player
        // falls back to idle (1).
        hls.prepareHls(Uri.fromFile(mp4));
        waitForEvents(3);
        assertEquals("[state 2, error " + ExoPlaybackException.TYPE_SOURCE + ", state 1]", events.toString());
        hls.release();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so posted
     * callbacks run; on timeout it returns quietly and leaves the failure to the assertion.
     */
    private void waitForEvents(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
