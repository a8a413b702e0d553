/*
 * Full-screen dialog that streams an HLS video through VideoPlayer. openView shows an empty dialog
 * under the tag frag_video_viewer. Later, showVideo or showError find that dialog by tag on the UI
 * thread and either load the video's best URL or show the retry controls. play covers the view
 * with an overlay and a progress bar, replaces any existing player and seeks, and reaching
 * STATE_READY hides both 100 ms later. The position and URI are saved across recreation and
 * replayed in onCreateView, and the player is paused in onPause and released in onDestroy.
 */
package com.telvorio.manager.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.telvorio.api.model.Video;
import com.telvorio.api.model.evaluator.Document;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.video.VideoPlayer;
import com.telvorio.manager.R;

public class VideoViewerFragment extends DialogFragment implements View.OnClickListener, VideoPlayer.VideoPlayerListener {
    private static final String ARG_CURRENT_POSITION = "current_position";
    /**
     * Also serves as the bundle key under which the video URI is saved.
     */
    public static final String ARG_VIDEO_URL = "video_url";

    @Bind(R.id.player_frame)
    FrameLayout playerFrame;
    @Bind(R.id.player_view)
    SimpleExoPlayerView playerView;
    @Bind(R.id.btnClose)
    View btnClose;
    @Bind(R.id.progress_bar)
    View progressBar;
    @Bind(R.id.errorText)
    View errorText;
    @Bind(R.id.uploadErrorButtonRetry)
    View retryButton;
    @Bind(R.id.hack_overlay)
    View hackOverlay;

    Uri videoUri;
    /**
     * Set only from saved state in onCreateView, so a fresh dialog starts at 0 and a recreated one
     * resumes at the saved position, even when loadVideo is called afterwards.
     */
    long playAt;
    /**
     * Null before the first play and after releasePlayer.
     */
    VideoPlayer videoPlayer;
    /**
     * Bound to the looper of the thread that creates the fragment; both posted dismissal and
     * delayed hiding run there.
     */
    private final Handler handler = new Handler();

    public static void openView(FragmentActivity activity) {
        VideoViewerFragment frag = new VideoViewerFragment();
        // The tag must match the lookups in showVideo and showError.
        frag.show(activity.getSupportFragmentManager(), "frag_video_viewer");
    }

    public static void showVideo(final FragmentActivity activity, final Video video) {
        // These calls do nothing unless the tagged fragment has its view, shown yet or not, when
        // the work posted to the UI thread runs. Callers may be on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoViewerFragment frag = (VideoViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_video_viewer");
                if (frag != null && frag.getView() != null) {
                    frag.loadVideo(video);
                }
            }
        });
    }

    public static void showError(final FragmentActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoViewerFragment frag = (VideoViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_video_viewer");
                if (frag != null && frag.getView() != null) {
                    // Null arguments are fine here because onPlayerError ignores both.
                    frag.onPlayerError(null, null);
                }
            }
        });
    }

    public static String getUrl(String baseUrl, Document document) {
        // Dereferences document.id, so a null document throws NullPointerException.
        return Endpoints.documentUrl(baseUrl, document.id);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only pauses; the player is kept so onSaveInstanceState can still read its position.
        if (videoPlayer != null)
            videoPlayer.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the first play, so a dialog recreated in that state stays blank
        // until showVideo runs again.
        if (videoPlayer != null) {
            outState.putLong(ARG_CURRENT_POSITION, videoPlayer.getCurrentPosition());
            outState.putParcelable(ARG_VIDEO_URL, videoUri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DocumentTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_video, container, false);
        ButterKnife.bind(this, v);

        // Without saved state, playback starts at 0 with no URI, and nothing plays until loadVideo
        // supplies one.
        playAt = savedInstanceState != null ? savedInstanceState.getLong(ARG_CURRENT_POSITION, 0) : 0;
        videoUri = savedInstanceState != null ? (Uri) savedInstanceState.getParcelable(ARG_VIDEO_URL) : null;

        if (videoUri != null)
            play(playAt);

        v.findViewById(R.id.timerLine).setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setOnClickListener(this);

        return v;
    }

    void loadVideo(Video video) {
        videoUri = Uri.parse(video.getBestVideoUrl());
        play(playAt);
    }

    public void play(long startAt) {

        // The overlay and progress bar stay up until onPlayerStateChange sees STATE_READY.
        hackOverlay.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.VISIBLE);

        // Releasing first means retries and repeated loadVideo calls never leave an earlier player
        // running.
        releasePlayer();

        videoPlayer = new VideoPlayer(getContext(), playerView, true);
        videoPlayer.addListener(this);
        videoPlayer.prepareHls(videoUri);

        // Zero means start from the beginning, so no seek is made; a saved position of 42000 ms
        // would resume 42 seconds in.
        if (startAt != 0)
            videoPlayer.seekTo(startAt);
    }

    private void releasePlayer() {
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                // The overlay covers the player and dismissal is posted, so the hide takes effect
                // on the next message before the dialog closes.
                hackOverlay.setVisibility(View.VISIBLE);

                playerView.setVisibility(View.INVISIBLE);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
                break;
            case R.id.uploadErrorButtonRetry:
                retryButton.setVisibility(View.INVISIBLE);
                errorText.setVisibility(View.INVISIBLE);
                // A retry restarts the same URI from the beginning, ignoring any saved position.
                play(0);
                break;
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onPlayerStateChange(VideoPlayer player, int playbackState) {
        // Other states leave the overlay as it is, so after an error the progress bar stays
        // visible behind the retry controls.
        if (playbackState == ExoPlayer.STATE_READY) {
            // Hide the overlay and progress bar after a short delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hackOverlay.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }, 100);
        }
    }

    @Override
    public void onPlayerError(VideoPlayer player, ExoPlaybackException error) {
        retryButton.setVisibility(View.VISIBLE);
        // The retry listener is first attached here, so the button only responds after an error
        // has been shown.
        retryButton.setOnClickListener(this);

        errorText.setVisibility(View.VISIBLE);
    }

}
