/*
 * Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ExoPlayer (not served by any registry here).
 * The player renders nothing; SimpleExoPlayer moves through the states below as its clock runs.
 *
 * Public surface of the stand-in (for com.telvorio.api.video.VideoPlayer):
 *   SimpleExoPlayer player = new SimpleExoPlayer();           // create on the main thread
 *   player.addListener(ExoPlayer.EventListener)               // onPlayerStateChanged(boolean playWhenReady, int state),
 *   player.removeListener(ExoPlayer.EventListener)            //   onPlayerError(ExoPlaybackException); main thread only
 *   player.setVideoListener(SimpleExoPlayer.VideoListener)    // onVideoSizeChanged(w, h, rotation, ratio) once the size is read
 *   player.prepare(Uri uri, boolean isHls)                    // position 0, STATE_BUFFERING at once; the media is opened on a
 *                                                             //   background thread (file, file:// or http(s) GET, which must answer 200)
 *   player.setPlayWhenReady(boolean) / getPlayWhenReady()     // the clock runs only while READY and playWhenReady
 *   player.seekTo(long ms)                                    // allowed right after prepare (applied once the media is read);
 *                                                             //   once read, the media is opened again (STATE_BUFFERING)
 *   player.getCurrentPosition(), getDuration() (-1 unknown), getPlaybackState()
 *   player.setVideoSurface(Surface) / clearVideoSurface()     // the output; nothing is drawn on it
 *   player.stop()                                             // STATE_IDLE, reported
 *   player.release()                                          // drops listeners and pending work, reports nothing
 *   PlaybackControlView.setPlayer(ExoPlayer), SimpleExoPlayerView.setPlayer(SimpleExoPlayer)
 * States: STATE_BUFFERING while opening, STATE_READY once the duration is read, STATE_ENDED when the clock reaches
 * the duration. Media it can't open or read (missing file, HTTP status other than 200 -> "Response code: 403",
 * not an MP4 with a movie header nor an HLS playlist) is reported through onPlayerError with a TYPE_SOURCE
 * ExoPlaybackException, then STATE_IDLE. Callbacks run on the main Looper, each state change reported once.
 */
package com.google.android.exoplayer2;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    int getPlaybackState();

    void stop();

    void release();
}
