/*
 * Holds the in-memory data graph of positions, interviews, evaluations, schedule entries, user,
 * account and features, restores it from a NetworkCache and saves it back. restoreAll loads
 * everything in a fixed order, ending with the sorted lists, which are given this graph. It does
 * nothing on later calls until clearAll resets the restored flag. Video lookups either answer at
 * once from the interview's cache or queue sync requests through a SyncRequester. The responses to
 * those requests are posted to the main looper before the OnVideoReady callback fires.
 */
package com.telvorio.manager.model;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.Video;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Features;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.ScheduledInterview;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.model.evaluator.User;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.api.video.OnVideoReady;
import com.telvorio.manager.services.requests.AnswersSyncRequest;
import com.telvorio.manager.services.requests.VideoSyncRequest;

import java.util.List;

import javax.inject.Inject;

/**
 * JsonGraph contains references to all JSON objects relevant to our data
 * graph, and manages data relationships and the retrieval of related
 * data.
 * 
 */
public class JsonGraph extends JsonGraphBase {

	public static final String TAG = "JsonGraph";
	
	/**
	 * Each map is created with a null first argument and bound to its element class;
	 * getMapForClass hands out these same instances by class.
	 */
	private final JSONifiableMap<Position> positions = 
			new JSONifiableMap<Position>(null, Position.class);

	private final JSONifiableMap<Interview> interviews = 
			new JSONifiableMap<Interview>(null, Interview.class);
	
	private final JSONifiableMap<Evaluation> evaluations = 
			new JSONifiableMap<Evaluation>(null, Evaluation.class);
	
	private final JSONifiableMap<ScheduledInterview> schedule = 
			new JSONifiableMap<ScheduledInterview>(null, ScheduledInterview.class);
	
	private final User user = new User(null);

	private final Account account = new Account(null, true);

	private final Features features = new Features(null);
	
	/**
	 * Guards restoreAll so a second call does nothing; clearAll resets it so the next restoreAll
	 * reloads from the cache.
	 */
	private boolean isRestoredFromCache = false;

	private SortedLists sortedLists;
	@SuppressWarnings("unused")
	private boolean isIntegrationActive = false;
	
	@Inject
	public JsonGraph(SortedLists sortedLists) {
		this.sortedLists = sortedLists;
	}

	@Override
	public JSONifiableMap getMapForClass(Class clazz) {
		if (clazz == Position.class)
			return positions;
		if (clazz == Evaluation.class)
			return evaluations;
		if (clazz == ScheduledInterview.class)
			return schedule;
		if (clazz == Interview.class)
			return interviews;

		throw new RuntimeException("Not a valid class that we have a map for: " + clazz);
	}

	/**
	 * Clear all data from local storage.
	 */
	public void clearAll() {
		// Empties each map's backing collection, resets the single-object holders and the sorted
		// lists, then clears the restored flag so a later restore runs again.
		positions.get().clear();
		interviews.get().clear();
		evaluations.get().clear();
		schedule.get().clear();
		features.clear();
		account.clear();
		user.clear();
		sortedLists.clearAll();

		isRestoredFromCache = false;
	}
	
	public Features getFeatures() {
		return features;
	}

	public User getUser() {
		return user;
	}
	
	public Account getAccount() {
		return account;
	}
	
	public boolean isRestoredFromCache() {
		return isRestoredFromCache;
	}

	/**
	 * Restore all data from the local cache into memory.
	 * @param cache The active file cache.
	 * @param skipMediaPrefetch Passed through to each map's load.
	 * @param prefCallback Callback passed to each load.
	 */
	public void restoreAll(NetworkCache cache, boolean skipMediaPrefetch, final JSONifiable.OnLinkLoaded prefCallback) {

		// Features and account load before the maps, and the account's custom states load after
		// interviews with no link callback. The sorted lists load last, with this graph, so they
		// can resolve against maps that are already filled.
		if (!isRestoredFromCache) {
			features.load(cache);
			account.load(cache);
	
			positions.load(cache, skipMediaPrefetch, prefCallback);
			interviews.load(cache, skipMediaPrefetch, prefCallback, this);
			account.getCustomStates().load(cache, skipMediaPrefetch, null);
			evaluations.load(cache, skipMediaPrefetch, prefCallback);
			schedule.load(cache, skipMediaPrefetch, prefCallback);
			sortedLists.load(cache, this, prefCallback);
			if (Log.isD) {
				Log.d(TAG, "--- Restore complete ---");
				Log.d(TAG, "-- Evaluations: " + evaluations.size() + " --");
				Log.d(TAG, "-- Positions: " + positions.size() + " --");
			}
			isRestoredFromCache = true;
		}
	}
	
	public SortedLists getSortedLists() {
		return sortedLists;
	}

	@Override
	public List<Interview> getInterviews(Position position) {
		return getSortedLists().getSortedInterviews(position).getLastSortedList();
	}
	
	/**
	 * Return the Interview JSONObject that matches this interviewId
	 * @param interviewId
	 * @return the Interview JSONObject that matches this interviewId
	 */
	@Override
	public Interview getInterview(String interviewId) {
		return getInterviews().get(interviewId);
	}

