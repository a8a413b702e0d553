/*
 * Keeps one shared video player and tracks which VideoViewWrapper currently shows it, handing the
 * player's rendering texture from one view to another instead of releasing the player. A view
 * starts playback through onPlayClicked, which builds the player and binds it to the view's
 * TextureView through DefaultListener; player callbacks are then forwarded to the active wrapper.
 * When the active view goes away, abandonActiveTexture or setActiveViewGroup installs a
 * StealSurfaceListener that keeps the old SurfaceTexture alive, and takeAbandonedTexture later
 * gives it to a new wrapper. The fields videoView, abandonedView, awaitingAbandonment and
 * abandonedTexture together hold this handover state.
 */
package com.telvorio.manager.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.util.Util;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.OnPreparedWithSizeListener;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.video.VideoPlayer;

@TargetApi(16)
public class VideoManager extends OnPreparedWithSizeListener implements VideoPlayer.VideoPlayerListener
{
	public static final String TAG = "VideoManager";

	/**
	 * Taken from the new wrapper when setActiveViewGroup steals a playing video, and read back
	 * through getAbandonedPlaybackDetails.
	 */
	VideoViewWrapper.PlaybackDetails abandonedPlaybackDetails;

	public interface FullScreenVideoListener
	{
		void onShowFullScreenVideo(FragmentActivity activity, VideoViewWrapper wrapperToFullScreen);
	}

	VideoPlayer videoPlayer;
	VideoViewWrapper videoView;
	/**
	 * Last state passed to onPlayerStateChange, so the wrapper can tell a real change from a
	 * repeated one; starts at 0.
	 */
	int lastKnownState;

	FullScreenVideoListener fullScreenVideoListener;

	/**
	 * Set from outside through setIsScreenRotating; while true, onDestroy and
	 * cleanupOrAbandonForRotating abandon the texture instead of releasing, and popouts are
	 * suppressed unless forced.
	 */
	boolean isScreenRotating = false;
	boolean abandonedDuringRotate = false;

	/**
	 * -1 means no position to restore; set by the 403 branch of onPlayerError and consumed once by
	 * the next preparePlayer.
	 */
	long restoreVideoToPoint = -1;

	/**
	 * parentUID must not be null while a wrapper is active.
	 */
	public boolean isVideoOwner( String parentUID )
	{
		// if the active- group is null , we are the owner
		// OR if we are the active group owner, we are still the owner
		return videoView == null || parentUID.equals( videoView.getParentUID() );
	}

	/**
	 * With no player the state is STATE_IDLE; isPlaying treats only STATE_READY as playing.
	 */
	public int getState() {
		if (videoPlayer == null) return ExoPlayer.STATE_IDLE;
		return videoPlayer.getState();
	}

	/**
	 * Releases the player and also detaches the active wrapper, telling it that no one took
	 * control.
	 */
	public void stopAndRelease() {
		releasePlayer(true);
	}

	public void pause() {
		if (videoPlayer != null) {
			videoPlayer.pause();
		}
	}

	public void play() {
		if (videoPlayer != null) {
			videoPlayer.play();
		}
	}

	/**
	 * Needs a prepared player; before onPlayClicked, videoPlayer is null.
	 */
	public void setControlView( PlaybackControlView playbackControlView )
	{
		videoPlayer.setControlView( playbackControlView );
	}

