package com.telvorio.api.video;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.telvorio.api.logging.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One ExoPlayer for one video: HLS through prepareHls, progressive MP4 through prepareMp4. Output
 * goes to the SimpleExoPlayerView given, or to the Surface set later. State changes, errors and
 * the video size reach the listeners on the main thread, as the player reports them.
 */
public class VideoPlayer {
    public static final String TAG = "VideoPlayer";

    public interface VideoPlayerListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onPlayerStateChange(VideoPlayer player, int playbackState);

        void onPlayerError(VideoPlayer player, ExoPlaybackException error);
    }

    private final SimpleExoPlayer player;
    private final CopyOnWriteArrayList<VideoPlayerListener> listeners = new CopyOnWriteArrayList<VideoPlayerListener>();
    private Surface surface;

    private final ExoPlayer.EventListener eventListener = new ExoPlayer.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (Log.isD) Log.d(TAG, "state " + playbackState + ", playWhenReady " + playWhenReady);
            for (VideoPlayerListener listener : listeners) {
                listener.onPlayerStateChange(VideoPlayer.this, playbackState);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (Log.isE) Log.e(TAG, "player error: " + error.getMessage());
            for (VideoPlayerListener listener : listeners) {
                listener.onPlayerError(VideoPlayer.this, error);
            }
        }
    };

    /**
     * @param view the view to render into, or null when the output is set through setSurface
     * @param playWhenReady start playing as soon as the media is ready
     */
    public VideoPlayer(Context context, SimpleExoPlayerView view, boolean playWhenReady) {
        player = new SimpleExoPlayer();
        player.setPlayWhenReady(playWhenReady);
        player.addListener(eventListener);
        player.setVideoListener(new SimpleExoPlayer.VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                for (VideoPlayerListener listener : listeners) {
                    listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
                }
            }
        });
        if (view != null) {
            view.setPlayer(player);
        }
    }

    public void addListener(VideoPlayerListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(VideoPlayerListener listener) {
        listeners.remove(listener);
    }

    public void prepareHls(Uri uri) {
        if (Log.isD) Log.d(TAG, "prepareHls " + uri);
        player.prepare(uri, true);
    }

    public void prepareMp4(Uri uri) {
        if (Log.isD) Log.d(TAG, "prepareMp4 " + uri);
        player.prepare(uri, false);
    }

    public void seekTo(long ms) {
        player.seekTo(ms);
    }

    /**
     * @param surface the output, or null to detach it
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (surface == null) {
            player.clearVideoSurface();
        } else {
            player.setVideoSurface(surface);
        }
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * The control view drives this player from now on (seek, play/pause, position).
     */
    public void setControlView(PlaybackControlView controlView) {
        controlView.setPlayer(player);
    }

    public void play() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public int getState() {
        return player.getPlaybackState();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void release() {
        listeners.clear();
        surface = null;
        player.release();
    }
}