	/**
	 * Retrieve video data for a selected answer on an interview.
	 * @param interview
	 * @param answerIndex
	 * @param syncServiceProvider
	 * @param onVideoReady
	 */
	public void getVideo(final Interview interview, final int answerIndex, final SyncRequester syncServiceProvider, final OnVideoReady onVideoReady) {
		
		Log.d(TAG, "getVideo() called for answer index: "+answerIndex);
		// When the answer is not yet present, the interview's answers are synced first and the
		// answer is looked up again once that sync succeeds; an answer that is still missing ends
		// in onError.
		if (interview.getAnswer(answerIndex) == null) {
			syncServiceProvider.addSyncRequest(new AnswersSyncRequest(interview.getPrefParent(), interview), false, new SyncResponse() {
				// Bound to the main looper when this SyncResponse is constructed, so both
				// callbacks run on the main thread whatever thread delivers the response.
				Handler handler = new Handler(Looper.getMainLooper());
				@Override
				public void onError(SyncRequest request, int errorCode, String errorMessage, String cause) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							onVideoReady.onError();
						}
					});
				}
				@Override
				public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {
					// Posted to the main thread so that every result of getVideoFromAnswer,
					// including its immediate error, reaches the callback there.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Answer answer = interview.getAnswer(answerIndex);
							if (answer == null) {
								onVideoReady.onError();
							} else {
								getVideoFromAnswer(answer, syncServiceProvider, onVideoReady);
							}
						}
					});
				}
			});
		} 
		else {
			// A cached video file is reported at once as a file URI, synchronously on the calling
			// thread, without any network request.
			if (interview.getCache().isVideoCached(answerIndex)) {
				onVideoReady.onVideoReady(Uri.fromFile(interview.getCache().getFile(answerIndex)).toString());
			}
			else {
				Answer a = interview.getAnswer(answerIndex);
				getVideoFromAnswer(a, syncServiceProvider, onVideoReady);
			}
		}
	}
	
	/**
	 * Refreshes the video from the server.
	 * @param video
	 * @param syncServiceProvider
	 * @param onVideoReady
	 */
	public void refreshVideo(final Video video, final SyncRequester syncServiceProvider, final OnVideoReady onVideoReady) {
		// Wraps the given video in its own VideoSyncRequest, so a null video ends in an immediate
		// onError.
		getVideoFromAnswer(new VideoSyncRequest(video), syncServiceProvider, onVideoReady);
	}
	
	private void getVideoFromAnswer(final Answer answer, final SyncRequester syncServiceProvider, final OnVideoReady onVideoReady) {
		getVideoFromAnswer(new VideoSyncRequest(answer), syncServiceProvider, onVideoReady);
	}
		
	private void getVideoFromAnswer(final SyncRequest syncRequest, final SyncRequester syncServiceProvider, final OnVideoReady onVideoReady) {
		// Only a VideoSyncRequest with no video is rejected here, and that onError fires directly
		// on the calling thread rather than through the main looper.
		if ((syncRequest instanceof VideoSyncRequest) && (((VideoSyncRequest)syncRequest).getVideo() == null)) {
			onVideoReady.onError();
			return;
		}
		syncServiceProvider.addSyncRequest(syncRequest, false, new SyncResponse() {
			Handler handler = new Handler(Looper.getMainLooper()) ;
			@Override
			public void onError(SyncRequest request, int errorCode, String errorMessage, String cause) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onVideoReady.onError();
					}
				});
			}
			@Override
			public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {
				handler.post(new Runnable() {
				@Override
					public void run() {
						// The cast holds because both callers pass a VideoSyncRequest. The video
						// is read after the sync completes: if there is none, onError fires,
						// otherwise its best URL is reported.
						Video v = ((VideoSyncRequest)syncRequest).getVideo();
						if (v != null) {
							onVideoReady.onVideoReady(v.getBestVideoUrl());
						}
						else {
							onVideoReady.onError();
						}
					}
				});
			}
		});
	}
	
	@Override
	public JSONifiableMap<ScheduledInterview> getSchedule() {
		return schedule;
	}
	
	@Override
	public JSONifiableMap<Position> getPositions() {
		return positions;
	}
	
	@Override
	public JSONifiableMap<Evaluation> getEvaluations() {
		return evaluations;
	}
	
	public void savePositions(NetworkCache cache) {
		positions.save(cache, false);
	}
	
	public void saveInterviews(NetworkCache cache) {
		interviews.save(cache, false);
	}
	
	/**
	 * Writes positions and interviews along with evaluations, so all three maps are saved
	 * together.
	 */
	public void saveEvaluations(NetworkCache cache) {
		positions.save(cache, false);
		interviews.save(cache, false);
		evaluations.save(cache, false);
	}
	
	public void saveSchedule(NetworkCache cache) {
		schedule.save(cache, false);
	}
	
	public void saveSortedLists(NetworkCache cache) {
		sortedLists.save(cache);
	}
	
	/**
	 * Always returns false in this graph.
	 */
	public boolean isGenericAddEnabled() {
		return false;
	}
	
}