	private void preparePlayer(TextureView textureView, String videoURL )
	{
		// Drops any previous player but keeps the active wrapper, since the same view is starting
		// again.
		releasePlayer( false );

		Context context = textureView.getContext();
		String urlForProbe;

		// The query is cut off so the extension is the end of the string: "path/clip.m3u8?sig=1"
		// becomes "path/clip.m3u8".
		if ( videoURL.lastIndexOf( '?' ) != -1 ) {
			urlForProbe = videoURL.substring( 0, videoURL.lastIndexOf( '?' ) );
		}
		else {
			urlForProbe = videoURL;
		}

		// Keeps the text from one character before the last dot, so "path/clip.m3u8" gives
		// "p.m3u8", which inferContentType maps to HLS; anything not HLS is prepared as MP4.
		String endOfURL = urlForProbe.substring( urlForProbe.lastIndexOf( '.' ) -1 );

		int type = Util.inferContentType( endOfURL );

		videoPlayer = new VideoPlayer(context, null, true);
		// Registers this manager so state, size and error callbacks arrive here.
		videoPlayer.addListener( this );

		if ( type == Util.TYPE_HLS ) {
			videoPlayer.prepareHls( Uri.parse( videoURL ) );
		}
		else {
			videoPlayer.prepareMp4( Uri.parse( videoURL ) );
		}

		// The restore point is applied once and cleared, so later prepares start from the
		// beginning.
		if ( restoreVideoToPoint != -1 ) {
			videoPlayer.seekTo( restoreVideoToPoint );
			restoreVideoToPoint = -1;
		}

		DefaultListener listener = new DefaultListener();

		Log.d(TAG, "SurfaceTextureListener set on " + textureView);

		textureView.setSurfaceTextureListener( listener );

		// If the texture already exists, onSurfaceTextureAvailable will not fire for the new
		// listener, so the surface is bound here instead.
		if ( textureView.isAvailable() )
		{
			Log.d( TAG, "TextureView.SurfaceTexture is already available" );

			listener.surface = new Surface( textureView.getSurfaceTexture() );
			videoPlayer.setSurface( listener.surface );
		}
	}

	/**
	 * Binds a TextureView's texture to the player and remembers the Surface it created, so that
	 * destruction releases the player only if the player is still drawing into that Surface.
	 */
	public class DefaultListener implements TextureView.SurfaceTextureListener
	{
		Surface surface;

