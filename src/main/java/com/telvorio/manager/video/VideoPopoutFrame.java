package com.telvorio.manager.video;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvorio.api.views.AspectRatioLayout;
import com.telvorio.manager.R;
import com.telvorio.manager.fragments.EvaluatorGroupFragment;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.views.ViewUtils;

/**
 * This is the view that is placed in the popout when the video indicates that it's not the owner
 */
public class VideoPopoutFrame implements View.OnClickListener, VideoViewWrapper.OnControlChange
{
	/**
	 * Identifies the answer this popup plays and opens on click.
	 */
	VideoViewWrapper.PlaybackDetails playbackDetails;
	VideoViewWrapper videoViewWrapper;

	View attachedView = null;

	final VideoManager videoManager = AppState.getInstance().getVideoManager();

	public VideoManager getVideoManager()
	{
		return videoManager;
	}

	/**
	 * init must run first so the wrapper exists before it adopts the abandoned texture.
	 */
	public void takeControlFromAbandoned( View aspectRatioLayout )
	{
		init( aspectRatioLayout, videoManager.getAbandonedPlaybackDetails() );
		videoManager.takeAbandonedTexture( videoViewWrapper );
	}

	/**
	 * Carries details over so a playing video keeps running in the popup.
	 */
	public void takeControlFrom( VideoViewWrapper videoView )
	{
		init( videoView.getAspectRatioLayout(), videoView.getPlaybackDetails() );
		AppState.getInstance().getVideoManager().setActiveViewGroup( videoViewWrapper, true );
	}

	/**
	 * Initialize the popup view
	 * @param sourceView (the view that's moving to the new one)
	 * @param playbackDetails (the details of the video we're grabbing)
	 */
	private void init( View sourceView, VideoViewWrapper.PlaybackDetails playbackDetails )
	{
		//context is the popups
		Context context = sourceView.getContext();

		//Set the playback details
		this.playbackDetails = playbackDetails;

		//the view we are putting into (the popup content)
		int content = android.R.id.content;

		//Get the popup view
		ViewGroup contentView = (ViewGroup) ((Activity)context).getWindow().getDecorView().findViewById( content );

		//Inflate our popup view and add it to the content
		attachedView = LayoutInflater.from( context ).inflate( R.layout.popout_video_frame, contentView, false );

		//find relevant references
		attachedView.findViewById( R.id.close_popup ).setOnClickListener( this );
		// The popup never shows autoplay controls.
		attachedView.findViewById( R.id.auto_play_buttons ).setVisibility( View.GONE );
		attachedView.findViewById( R.id.stop_autoplay ).setVisibility( View.GONE );

		// yuck, singleton time
		AppState.getInstance();
		VideoManager videoManager = AppState.getInstance().getVideoManager();

		// The popup's parent UID is the activity class name.
		videoViewWrapper = new VideoViewWrapper( context, videoManager, playbackDetails, context.getClass().getName() );
		videoViewWrapper.setIsPopupWrapper( true );
		videoViewWrapper.setOnControlChange( this );
		ViewUtils.setupVideoView( videoViewWrapper, attachedView, true );

		//Add the view
		contentView.addView( attachedView );

		// sourceView must contain an aspect_ratio_layout.
		AspectRatioLayout aspectRatioLayout = (AspectRatioLayout)sourceView.findViewById( R.id.aspect_ratio_layout );

		setPaddingFromAspectRatio( context, aspectRatioLayout.getAspectRatio() );

		setupCustomUI();
	}

	private void setupCustomUI()
	{
		//Clicks on the video open the matching answer
		videoViewWrapper.getTextureView().setOnClickListener( this );
		videoViewWrapper.getThumbnailView().setOnClickListener( this );
	}

	private void setPaddingFromAspectRatio( Context context, double aspectRatio )
	{
		int padding;

		// Landscape or square videos get vertical padding, e.g. 16:9 (1.78) gets padding and 9:16
		// (0.56) gets none.
		if ( aspectRatio >= 1.0d ) {
			padding = (int)context.getResources().getDimension( R.dimen.popout_vertical_padding );
		}
		else {
			padding = 0;
		}

		attachedView.setPadding( 0, padding, 0, padding );
	}

	public void close( boolean stopVideo )
	{
		if ( stopVideo )
			AppState.getInstance().getVideoManager().stopAndRelease();

		// A frame that is not attached has nothing to remove.
		final ViewGroup viewGroup = (ViewGroup) attachedView.getParent();

		if ( viewGroup != null )
		{
			// Removal is posted so it runs after the current callback instead of inside it.
			viewGroup.getHandler().post( new Runnable()
			{
				@Override
				public void run()
				{
					viewGroup.removeView( attachedView );
				}
			});
		}
	}

	@Override
	public void onClick( View v )
	{
		// Only the close button stops the video; clicks on the video or thumbnail open the
		// matching answer.
		if ( v.getId() == R.id.close_popup ) {
			close( true );
		}
		else {
			FragmentActivity activity = (FragmentActivity) v.getContext();

			FragmentManager manager = activity.getSupportFragmentManager();

			// Assumes the evaluator group fragment is present under this tag.
			EvaluatorGroupFragment evalGroupFrag = (EvaluatorGroupFragment) manager.findFragmentByTag( "frag_group_evaluator" );

			evalGroupFrag.getEvaluatorDetailsFrag().openAdapterPosition( playbackDetails.getIndexOfAnswer() );
		}
	}

	/**
	 * Another view now owns the video, so the popup goes away without stopping it.
	 */
	@Override
	public void onControlTaken( VideoViewWrapper videoViewWrapper )
	{
		close( false );
	}
}
