/*
 * Binds one video slot's views (texture surface, thumbnail, loading spinner, error overlay, play
 * and full-screen buttons, auto-play countdown) to a shared VideoManager and switches them between
 * loading, playing and stopped looks as the ExoPlayer state changes. Setters wire the views in and
 * register this object as their click listener, so all taps come through onClick. Starting
 * playback makes this wrapper the manager's active view group, asks PlaybackDetails for the video,
 * and hands the resulting URI back to the manager through onVideoReady. When playback ends from a
 * timeout, a Handler-driven tick fills a countdown ring and then tells AutoPlay to continue.
 * sendInformationTo copies this whole state onto another wrapper, including moving the running
 * countdown.
 */
package com.telvorio.manager.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.OnPreparedWithSizeListener;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.video.OnVideoReady;
import com.telvorio.api.views.AspectRatioLayout;
import com.telvorio.api.views.CheckableFrameLayout;
import com.telvorio.api.views.DonutProgress;
import com.telvorio.manager.R;

import org.apache.commons.lang3.text.WordUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoViewWrapper extends OnPreparedWithSizeListener implements View.OnClickListener, OnVideoReady, PlaybackControlView.VisibilityListener
{
    public static final String TAG = "VideoViewWrapper";
    public static final int AUTO_PLAY_COUNTDOWN_SECONDS = 5;
    /**
     * The progress ring's maximum; with the 25 ms refresh delay, 200 ticks span 5000 ms, matching
     * the five-second countdown.
     */
    public static final int AUTO_PLAY_NUM_TICKS = 200;
    public static final long AUTO_PLAY_REFRESH_DELAY_MILLIS = 25;
    public enum OverlayType {
        NONE,
        AUDIO,
        SESSION_CANCELED
    }
    VideoManager videoManager;
    TextureView textureView;
    View loading;
    AspectRatioLayout aspectRatioLayout;
    View errorOverlay;
    TextView errorText;
    View thumbnail;
    View background;
    View fullScreen;
    View playButton;
    String thumbnailUri;
    PlaybackControlView controlView;
    PlaybackDetails playbackDetails;
    OnControlChange onControlChange;
    OverlayType overlayType = OverlayType.NONE;

    AutoPlay autoPlay;
    /**
     * -1 means no countdown is running; any other value is the wall-clock start time in
     * milliseconds that the tick and refresh code measure from.
     */
    long autoPlayStartedAt = -1;
    View autoPlayOverlay;
    DonutProgress autoPlayCountdownNumber;

    /**
     * Created on the constructing thread, so posted runnables, including the countdown tick, run
     * on that thread's looper.
     */
    Handler handler = new Handler();
    String parentUID;

    public VideoViewWrapper(Context context, VideoManager videoManager, PlaybackDetails playbackDetails, String parentUID)
    {
        this.videoManager = videoManager;
        this.playbackDetails = playbackDetails;
        this.parentUID = parentUID;
    }

    /**
     * Only stored and read back through its accessors here.
     */
    boolean isPopupWrapper = false;

    public void post(Runnable r) {
        handler.post(r);
    }
    
    public void updatePlaybackDetails(PlaybackDetails playbackDetails) {
        this.playbackDetails = playbackDetails;
    }

    public PlaybackDetails getPlaybackDetails() {
        return playbackDetails;
    }

    public void setThumbnailUri(String uri)
    {
        this.thumbnailUri = uri;
        loadThumbnail();
    }
    
    public void setOverlayType(OverlayType overlayType) {
        this.overlayType = overlayType;
    }

    public void setAutoPlay(AutoPlay autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getUID()
    {
        return playbackDetails.getAnswerId();
    }
    
    /**
     * True only when the answer ids match (two nulls count as equal) and the full-screen flag
     * matches, so the inline and full-screen wrappers of one answer are told apart.
     */
    public boolean isMatchingVideo(String uid, boolean fullScreen) {
        return Utils.equalsWithNulls(uid, getUID()) && fullScreen == getPlaybackDetails().isFullScreen();
    }
    
    public String getParentUID() {
        return parentUID;
    }

    public boolean isPopupWrapper() {
        return isPopupWrapper;
    }

    public void setIsPopupWrapper(boolean isPopupWrapper) {
        this.isPopupWrapper = isPopupWrapper;
    }

    public void setOnControlChange(OnControlChange onControlChange)
    {
        this.onControlChange = onControlChange;
    }

    /**
     * The recipient must already have all its views set, and an auto-play overlay whenever this
     * wrapper has one. The tick is removed from this handler and, if a countdown is running,
     * restarted on the recipient's handler with the copied start time, so only one wrapper keeps
     * counting. The thumbnail is forced visible when nothing is playing, then the recipient's
     * refresh methods and onStateChanged bring it in line with the current player state.
     */
    public void sendInformationTo(VideoViewWrapper recipient)
    {
        recipient.playbackDetails = playbackDetails;
        recipient.aspectRatioLayout.setVisibility(this.aspectRatioLayout.getVisibility());
        recipient.aspectRatioLayout.setAspectRatio(this.aspectRatioLayout.getAspectRatio());
        recipient.loading.setVisibility(this.loading.getVisibility());
        recipient.errorOverlay.setVisibility(this.errorOverlay.getVisibility());
        recipient.errorText.setVisibility(this.errorText.getVisibility());
        recipient.thumbnail.setVisibility(this.thumbnail.getVisibility());
        recipient.background.setVisibility(this.background.getVisibility());
        recipient.playButton.setVisibility(this.playButton.getVisibility());
        recipient.textureView.setVisibility(this.textureView.getVisibility());

        if (this.autoPlayOverlay != null)
            recipient.autoPlayOverlay.setVisibility(this.autoPlayOverlay.getVisibility());

        if (this.autoPlayCountdownNumber != null)
            recipient.autoPlayCountdownNumber.setText(this.autoPlayCountdownNumber.getText());

        recipient.autoPlayStartedAt = this.autoPlayStartedAt;
        handler.removeCallbacks(onOverlayTick);
        if (this.autoPlayStartedAt > -1) {
            recipient.handler.postDelayed(recipient.onOverlayTick, AUTO_PLAY_REFRESH_DELAY_MILLIS);
        }

        if (!this.videoManager.isPlaying())
            recipient.thumbnail.setVisibility(View.VISIBLE);

        recipient.thumbnailUri = this.thumbnailUri;
        recipient.overlayType = this.overlayType;
        recipient.loadThumbnail();

        recipient.refreshFullScreenVisibility();
        recipient.refreshMessageOverlays();
        recipient.refreshAutoPlayOverlay();

        recipient.onStateChanged(this.videoManager.getState(), false);
    }

    public void loadThumbnail()
    {
        // With no URI set nothing is requested, and the thumbnail keeps whatever it already shows.
        if (thumbnailUri != null)
            playbackDetails.requestBitmap((ImageView)thumbnail, thumbnailUri);
    }

    /**
     * Called when another wrapper takes over playback; the listener is told first, then this slot
     * falls back to the stopped look.
     */
    public void onControlTaken(VideoViewWrapper origin)
    {
        if (onControlChange != null)
        {
            onControlChange.onControlTaken(origin);
        }
        setupStoppedUI();
    }

    public void setAspectRatioLayout(AspectRatioLayout aspectRatioLayout)
    {
        this.aspectRatioLayout = aspectRatioLayout;
    }

    public AspectRatioLayout getAspectRatioLayout()
    {
        return this.aspectRatioLayout;
    }
    
    public void startAutoPlayCountdownTimer() {
        // Requires autoPlay to be set. When AutoPlay declines, no start time is recorded, so the
        // overlay stays hidden.
        if (!autoPlay.showAutoPlayCountdown()) {
            return;
        }
        autoPlayStartedAt = System.currentTimeMillis();
        // Posting rather than running directly makes the first tick, and so the overlay's
        // appearance, happen on the next looper pass.
        handler.post(onOverlayTick);
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public View getThumbnailView()
    {
        return thumbnail;
    }

    public View getBackgroundView()
    {
        return background;
    }

    public void setTextureView(TextureView textureView)
    {
        this.textureView = textureView;
        textureView.setOnClickListener(this);
    }

    public void setLoadingView(View loading)
    {
        this.loading = loading;
    }
    
    public void setAutoPlayOverlay(View autoPlayOverlay, boolean isAutoPlayByQuestion) {
        this.autoPlayOverlay = autoPlayOverlay;
        // The overlay layout must contain a DonutProgress with this id, plus the question,
        // candidate and stop buttons used below.
        autoPlayCountdownNumber = (DonutProgress) this.autoPlayOverlay.findViewById(R.id.countdown_number);
        autoPlayCountdownNumber.setMax(AUTO_PLAY_NUM_TICKS);
        autoPlayCountdownNumber.setTextWranger(new DonutProgress.TextWrangler() {
            @Override
            public String transformText(int value) {
                // how many seconds of the countdown remain?
                // AUTO_PLAY_NUM_TICKS / AUTO_PLAY_COUNTDOWN_SECONDS
                //      ticks are one second
                final int secondsRemain = (AUTO_PLAY_NUM_TICKS - value - 1) / (AUTO_PLAY_NUM_TICKS / AUTO_PLAY_COUNTDOWN_SECONDS) + 1;
                return secondsRemain+"";
            }
        });

        this.autoPlayOverlay.findViewById(R.id.button_question).setOnClickListener(this);
        this.autoPlayOverlay.findViewById(R.id.button_candidate).setOnClickListener(this);
        this.autoPlayOverlay.findViewById(R.id.stop_autoplay).setOnClickListener(this);

        PlaybackDetails playbackDetails = this.getPlaybackDetails();

        // For live videos the question button is relabelled with the capitalised session string;
        // the view must implement SetTextable for the cast to succeed.
        if (playbackDetails.isLiveVideo()) {
            Resources resources = autoPlayOverlay.getResources();
            SetTextable questionView = (SetTextable) this.autoPlayOverlay.findViewById(R.id.button_question);
            String capitalSession = WordUtils.capitalizeFully(resources.getString(R.string.session_caps));

            if (questionView != null)
                questionView.setText(capitalSession);
        }
        autoPlaySetCheckables(isAutoPlayByQuestion);
    }
    
    /**
     * The two buttons act as a pair: exactly one is checked, question when the flag is true and
     * candidate otherwise.
     */
    public void autoPlaySetCheckables(boolean isAutoPlayByQuestion) {
        CheckableFrameLayout questionView = (CheckableFrameLayout) autoPlayOverlay.findViewById(R.id.button_question);
        CheckableFrameLayout candidateView = (CheckableFrameLayout) autoPlayOverlay.findViewById(R.id.button_candidate);
        
        questionView.setChecked(isAutoPlayByQuestion);
        candidateView.setChecked(!isAutoPlayByQuestion);
    }

    public void setErrorOverlayView(View errorOverlay, int errorTextViewId)
    {
        this.errorOverlay = errorOverlay;
        this.errorText = (TextView)errorOverlay.findViewById(errorTextViewId);
    }

    public void setThumbnailView(View thumbnail)
    {
        this.thumbnail = thumbnail;
        this.thumbnail.setOnClickListener(this);
    }

    public void setBackgroundView(View background)
    {
        this.background = background;
        this.background.setOnClickListener(this);
    }

    public void setPlayButtonView(View playButton)
    {
        this.playButton = playButton;
    }

    public void setFullScreenButton(View fullScreen)
    {
        this.fullScreen = fullScreen;
        this.fullScreen.setOnClickListener(this);
        refreshFullScreenVisibility();
    }

    public PlaybackControlView getControlView()
    {
        return controlView;
    }

    public void setControlView(PlaybackControlView controlView)
    {
        this.controlView = controlView;
        // This object receives the control bar's visibility changes, which here are only logged.
        this.controlView.setVisibilityListener(this);
    }

    @Override
    public void onVisibilityChange(int visibility)
    {
        Log.d(TAG, "Controls are " + (visibility == View.INVISIBLE ? "invisible" : visibility == View.VISIBLE ? "visible" : "gone"));
    }

    public void setFullScreenVisibility(int visibility) {
        fullScreen.setVisibility(visibility);
    }

    /**
     * Maps ExoPlayer states to looks: READY plays, ENDED and IDLE stop, BUFFERING loads; any other
     * value leaves the views alone.
     */
    public void onStateChanged(int playbackState, boolean fromTimeout)
    {
        if (Log.isD)
        {
            Log.d(TAG, "onStateChanged: " + playbackState);
        }

        if (playbackState == ExoPlayer.STATE_READY)
        {
            setupPlayingUI();
        }
        else if (playbackState == ExoPlayer.STATE_ENDED || playbackState == ExoPlayer.STATE_IDLE)
        {
            setupStoppedUI();
        }
        else if (playbackState == ExoPlayer.STATE_BUFFERING)
        {
            setupLoadingUI();
        }

        // Only an end reached from a timeout starts the auto-play countdown; ends reported from
        // sendInformationTo or adoptVideo pass false and do not.
        if (fromTimeout && playbackState == ExoPlayer.STATE_ENDED)
    		startAutoPlayCountdownTimer();
    }

    public void setupLoadingUI()
    {
        if (Log.isV)
        {
            Log.v(TAG, "setupLoadingUI");
        }
        errorOverlay.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);
        thumbnail.setVisibility(View.VISIBLE);
        textureView.setVisibility(View.VISIBLE);

        // Keeps the display awake while buffering and playing; only the stopped look clears this
        // flag.
        textureView.setKeepScreenOn(true);
        
        // Run last so an active message overlay is shown again over the visibilities just set.
        refreshMessageOverlays();
    }

    /**
     * Only ever hides the button: it goes GONE when surface textures can't be swapped or a message
     * overlay is active, and nothing here makes it visible again.
     */
    private void refreshFullScreenVisibility() {
        if (!Utils.isSetSurfaceTextureEnabled() || overlayType != OverlayType.NONE) {
            fullScreen.setVisibility(View.GONE);
        }
    }

    public void refreshMessageOverlays() {
        // With no overlay type this returns without touching the error overlay, so an error shown
        // by onShowError stays until a click clears it.
        if (overlayType == OverlayType.NONE) {
            return;
        }
        errorOverlay.setVisibility(View.VISIBLE);

        int defaultText = R.string.session_canceled_error_text;

        switch (overlayType) {
            case AUDIO:
                errorOverlay.setVisibility(View.VISIBLE);
                errorText.setText(overlayType == OverlayType.AUDIO ? R.string.audio_only_error_text : defaultText);
                // For audio-only the play button and spinner are raised above the overlay so
                // playback can still be started and followed.
                playButton.bringToFront();
                loading.bringToFront();
                break;

            case SESSION_CANCELED:
                errorOverlay.setVisibility(View.VISIBLE);
                errorText.setText(overlayType == OverlayType.AUDIO ? R.string.audio_only_error_text : defaultText);
                // A canceled session hides play and loading entirely; onClick also ignores surface
                // taps in this state.
                playButton.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                break;

            case NONE:
                break;
        }
    }

    private Runnable onOverlayTick = new Runnable() {
        @Override
        public void run()
        {
            // Holds elapsed milliseconds, or 0 when no countdown runs. For example 4999 ms gives 4
            // whole seconds and keeps ticking, while 5000 ms gives 5 and completes.
            long timeDiffSeconds = autoPlayStartedAt != -1 ? (System.currentTimeMillis() - autoPlayStartedAt) : 0;
            boolean shouldComplete = timeDiffSeconds / 1000 >= AUTO_PLAY_COUNTDOWN_SECONDS;

            if (shouldComplete) {
                // On completion auto-play proceeds and the sentinel is reset, so the tick is not
                // posted again and the refresh below hides the overlay.
                autoPlay.continueAutoPlay();
                autoPlayStartedAt = -1;
            }
            if (autoPlayStartedAt != -1) {
                handler.postDelayed(this, AUTO_PLAY_REFRESH_DELAY_MILLIS);
            }

            refreshAutoPlayOverlay();
        }
    };
    
    /**
     * Does nothing until setAutoPlayOverlay has run; afterwards it also requires autoPlay to be
     * set.
     */
    public void refreshAutoPlayOverlay() {
        if (autoPlayOverlay == null) {
            return;
        }

        autoPlayOverlay.setVisibility(autoPlayStartedAt != -1 ? View.VISIBLE : View.GONE);

        if (!autoPlay.showPlaybackTypeButtons()) {
            autoPlayOverlay.findViewById(R.id.auto_play_buttons).setVisibility(View.GONE);
        }

        final long timeDiffMillis = System.currentTimeMillis() - autoPlayStartedAt;
        // Elapsed time in 25 ms steps drives the ring; 1000 ms gives 40 ticks, which the text
        // wrangler shows as 4 seconds left.
        final long timeDiffTicks = timeDiffMillis / AUTO_PLAY_REFRESH_DELAY_MILLIS;

        final int progressTicks = (int)(timeDiffTicks);
        autoPlayCountdownNumber.setProgress(progressTicks);
    }

    public void setupPlayingUI()
    {
        if (Log.isV)
        {
            Log.v(TAG, "setupPlayingUI");
        }
        errorOverlay.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.INVISIBLE);
        thumbnail.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        textureView.setVisibility(View.VISIBLE);

        textureView.setKeepScreenOn(true);

        // Hands this wrapper's control bar to the manager once video is actually rendering.
        videoManager.setControlView(controlView);

        refreshMessageOverlays();
    }

    /**
     * Set ui elements to look paused or stopped.
     */
    public void setupStoppedUI()
    {
        setupPauseStopUi();
    }

    private void setupPauseStopUi() {
        if (Log.isV)
        {
            Log.v(TAG, "setupPauseStopUi");
        }
        loading.setVisibility(View.INVISIBLE);
        thumbnail.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        textureView.setVisibility(View.VISIBLE);

        textureView.setKeepScreenOn(false);

        refreshMessageOverlays();
    }

    @Override
    public void onVideoSizeChanged(int width, int height)
    {
        if (Log.isD)
        {
            Log.d(TAG, "onVideoSizeChanged: " + width + ", " + height);
        }
        // Zero or negative sizes are ignored, keeping the previous ratio; 1920 by 1080 gives about
        // 1.78.
        if (width > 0 & height > 0)
        {
            aspectRatioLayout.setAspectRatio(width / (double)height);
        }
    }

    @Override
    public void onShowError(String errorMessage, int errorType)
    {
        if (Log.isD)
        {
            Log.d(TAG, "onError: " + errorMessage);
        }

        // Brought to the front so the message sits above the surface, thumbnail and buttons; the
        // passed message is only logged, the view shows a fixed string.
        errorOverlay.setVisibility(View.VISIBLE);
        errorOverlay.bringToFront();
        errorText.setText(R.string.video_error_text);
    }

    @Override
    public void onClick(View view)
    {
        // Taps on the thumbnail or background are treated as taps on the video surface, so any of
        // the three starts or toggles playback.
        if (view == thumbnail || view == background)
        {
            view = textureView;
        }
        // True whenever the session is not canceled; the error overlay is cleared only when no
        // message overlay type is set at all.
        boolean isSessionCanceled = overlayType != OverlayType.SESSION_CANCELED;
        boolean shouldClearErrorOverlay = isSessionCanceled && overlayType != OverlayType.AUDIO;

        if (Log.isV)
        {
            Log.v(TAG, "onClick");
        }

        if (shouldClearErrorOverlay) {
            errorOverlay.setVisibility(View.GONE);
        }

        if (view == textureView && isSessionCanceled)
        {
            int playerState = videoManager.getState();
            if (Log.isD)
            {
                Log.d(TAG, "onClick State: " + playerState);
            }
            boolean isActiveGroup = videoManager.getActiveViewGroup() == this;
            // A ready player owned by this wrapper toggles the control bar; any other state or
            // owner restarts playback through onPlayClicked.
            if (playerState == ExoPlayer.STATE_READY && isActiveGroup)
            {
                if (controlView.isVisible())
                {
                    controlView.hide();
                }
                else
                {
                    controlView.show();
                }
            }
            else
            {
                onPlayClicked();
            }
        }
        else if (view == fullScreen)
        {
            // The view's context must be a FragmentActivity.
            goFullScreen((FragmentActivity)view.getContext());
        } else if (view.getId() == R.id.button_question) {
            this.autoPlay.playByQuestion();
            this.autoPlaySetCheckables(true);
        } else if (view.getId() == R.id.button_candidate) {
            this.autoPlay.playByCandidate();
            this.autoPlaySetCheckables(false);
        } else if (view.getId() == R.id.stop_autoplay) {
            this.autoPlay.stopAutoPlay();
            // Stopping removes the pending tick and resets the sentinel before refreshing, so the
            // overlay goes GONE immediately.
            handler.removeCallbacks(onOverlayTick);
            autoPlayStartedAt = -1;
            refreshAutoPlayOverlay();
        }
    }

    /**
     * The layout must be attached to a ViewGroup. It is removed and re-added at the same index in
     * the same parent, so the view is detached and reattached without changing its place, and is
     * returned to the caller.
     */
    public View abandonVideo()
    {
        if (Log.isD)
        {
            Log.d(TAG, "abandonVideo: " + this);
        }
        ViewGroup parent = (ViewGroup)aspectRatioLayout.getParent();
        final int indexOfChild = parent.indexOfChild(aspectRatioLayout);
        if (indexOfChild != -1)
        {
            parent.removeView(aspectRatioLayout);
            parent.addView(aspectRatioLayout, indexOfChild);
        }
        return aspectRatioLayout;
    }

    public void adoptVideo(SurfaceTexture st)
    {
        if (Log.isD)
        {
            Log.d(TAG, "adoptVideo: " + st);
        }

        // A null texture skips the swap but the views are still synced to the player state below.
        if (st != null) {
            textureView.setSurfaceTexture(st);
            textureView.setVisibility(View.INVISIBLE);
            // Ending VISIBLE after passing through INVISIBLE makes sure a visibility change is
            // dispatched even if the view was already visible.
            textureView.setVisibility(View.VISIBLE);
        }
        onStateChanged(videoManager.getState(), false);
    }

    public void onPlayClicked()
    {
        // The previous owner's surface listener is replaced with one that only logs. Returning
        // true from onSurfaceTextureDestroyed lets the TextureView release its surface on its own.
        VideoViewWrapper viewGroup = videoManager.getActiveViewGroup();
        if (viewGroup != null)
        {
            Log.d(TAG, "SurfaceTextureListener cleared on " + viewGroup.getTextureView());
            viewGroup.getTextureView().setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
                    Log.d(TAG, "Old surface texture available");
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    Log.d(TAG, "Old surface texture destroyed");
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
        }
        // This wrapper becomes the active one before the request, so the manager routes state
        // callbacks here; PlaybackDetails later calls back onVideoReady or onError.
        videoManager.setActiveViewGroup(this, false);
        setupLoadingUI();
        playbackDetails.requestVideo(this);
    }

    public void goFullScreen(FragmentActivity activity)
    {
        videoManager.goFullScreen(activity, this);
    }

    public void pause()
    {
        videoManager.pause();
    }

    /**
     * Seek to the given position and start playing (never pause).
     * Note that since we're using a single exo player, code path is different
     * depending on if we need to change media sources or not.
     * @param durationMs position to seek to, in milliseconds
     */
    public void seekAndPlay(long durationMs) {
        // Without active playback or a player on the control bar, the target position is stored on
        // the manager and playback starts from scratch; otherwise the current player seeks and
        // resumes in place.
        if (!this.videoManager.isPlaying() || this.controlView == null || this.controlView.getPlayer() == null) {
            videoManager.restoreVideoToPoint = durationMs;
            this.onPlayClicked();
        } else {
            this.controlView.getPlayer().seekTo((int)durationMs);
            this.controlView.getPlayer().setPlayWhenReady(true);
        }
    }

    public long getCurrentPosition() {
        // Returns 0 until the player reaches READY; ExoPlayer numbers its states so IDLE and
        // BUFFERING fall below READY and ENDED above it.
        if (videoManager == null || controlView == null || controlView.getPlayer() == null || videoManager.getState() < ExoPlayer.STATE_READY) {
            return 0;
        }
        return controlView.getPlayer().getCurrentPosition();
    }

    @Override
    public void onVideoReady(String uriString)
    {
        // AutoPlay learns which answer index started before the manager is given the surface and
        // URI; a false return from the manager shows the error overlay.
        autoPlay.notifyAutoPlayOfPlayback(this.getPlaybackDetails().getIndexOfAnswer());
        if (videoManager.onPlayClicked(textureView, uriString) == false)
        {
            onShowError("Invalid uri", 0);
        }
    }

    @Override
    public void onError()
    {
        // TODO: Use proper error string from resources
        onShowError("Could not retrieve video.", 0);
    }

    /**
     * Supplies per-answer data and loads the thumbnail and video URI; requestVideo reports back
     * through OnVideoReady.
     */
    public interface PlaybackDetails
    {
        String getAnswerId();

        boolean isFullScreen();

        void requestBitmap(ImageView imageView, String url);

        void requestVideo(OnVideoReady onVideoReady);

        boolean isLiveVideo();
        
        int getIndexOfAnswer();
    }

    public interface OnControlChange
    {
        void onControlTaken(VideoViewWrapper viewGroup);
    }
    
    /**
     * Callbacks for the auto-play feature: what to show on the overlay, and what happens when the
     * countdown ends, is stopped or changes ordering mode.
     */
    public interface AutoPlay {
        public boolean showPlaybackTypeButtons();
        public void notifyAutoPlayOfPlayback(int indexOfAnswer);
        public boolean showAutoPlayCountdown();
        public void stopAutoPlay();
        public void continueAutoPlay();
        public void playByQuestion();
        public void playByCandidate();
    }
    /**
     * Used for the question button on the auto-play overlay; that view must implement it to be
     * relabelled for live video.
     */
    public interface SetTextable {
        void setText(String text);
    }
}