		@Override
		public void onSurfaceTextureAvailable( SurfaceTexture surface, int width, int height )
		{
			if (Log.isD) {
				Log.d( TAG, "DefaultListener.onSurfaceTextureAvailable: " + surface );
			}

			if ( videoPlayer != null ) {
				this.surface = new Surface( surface );
				videoPlayer.setSurface( this.surface );
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged( SurfaceTexture surface, int width, int height )
		{
		}

		@Override
		public boolean onSurfaceTextureDestroyed( SurfaceTexture surface )
		{
			if ( Log.isD ) {
				Log.d( TAG, "DefaultListener.onSurfaceTextureDestroyed: " + surface );
			}

			// After a steal the player may draw into another surface; then this view's destruction
			// must leave the player running.
			if ( videoPlayer != null && videoPlayer.getSurface() == this.surface ) {
				releasePlayer( true );
			}

			this.surface = null;
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated( SurfaceTexture surface )
		{
		}
	}

	/**
	 * false keeps the active wrapper (used when re-preparing); true also detaches it and notifies
	 * it with onControlTaken(null).
	 */
	private void releasePlayer( boolean andClearActiveGroup )
	{
		if ( videoPlayer != null )
		{
			// Surface and listener are detached before release so no callback reaches this manager
			// from a released player.
			videoPlayer.setSurface(null);
			videoPlayer.removeListener( this );
			videoPlayer.release();
			videoPlayer = null;
		}

		if ( andClearActiveGroup )
		{
			if (Log.isD) {
				Log.d(TAG, "clearActiveViewGroup");
			}

			if ( videoView != null ) {
				videoView.onControlTaken(null);
			}

			videoView = null;
		}
	}

	@Override
	public void onVideoSizeChanged( int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio )
	{
		if (Log.isD) {
			Log.d(TAG, "onVideoSizeChanged: " + width + ", " + height);
		}

		if ( videoView != null )
		{
			videoView.onVideoSizeChanged( width, height );
		}
	}

	/**
	 * An abandoned video keeps playing so the next view can adopt it mid-play.
	 */
	public void onPause() {
		if ( !isAbandoned() ) {
			if (videoPlayer != null) {
				videoPlayer.pause();
			}
		}
	}

	public void onResume() {
		//ignore
	}

	/**
	 * Only during rotation; forcePopup is the active wrapper's popup flag, so a popup stays a
	 * popup after the rotation.
	 */
	public void onDestroy() {
		if ( isScreenRotating ) {
			if ( getActiveViewGroup() != null ) {
				abandonActiveTexture( false, getActiveViewGroup().isPopupWrapper() );
			}
		}
	}

	public void setIsScreenRotating(boolean isScreenRotating) {
		this.isScreenRotating = isScreenRotating;
	}

	public boolean isSafeToReleaseOnDestroy() {
		return !isAbandoned();
	}

	/**
	 * Old TextureView whose texture is waiting to be destroyed and captured; cleared once
	 * StealSurfaceListener captures it.
	 */
	TextureView awaitingAbandonment;
	/**
	 * Captured texture kept when no wrapper was active to adopt it at destruction time.
	 */
	SurfaceTexture abandonedTexture;

	VideoViewWrapper abandonedView;
	boolean sendAbandonToPopup;

	public boolean isAbandonedAPopout() {
		return sendAbandonToPopup;
	}

	public boolean isPlaying()
	{
		return getState() == ExoPlayer.STATE_READY;
	}

	public boolean isAbandoned()
	{
		return abandonedView != null;
	}

	public boolean isAbandoned( String id )
	{
		return abandonedView != null && id != null && id.equals( abandonedView.getUID() );
	}

	/**
	 * Ready when the id matches the abandoned view and either no TextureView is still waiting to
	 * give up its texture or a texture has already been captured.
	 */
	public boolean isAbandonedAndReady( String id )
	{
		return ( awaitingAbandonment == null || abandonedTexture != null ) && isAbandoned( id );
	}

	public VideoViewWrapper getActiveViewGroup() {
		return videoView;
	}

	public VideoViewWrapper.PlaybackDetails getAbandonedPlaybackDetails() {
		return  abandonedPlaybackDetails;
	}

	public void setFullScreenVideoListener( FullScreenVideoListener fullScreenVideoListener) {
		this.fullScreenVideoListener = fullScreenVideoListener;
	}

	/**
	 * A null wrapper releases everything. Switching to a different wrapper either steals the
	 * playing texture or releases the player and starts fresh; the old wrapper is told who took
	 * control in both cases.
	 */
	public void setActiveViewGroup( VideoViewWrapper videoViewWrapper, boolean carryOverDetails )
	{
		if (Log.isD) {
			Log.d(TAG, "setActiveViewGroup");
		}

		if ( videoViewWrapper == null ) {
			stopAndRelease();
			return;
		}

		VideoViewWrapper oldView = videoView;

		if ( videoView != null && videoView != videoViewWrapper ) {

			if (Log.isD) {
				Log.d(TAG, "setActiveViewGroup (isNew)");
			}

			if ( carryOverDetails ) {
				oldView.sendInformationTo( videoViewWrapper );
			}

			// The texture is stolen only when texture reuse is enabled, the caller asked to carry
			// details over, and the player is in STATE_READY; otherwise the old player is
			// released.
			if ( Utils.isSetSurfaceTextureEnabled() && carryOverDetails && isPlaying() ) {
				videoView = videoViewWrapper;
				// The old view's texture goes to the new wrapper through adoptVideo when
				// StealSurfaceListener sees it destroyed.
				awaitingAbandonment = oldView.getTextureView();

				Log.d(TAG, "SurfaceTextureListener (steal) set on " + awaitingAbandonment);

				awaitingAbandonment.setSurfaceTextureListener(new StealSurfaceListener());
				abandonedPlaybackDetails = videoViewWrapper.getPlaybackDetails();

				oldView.abandonVideo();
			}
			else {
				releasePlayer( true );
				videoView = videoViewWrapper;
			}
		}

		if ( oldView != null ) {
			oldView.onControlTaken( videoViewWrapper );
		}

		this.videoView = videoViewWrapper;
	}

	/**
	 * Watches a TextureView whose texture is being handed over. On destruction it gives the
	 * texture to the active wrapper or parks it in abandonedTexture, then swaps in a logging-only
	 * listener and returns false, so the TextureView does not release the SurfaceTexture and the
	 * player keeps drawing into it.
	 */
	public class StealSurfaceListener implements TextureView.SurfaceTextureListener {

		@Override
		public void onSurfaceTextureAvailable( SurfaceTexture texture1, int arg1, int arg2 ) {
			if (Log.isD) {
				Log.d(TAG, "StealSurfaceListener.onSurfaceTextureAvailable");
			}
		}
		@Override public void onSurfaceTextureSizeChanged( SurfaceTexture texture1, int arg1, int arg2 ) {}
		@Override public void onSurfaceTextureUpdated( SurfaceTexture texture1 ) {}

		@Override
		public boolean onSurfaceTextureDestroyed( SurfaceTexture abandonedTexture ) {
			if (Log.isD) {
				Log.d(TAG, "StealSurfaceListener.onSurfaceTextureDestroyed");
			}

			if ( awaitingAbandonment != null ) {
				if ( videoView != null ) {
					videoView.adoptVideo( abandonedTexture );
				} else {
					VideoManager.this.abandonedTexture = abandonedTexture;

					if ( Log.isD ) {
						Log.d( TAG, "Abandoned texture: " + VideoManager.this.abandonedTexture );
					}
				}

				Log.d(TAG, "SurfaceTextureListener cleared on " + awaitingAbandonment);

				awaitingAbandonment.setSurfaceTextureListener(
					new TextureView.SurfaceTextureListener()
					{
						public void onSurfaceTextureAvailable( SurfaceTexture texture, int arg1, int arg2 ) {
							Log.d( TAG, "Abandoned surface texture available" );
						}
						public void onSurfaceTextureSizeChanged( SurfaceTexture arg0, int arg1, int arg2 ) {}
						public void onSurfaceTextureUpdated( SurfaceTexture arg0 ) {}
						public boolean onSurfaceTextureDestroyed( SurfaceTexture texture ) {
							Log.d( TAG, "Abandoned surface texture destroyed" );
							return true;
						}
					});

				awaitingAbandonment = null;
				return false;
			} else {
				// No handover pending, so the texture may be released normally.
				return true;
			}
		}
	};

	/**
	 * Only valid while a view is abandoned; abandonedView is dereferenced directly.
	 */
	public String getAbandonedUID() {
		return abandonedView.getUID();
	}

	/**
	 * Synchronized on the manager, the same monitor VideoStealer locks, so the readiness check and
	 * the take cannot interleave with another take.
	 */
	public synchronized void takeIfAbandoned( VideoViewWrapper videoViewWrapper, String UID ) {
		if ( isAbandonedAndReady(UID) ) {
			takeAbandonedTexture( videoViewWrapper );
		}
	}

	/**
	 * Requires an abandoned view. The abandoned state is cleared before the handover, so
	 * isAbandoned is false afterwards; the texture passed to adoptVideo is null when nothing was
	 * parked, for example when the abandon had no texture to carry.
	 */
	public synchronized SurfaceTexture takeAbandonedTexture( VideoViewWrapper videoViewWrapper ) {

		SurfaceTexture texture = abandonedTexture;
		VideoViewWrapper abandonedView = this.abandonedView;

		// A video abandoned during rotation resumes playing when the new view takes it.
		if ( abandonedDuringRotate )
			videoPlayer.play();

		VideoManager.this.abandonedView = null;
		VideoManager.this.abandonedTexture = null;
		abandonedDuringRotate = false;

		abandonedView .sendInformationTo( videoViewWrapper );
		videoViewWrapper.adoptVideo( texture );
		videoView = videoViewWrapper;

		return texture;
	}

	public synchronized void abandonActiveTexture( boolean allowPopup, boolean forcePopup ) {
		if (Log.isI) {
			Log.i(TAG, "abandonActiveTexture");
		}

		// Without texture reuse the call does nothing and the view stays active.
		if ( !Utils.isSetSurfaceTextureEnabled() ) {
			if (Log.isV) {
				Log.v( TAG, "Abandon cancelled for ICS." );
			}
			return;
		}

		if ( videoView != null ) {
			int lastState = getState();
			abandonedView = videoView;
			videoView = null;
			// Example: allowPopup true while not rotating gives a popup; while rotating only
			// forcePopup gives one.
			sendAbandonToPopup = (allowPopup && !isScreenRotating) || forcePopup;
			// Only buffering and ready start a texture handover; otherwise the view is marked abandoned
			// with nothing to carry.
			if ( lastState == ExoPlayer.STATE_BUFFERING || lastState == ExoPlayer.STATE_READY ) {
				awaitingAbandonment = abandonedView.getTextureView();

				Log.d(TAG, "SurfaceTextureListener (steal) set on " + awaitingAbandonment);

				awaitingAbandonment.setSurfaceTextureListener( new StealSurfaceListener() );
				abandonedView.abandonVideo();
				// Remembered so takeAbandonedTexture resumes playback after a rotation.
				abandonedDuringRotate = isScreenRotating;
			}
			// The view is detached whatever the state, even when there was nothing to carry.
			abandonedView.onControlTaken( null );
		}
	}

	/**
	 * Does nothing when a video is already abandoned or another view owns the player; otherwise
	 * abandons while rotating (keeping a popup a popup) or releases.
	 */
	public synchronized void cleanupOrAbandonForRotating( String parentUID ) {

		if ( !isAbandoned() && isVideoOwner(parentUID)) {
			if ( isScreenRotating ) {
				abandonActiveTexture(
						false,
						getActiveViewGroup() != null && getActiveViewGroup().isPopupWrapper());
			}
			else {
				releasePlayer(true);
			}
		}
	}

	@Override
	public void onPlayerError( VideoPlayer player, ExoPlaybackException exception )
	{
		// A source error whose message contains "403" keeps the player and asks the active wrapper
		// to play again; the saved position is applied by the next preparePlayer.
		if ( exception.type == ExoPlaybackException.TYPE_SOURCE )
		{
			String message = exception.getSourceException().getMessage();

			if ( message != null && message.contains( "403" ) ) { // 403 forbidden: restart playback from the current position

				restoreVideoToPoint = videoPlayer.getCurrentPosition();

				if ( videoView != null )
					videoView.onPlayClicked();

				return;
			}
		}

		// Any other error is reported to the wrapper, after which the player is released and the
		// wrapper detached.
		if ( videoView != null )
			videoView.onShowError( exception.getMessage(), 0 );

		releasePlayer( true );
	}

	@Override
	public void onPlayerStateChange( VideoPlayer player, int playbackState )
	{
		if ( videoView != null )
		{
			// Example: READY followed by READY reports false. lastKnownState is updated only while
			// a wrapper is active.
			boolean changedState = playbackState != lastKnownState;
			videoView.onStateChanged( playbackState, changedState );
			lastKnownState = playbackState;
		}
	}

	public boolean onPlayClicked( TextureView textureView, String url )
	{
		// A null URL leaves the current player untouched and reports false.
		if ( url == null )
			return false;

		preparePlayer( textureView, url );
		return true;
	}

	/**
	 * The view argument is ignored; a prepared player is required.
	 */
	public void onPauseClicked( View textureView )
	{
		videoPlayer.pause();
	}

	public void goFullScreen( FragmentActivity fragmentActivity, VideoViewWrapper videoViewWrapper )
	{
		// Details are not carried over, so a different wrapper gets a fresh start and the old
		// player is released; the full-screen listener must have been set.
		setActiveViewGroup( videoViewWrapper, false );
		fullScreenVideoListener.onShowFullScreenVideo( fragmentActivity, videoViewWrapper );
	}
}
