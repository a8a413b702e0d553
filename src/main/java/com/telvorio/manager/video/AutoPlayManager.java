/*
 * Tracks the position, interview and question being auto-played and decides what plays next when
 * continueAutoPlay is called. Callers set the interview with initAutoPlayInterview and the
 * question with initAutoPlayQuestion first. continueAutoPlay reads the enabled and by-question
 * settings from the UI state, advances the indices and hands the result to the registered
 * callbacks. Questions come from the interview's sessions for live interviews and from the
 * position otherwise, with -1 marking the end. A play can also be deferred through a flag that
 * notifyOfQuestionReady consumes.
 */
package com.telvorio.manager.video;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.persist.AppState;

import java.util.List;

public class AutoPlayManager {
	public final static String TAG = "AutoPlayManager";
	private final AppState appState;
	/**
	 * Set while playback must wait for a question to load; cleared by cancel, by continueAutoPlay
	 * and after notifyOfQuestionReady plays.
	 */
	private boolean playVideoWhenReady = false;
	Position position;
	Interview interview;
	Interview nextInterview;
	AutoPlayCallbacks autoPlayCallbacks;
	/**
	 * Index into the sorted interview list of the next playable interview, or -1 when none
	 * follows.
	 */
	int nextInterviewIdx;
	int currentQuestion;
	int currentInterview;

	public AutoPlayManager(AppState _appState) {
		appState = _appState;
	}

	public void setAutoPlayCallbacks(AutoPlayCallbacks _autoPlayCallbacks) {
		autoPlayCallbacks = _autoPlayCallbacks;
	}

	public void setPlayVideoWhenReady(boolean shouldPlay) {
		playVideoWhenReady = shouldPlay;
	}

	public void notifyOfQuestionReady() {
		if (playVideoWhenReady) {
			if (Log.isV) Log.v(TAG, "notifyOfQuestionReady");
			play();
		} else {
			// With no pending request nothing plays and the flag stays false.
			return;
		}
		playVideoWhenReady = false;
	}

	public boolean isEnabled() {
		return appState.getUiState().getAutoPlayEnabled();
	}

	public boolean hasMultipleQuestions() {
		return getNumQuestions() > 1;
	}

	public Interview getCurrentInterview() {
		return interview;
	}

	public int getCurrentInterviewIdx() {
		return currentInterview;
	}

	public int getCurrentQuestionIdx() {
		return currentQuestion;
	}

	public void initAutoPlayInterview(Position pos, Interview inter, int interviewIdx) {
		position = pos;
		interview = inter;
		currentInterview = interviewIdx;
		// currentInterview must be assigned first, because the next-interview lookup is made
		// relative to it.
		refreshNextInterview(position);
	}

	public void initAutoPlayQuestion(int index) {
		currentQuestion = index;
	}

	/**
	 * Example: in by-question mode on the last question with another interview pending, the third
	 * branch runs. It restarts the question sequence and moves to that interview. With no more
	 * questions and no more interviews, nothing plays.
	 */
	public void continueAutoPlay() {
		playVideoWhenReady = false;
		if (!isEnabled()) { return; }
		
		final boolean isByQuestion = isByQuestion();
		final boolean isByInterview = !isByQuestion;
		final boolean hasMoreQuestions = hasMoreQuestions();
		final boolean hasMoreInterviews = hasMoreInterviews();
		
		if (isByQuestion && hasMoreQuestions) {
			//simple case, within interview
			currentQuestion = getNextQuestion(currentQuestion);
			play();
		} else if (isByInterview && hasMoreInterviews) {
			//simple case, jump to next interview
			nextInterview();
			play();
		} else if (isByQuestion && !hasMoreQuestions && hasMoreInterviews) {
			//more interviews, reached end of question
			currentQuestion = getNextQuestion(-1);
			nextInterview();
			play();
		} else if (isByInterview && !hasMoreInterviews && hasMoreQuestions) {
			//reached end of interview, more questions
			currentQuestion = getNextQuestion(currentQuestion);
			firstInterview();
			play();
		} else {
			//autoplay is finished
		}
	}
	
	private int getNextQuestion(int currentIndex) {
		if (position.isLiveInterview()) {
			return interview.getNextSession(currentIndex);
		}
		return position.getNextVideoQuestion(currentIndex);
	}
	
	public void cancel() {
		playVideoWhenReady = false;
	}
	
	//region private util
	private void play() {
		if (autoPlayCallbacks != null) {
			autoPlayCallbacks.autoPlayVideo(interview, currentInterview, currentQuestion);
		}
	}

	private boolean isByQuestion() {
		return appState.getUiState().getAutoPlayByQuestion();
	}

	private boolean hasMoreQuestions() {
		return getNextQuestion(currentQuestion) != -1;
	}

	private boolean hasMoreInterviews() {
		return nextInterviewIdx != -1;
	}

	private int getNumQuestions() {
		if (position.isLiveInterview()) {
			return interview.getSessions().size();
		} else {
			return position.getQuestions().length;
		}
	}

	private void firstInterview() {
		// Setting -1 makes the lookup run from before the first entry, so the following
		// nextInterview call switches to the first playable interview.
		currentInterview = -1;
		refreshNextInterview(position);
		nextInterview();
	}

	private void nextInterview() {
		currentInterview = nextInterviewIdx;
		interview = nextInterview;
		refreshNextInterview(position);
	}

	private void refreshNextInterview(Position pos) {
		List<Interview> allInterviews = appState.getGraph().getSortedLists().getSortedInterviews(pos)
				.getLastSortedList();
		nextInterviewIdx = pos.getNextPlayableInterviewIdx(allInterviews, currentInterview, 1);
		// The index and interview are cached together so nextInterview can switch to both without
		// another lookup; -1 leaves the interview null.
		nextInterview = (nextInterviewIdx != -1) ? allInterviews.get(nextInterviewIdx) : null;
	}

	public interface AutoPlayCallbacks {
		void autoPlayVideo(Interview interview, int interviewIndex, int questionIndex);
	}
	//endregion
}
