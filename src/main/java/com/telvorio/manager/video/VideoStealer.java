/*
 * Retries handing an abandoned video to a newly shown view until the abandoned texture is ready.
 * stealIfNeeded posts a StealRunnable only when VideoManager reports that id as abandoned; the
 * runnable takes the texture, either into a new VideoPopoutFrame or into the given wrapper, once
 * isAbandonedAndReady is true, and reposts itself every 100 ms while the id is still abandoned.
 * All work runs on the singleton's Handler.
 */
package com.telvorio.manager.video;

import android.os.Handler;
import android.view.View;

import com.telvorio.api.logging.Log;

import java.lang.ref.WeakReference;

public class VideoStealer
{
	public static final String TAG = "VideoStealer";

	private static final VideoStealer videoStealer = new VideoStealer();

	public static final VideoStealer getInstance() {
		return videoStealer;
	}

	/**
	 * Handler() binds to the Looper of the thread that first loads this class, so runnables run on
	 * that thread.
	 */
	Handler handler = new Handler();

	private class StealRunnable implements Runnable
	{
		final String id;
		final VideoManager videoManager;
		/**
		 * Weak references let queued retries end without keeping a discarded view or wrapper
		 * alive.
		 */
		final WeakReference<VideoViewWrapper> weakVideoViewWrapper;
		final WeakReference<View> weakView;
		final boolean canPopupWhenStolen;

		public StealRunnable( VideoManager videoManager, VideoViewWrapper viewWrapper, String id, View view, boolean canPopupWhenStolen )
		{
			this.videoManager = videoManager;
			this.id = id;
			this.weakVideoViewWrapper = new WeakReference<VideoViewWrapper>( viewWrapper );
			this.weakView = new WeakReference<View>( view );
			this.canPopupWhenStolen = canPopupWhenStolen;
		}

		@Override
		public void run()
		{
			if ( Log.isD ) {
				Log.d( TAG, "Trying to steal abandoned." );
			}

			View view = weakView.get();
			VideoViewWrapper viewWrapper = weakVideoViewWrapper.get();

			if ( view == null || viewWrapper == null )
			{
				if ( Log.isD ) {
					Log.d( TAG, "Giving up, no longer valid." );
				}

				return;
			}

			// Locks the same monitor as VideoManager's synchronized methods, so the check and the
			// take happen together.
			synchronized( videoManager )
			{
				if ( videoManager.isAbandonedAndReady( id ) )
				{
					if ( Log.isD ) {
						Log.d( TAG, "Is abandoned... taking it." );
					}

					// A popout is made only when the abandon was flagged for one and the caller
					// allows it.
					if ( videoManager.isAbandonedAPopout() && canPopupWhenStolen ) {
						VideoPopoutFrame videoPopout = new VideoPopoutFrame();
						videoPopout.takeControlFromAbandoned( view );
					}
					else {
						videoManager.takeAbandonedTexture( viewWrapper );
					}
				}

				// After a successful take the id is no longer abandoned, ending the loop; if the
				// texture was not ready yet, the check repeats in 100 ms.
				if ( videoManager.isAbandoned( id ) )
				{
					if ( Log.isD ){
						Log.d( TAG, "Still abandoned... try again later." );
					}

					handler.postDelayed( this, 100 );
				}
			}
		}
	}

	public void stealIfNeeded( VideoManager videoManager, VideoViewWrapper videoViewWrapper, String id, View view, boolean canPopupWhenStolen )
	{
		//if we are abandoned with our id... grab it
		if ( videoManager.isAbandoned( id ) )
		{
			//the abandoned player isn't guaranteed to be ready... so use a runnable
			handler.post( new StealRunnable( videoManager, videoViewWrapper, id, view, canPopupWhenStolen ) );
		}
	}

}
