/*
 * Receives each auto-play step and forwards it to the fragments that are found by tag. The details
 * fragment is reached through the group fragment and is refreshed whenever it exists. The
 * fullscreen and notes fragments get an on-demand playback request only while visible. When one of
 * those overlays covers the inline video and the details fragment reports it is waiting, the
 * manager is told to play once the question is ready.
 */
package com.telvorio.manager.video;

import android.support.v4.app.FragmentManager;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.manager.fragments.EvaluatorDetailsFragment;
import com.telvorio.manager.fragments.EvaluatorGroupFragment;
import com.telvorio.manager.fragments.FullscreenVideoFragment;
import com.telvorio.manager.fragments.NotesFragment;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.views.ViewUtils;

/**
 * Routes auto-play requests to the details, fullscreen and notes fragments that are currently shown.
 */
public class AutoPlayFragmentDelegator implements AutoPlayManager.AutoPlayCallbacks {
	public final static String TAG = "AutoPlayFragmentDelegator";
	final FragmentManager fragmentManager;
	final AppState appState;
	
	public AutoPlayFragmentDelegator(FragmentManager _fragmentManager) {
		fragmentManager = _fragmentManager;
		appState = AppState.getInstance();
	}
	
	@Override
	public void autoPlayVideo(Interview interview, int interviewIndex, int questionIndex) {
		EvaluatorGroupFragment evaluatorGroupFrag = (EvaluatorGroupFragment) fragmentManager
				.findFragmentByTag("frag_group_evaluator");
		EvaluatorDetailsFragment evaluatorDetailsFrag = null;
		if (evaluatorGroupFrag != null) {
			evaluatorDetailsFrag = evaluatorGroupFrag.getEvaluatorDetailsFrag();
		}
		FullscreenVideoFragment fullscreenVideoFrag = (FullscreenVideoFragment) fragmentManager
				.findFragmentByTag("frag_full_screen_video");
		final boolean isFullScreenVisible = fullscreenVideoFrag != null && fullscreenVideoFrag.isVisible();
		NotesFragment notesFrag = (NotesFragment) fragmentManager.findFragmentByTag("frag_notes");
		final boolean isNotesVisible = notesFrag != null && notesFrag.isVisible();
		// The inline video counts as visible only when neither overlay is showing; for example,
		// notes visible with no fullscreen fragment gives false.
		final boolean isVideoFragVisible = !(isFullScreenVisible || isNotesVisible);
		boolean waitingToPlay = false;
		
		if (evaluatorDetailsFrag != null) {
			if (Log.isV) { Log.v(TAG, "autoPlay: Details Fragment"); }
			// The returned flag is kept so a pending play can be deferred below; without a details
			// fragment it stays false.
			waitingToPlay = evaluatorDetailsFrag.refreshAutoPlay(isVideoFragVisible);
		}
		
		if (isFullScreenVisible) {
			if (Log.isV) { Log.v(TAG, "autoPlay: Fullscreen Fragment"); }
			fullscreenVideoFrag.autoPlayVideo(new ViewUtils.OnDemandPlaybackDetails(interview, questionIndex, true));
		}
		
		if (isNotesVisible) {
			if (Log.isV) { Log.v(TAG, "autoPlay: Notes Fragment"); }
			notesFrag.autoPlayVideo(new ViewUtils.OnDemandPlaybackDetails(interview, questionIndex, true));
		}
		
		// Deferral is requested only when an overlay hides the inline video and the details
		// fragment returned true.
		if (!isVideoFragVisible && waitingToPlay) {
			if (Log.isV) { Log.v(TAG, "autoPlay: Play When Ready"); }
			appState.getAutoPlayManager().setPlayVideoWhenReady(true);
		}
	}
}
