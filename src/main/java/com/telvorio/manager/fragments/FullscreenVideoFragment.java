/*
 * Shows the current answer video full screen, taking playback over from the inline player.
 * onCreateView reads the playback details from shared UI state, wraps the shared VideoManager in a
 * new VideoViewWrapper, and lets VideoStealer move the video into this root; it also turns the
 * fullscreen button into a return button. Leaving by that button, by back press or by view
 * destruction all goes through onAbandonTexture, and the isAbandoned flag runs that at most once
 * per created view. It hands the texture back to the VideoManager, reclaiming texture and surface
 * only when the fragment was opened from an overlay. It then asks the details fragment inside the
 * "frag_group_evaluator" group fragment to refresh.
 */
package com.telvorio.manager.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.logging.Log;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.video.VideoManager;
import com.telvorio.manager.video.VideoStealer;
import com.telvorio.manager.video.VideoViewWrapper;
import com.telvorio.manager.views.ViewUtils;

public class FullscreenVideoFragment extends Fragment implements View.OnClickListener {

    public static final String ARG_OVERLAY = "overlay";
    public static final String TAG = "FullscreenVideoFragment";
    @Bind(R.id.answer_video) TextureView textureView;
    VideoManager videoManager;
    ViewGroup root;
    VideoViewWrapper videoViewWrapper;
    AppState state;

    /**
     * The overlay flag is kept in the arguments Bundle, which survives fragment recreation, and
     * isFromOverlay reads it back.
     */
    public static FullscreenVideoFragment getInstance(boolean fromOverlay) {
        FullscreenVideoFragment f = new FullscreenVideoFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_OVERLAY, fromOverlay);
        f.setArguments(args);
        return f;
    }

    public FullscreenVideoFragment() {
    }

    public AppState getState() {
        return AppState.getInstance();
    }

    public VideoViewWrapper.PlaybackDetails getPlaybackDetails() {
        return getState().getUiState().getPlaybackDetails();
    }

    private boolean isRotating() {
        return getState().isRotating();
    }

    private boolean isFromOverlay() {
        return getArguments().getBoolean(ARG_OVERLAY);
    }

    @Override
    public void onDestroyView() {
        if(Log.isD) {Log.d(TAG, "onDestroyView");}
        onAbandonTexture();
        super.onDestroyView();
    }

    /**
     * Reset in onCreateView so each new view can abandon its texture once. The flag stops the
     * button path, which abandons and then pops the back stack, from abandoning again in
     * onDestroyView.
     */
    private boolean isAbandoned = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(Log.isD) {Log.d(TAG, "onCreateView");}
        state = AppState.getInstance();
        root = (ViewGroup) inflater.inflate(R.layout.fragment_fullscreen_video, container, false);
        ButterKnife.bind(this, root);
        root.setOnClickListener(this);
        textureView.setOnClickListener(this);

        // Get the good stuff
        VideoViewWrapper.PlaybackDetails details = getPlaybackDetails();
        videoManager = AppState.getInstance().getVideoManager();

        videoViewWrapper = new VideoViewWrapper(getActivity(), videoManager, details, getActivity().getClass().getName()+"+"+TAG);
        String answerId = details.getAnswerId();
        ViewUtils.setupVideoView(videoViewWrapper, root, true);
        VideoStealer.getInstance().stealIfNeeded(videoManager, videoViewWrapper, answerId, root, false);

        // Set the return fullscreen icon
        ImageView fullscreenButton = (ImageView) root.findViewById(R.id.hv_exo_fullscreen);
        fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
        fullscreenButton.setOnClickListener(this);

        isAbandoned = false;

        return root;
    }

    /**
     * Needs onCreateView to have run first, since videoViewWrapper is created there.
     */
    public void autoPlayVideo(VideoViewWrapper.PlaybackDetails details) {
        videoViewWrapper.updatePlaybackDetails(details);
        videoViewWrapper.onPlayClicked();
    }


    @Override
    public void onClick(View v) {
        if(Log.isD) {Log.d(TAG, "onClick");}
        // Clicks on the root and texture view also arrive here, but only the fullscreen button
        // leaves the screen.
        if (v.getId()==R.id.hv_exo_fullscreen) {
            onAbandonTexture();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    public void onBackPressed() {
        onAbandonTexture();
    }

    /**
     * The lookup below uses this fragment's own manager, so the evaluator group fragment is found
     * only if both share that manager. If it is absent, only the texture is abandoned.
     */
    private synchronized void onAbandonTexture() {
        if(!isAbandoned) {
            boolean reclaimTextureAndSurface = isFromOverlay();
            state.getVideoManager().abandonActiveTexture(reclaimTextureAndSurface, false);
            EvaluatorGroupFragment frag = (EvaluatorGroupFragment) getFragmentManager().findFragmentByTag("frag_group_evaluator");
            EvaluatorDetailsFragment detailsFrag = frag != null ? frag.getEvaluatorDetailsFrag() : null;
            if (detailsFrag != null) {
                detailsFrag.abandonedTextureRefresh();
            }
            isAbandoned = true;
        }
    }

}
