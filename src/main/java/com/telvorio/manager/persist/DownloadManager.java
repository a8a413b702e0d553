/*
 * Queues and runs offline-cache downloads of positions and their interviews, and reports their
 * progress to donut views and an ongoing system notification. Public entry points wrap a Position
 * or Interview in a PendingDownload and append it to downloadQueue. continueDownloadsFromQueue
 * then moves entries into currentlyDownloading, gated by offline mode, the Wi-Fi-only preference
 * and MAX_DOWNLOADS_AT_A_TIME, and asks each for a Downloader. Downloaders build one
 * CompoundSyncRequest per download (position, questions, sections, one request per interview, then
 * videos) and hand it to the SyncRequester. Completion, cancellation and failure remove the entry
 * from currentlyDownloading and call continueDownloadsFromQueue again, so the queue moves on to
 * the next real download; both collections are guarded by queueLock.
 */
package com.telvorio.manager.persist;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.CacheState;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.model.evaluator.VideoCacheable;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.DonutProgress;
import com.telvorio.manager.DownloadManagerActivity;
import com.telvorio.manager.DownloadReceiver;
import com.telvorio.manager.R;
import com.telvorio.manager.fragments.DeleteCachedVideosFragment;
import com.telvorio.manager.fragments.errors.WifiWarningFragment;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.model.SortedInterviews;
import com.telvorio.manager.services.requests.AnswersSyncRequest;
import com.telvorio.manager.services.requests.BaseSyncRequest;
import com.telvorio.manager.services.requests.CompoundSyncRequest;
import com.telvorio.manager.services.requests.DownloadVideosSyncRequest;
import com.telvorio.manager.services.requests.InterviewSyncRequest;
import com.telvorio.manager.services.requests.InterviewsSyncRequest;
import com.telvorio.manager.services.requests.QuestionsSyncRequest;
import com.telvorio.manager.services.requests.SectionsSyncRequest;
import com.telvorio.manager.services.requests.SessionsSyncRequest;
import com.telvorio.manager.services.requests.SinglePositionSyncRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class DownloadManager {

    public static final String TAG = "DownloadManager";
    /**
     * Tags the compound request of a real download; size estimates are tagged with
     * ESTIMATE_SYNC_TAG instead, as chosen at the end of Downloader.download.
     */
    public static final String OFFLINE_SYNC_TAG = "offline";
    public static final String ESTIMATE_SYNC_TAG = "offline-estimate";
    /**
     * continueDownloadsFromQueue starts a real download only while currentlyDownloading holds
     * fewer than this many entries. Size estimates ignore the limit but still count toward it, so
     * a running estimate holds back a queued real download.
     */
    public static final int MAX_DOWNLOADS_AT_A_TIME = 1;
    /**
     * Phase values stored in PendingDownload.interviewIndex by progressTick. Notification.refresh
     * picks its message from them, and NONE, the starting value, gets the same interview-metadata
     * text as INTERVIEWS.
     */
    public static final int DOWNLOADING_STATE_NONE = -1;
    public static final int DOWNLOADING_STATE_INTERVIEWS = 0;
    public static final int DOWNLOADING_STATE_ANSWERS = 1;
    public static final int DOWNLOADING_STATE_VIDEOS = 2;
    /**
     * Makes downloadCheck do its scan just once for the life of this manager; it is cleared at the
     * end of the first call.
     */
    private boolean oneTimeCheckOnLogin = true;

    /**
     * Display states sent to DownloadListener. refreshProgress maps CacheState onto them, and
     * DonutViewDownloadListener maps them onto icon, ring colour and visibility.
     */
    public static final int PROGRESS_STATE_UNSTARTED = 0;
    public static final int PROGRESS_STATE_INCOMPLETE = 1;
    public static final int PROGRESS_STATE_HAS_MORE = 2;
    public static final int PROGRESS_STATE_DOWNLOADING = 3;
    public static final int PROGRESS_STATE_FINISHED = 4;

    final AppState appState;
    final String userAgent;
    /**
     * Owns notification id 0 and the optional summary donut, and follows one current download at a
     * time.
     */
    final Notification notification = new Notification();
    /**
     * One listener per cacheable, looked up by the cacheable object; a later setDownloadListener
     * for the same key replaces the earlier one. This map is not guarded by queueLock.
     */
    Map<VideoCacheable, DownloadListener> downloadListenerMap = new HashMap<VideoCacheable, DownloadListener>();
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds this
     * manager; downloadFailed uses it to show its Toast there.
     */
    Handler handler = new Handler();

    /**
     * Guards downloadQueue and currentlyDownloading. PendingDownload does not override equals or
     * hashCode, so contains and remove on both collections match by identity.
     */
    final Object queueLock = new Object();
    /**
     * FIFO of downloads waiting to start; continueDownloadsFromQueue scans it front to back.
     */
    final LinkedList<PendingDownload> downloadQueue = new LinkedList<PendingDownload>();
    final Set<PendingDownload> currentlyDownloading = new HashSet<PendingDownload>();

    /**
     * Receives a PROGRESS_STATE_* value and a fraction where 1.0 means done (the donut listener
     * multiplies it by 100). forceRefresh asks for a redraw even when neither value changed.
     */
    private interface DownloadListener {
        void onDownloadProgressUpdate(int progressState, float percentage, boolean forceRefresh);
    }

    /**
     * Reads the user agent once; the DownloadVideosSyncRequest built in Downloader.download takes
     * this stored value.
     */
    public DownloadManager(AppState appState) {
        this.appState = appState;
        this.userAgent = appState.getUserAgent();
    }

    /**
     * Runs after login to resume unfinished downloads. Positions that have not cached successfully
     * before and whose cache is INCOMPLETE are queued again: a position flagged for offline cache
     * gets a PositionRetryPendingDownload, otherwise its flagged INCOMPLETE interviews are queued
     * one by one. This method only queues; the permissions checker's onPermissionsGranted is what
     * calls continueDownloadsFromQueue.
     */
    public void downloadCheck(FragmentActivity fragmentActivity, JsonGraph graph) {
        if (oneTimeCheckOnLogin) {
            NotificationManager notifyMgr = (NotificationManager) fragmentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 0 is the id Notification.refresh posts under; this removes any such notification
            // still showing before the scan.
            notifyMgr.cancel(0);

            // see if we need to continue downloading stuff
            synchronized (queueLock) {
                // Any positions marked offline_cache_requested & haven't completed download
                for (Position position : graph.getPositions().get().values()) {
                    if (!position.hasCacheSucceededBefore && position.getCache().getState(appState.getGraph()) == CacheState.INCOMPLETE) {
                        if (position.isOfflineCacheRequested) {
                            // The retry variant skips the interview-list sync and downloads just
                            // the interviews already flagged and INCOMPLETE; see
                            // PositionRetryDownloader.
                            downloadQueue.add(retryDownload(position, false));
                        } else {
                            // If position doesn't have flag, maybe some of it's interviews...
                            for (Interview interview : position.getInterviews(appState.getGraph())) {
                                if (interview.isOfflineCacheRequested && (interview.getCache().getState()) == CacheState.INCOMPLETE) {
                                    // link the interview to its parent position
                                    if (position.getPrefParent() == null) {
                                        // PendingDownload.getPosition and refreshProgress reach an
                                        // interview's position through getPrefParent, which is set
                                        // here before the interview is queued.
                                        interview.setPrefParent(position);
                                    }
                                    downloadQueue.add(retryDownload(interview, false));
                                }
                            }
                        }
                    }
                }
            }
            // Queued entries start once permissions are granted, because onPermissionsGranted
            // calls continueDownloadsFromQueue.
            if (downloadQueue.size() > 0) {
                Utils.checkAndroidPermissions(fragmentActivity, permissionsChecker);
            }
            oneTimeCheckOnLogin = false;
        }
    }

    /**
     * Resumes the queue when Wi-Fi is up or the Wi-Fi-only preference is off.
     * continueDownloadsFromQueue repeats this check against appState and also holds the queue in
     * offline mode.
     */
    public void onNetworkAvailable(boolean isWifiConnected) {
        if (!appState.getUiState().getDownloadOnWifiOnly() || isWifiConnected) {
            continueDownloadsFromQueue();
        }
    }

    private PendingDownload getPendingDownload(VideoCacheable interview) {
        return getPendingDownload(interview, true);
    }

    /**
     * Looks in the waiting queue first, then among running downloads, and returns the first entry
     * holding this exact object (compared with ==). With countEstimates false, size-estimate
     * entries are skipped.
     */
    private PendingDownload getPendingDownload(VideoCacheable videoCacheable, boolean countEstimates) {
        synchronized (queueLock) {
            for (PendingDownload p : downloadQueue) {
                if (p.cacheable == videoCacheable && (countEstimates || !p.isSizeEstimateOnly)) {
                    return p;
                }
            }
            for (PendingDownload p : currentlyDownloading) {
                if (p.cacheable == videoCacheable && (countEstimates || !p.isSizeEstimateOnly)) {
                    return p;
                }
            }
            return null;
        }
    }

    public Utils.PermissionsChecker getPermissionsChecker() {
        return permissionsChecker;
    }

    /**
     * Counts real downloads only; a queued or running size estimate for the same object returns
     * false here.
     */
    public boolean isDownloading(VideoCacheable videoCacheable) {
        return getPendingDownload(videoCacheable, false) != null;
    }

    /**
     * True in offline mode, or when Wi-Fi-only is set and Wi-Fi is down. In both cases
     * continueDownloadsFromQueue holds the queue.
     */
    public boolean showWifiWarning() {
        return appState.isOfflineMode() || (appState.getUiState().getDownloadOnWifiOnly() && !appState.isWifiConnected());
    }

    /**
     * An interview already flagged for caching opens the delete dialog instead of downloading
     * again, so the same control switches between download and delete.
     */
    public void startDownloadOrOfferDeleteIfExists(FragmentActivity fragmentActivity, Position position, Interview interview) {
        if (interview.getCache().isRequested()) {
            showDeleteConfirmationDialog(fragmentActivity, position, interview);
        } else {
            startDownload(fragmentActivity, position, interview, false);
        }
    }

    public void downloadPosition(FragmentActivity fragmentActivity, Position position) {
        startDownload(fragmentActivity, position, null, false);
    }

    /**
     * Runs the same pipeline as a real download with isSizeEstimateOnly set. Nothing is flagged as
     * requested, the interview requests only estimate file sizes, the video request only
     * estimates, and a cancel deletes no cache.
     */
    public void estimateDownloadSize(FragmentActivity fragmentActivity, Position position) {
        startDownload(fragmentActivity, position, null, true);
    }

    /**
     * Asks for permissions again when something is waiting, so that a grant restarts the queue.
     */
    public void permissionsCheck(FragmentActivity fragmentActivity) {
        if (downloadQueue.size() > 0) {
            Utils.checkAndroidPermissions(fragmentActivity, permissionsChecker);
        }
    }

    /**
     * Queues one download and leaves the start to the permission grant. If a real download for the
     * same object is already queued or running, it only nudges the queue. The Wi-Fi warning is
     * shown for interviews but does not stop the queuing; the wait comes from
     * continueDownloadsFromQueue.
     */
    private void startDownload(FragmentActivity fragmentActivity, Position position, Interview interview, boolean isSizeEstimateOnly) {
        VideoCacheable videoCacheable = (interview != null) ? interview : position;

        if (isDownloading(videoCacheable)) {
            continueDownloadsFromQueue();
            return;
        }

        if (showWifiWarning() && interview != null) {
            new WifiWarningFragment().show(fragmentActivity.getSupportFragmentManager(), "frag_wifi_warning");
        }

        // Cancels every queued or running size estimate, whichever kind this new download is,
        // because the argument selects entries whose isSizeEstimateOnly equals it. This also frees
        // the slot an estimate holds in currentlyDownloading.
        cancelAllDownloads(true);

        // Link the interview to its parent position
        if (interview != null && position.getPrefParent() == null) {
            interview.setPrefParent(position);
        }

        // The PendingDownload constructor runs init(), which for a real download flags the cache
        // as requested and saves it before the entry is queued.
        PendingDownload pendingDownload = createPendingDownload(videoCacheable, isSizeEstimateOnly);
        synchronized (queueLock) {
            downloadQueue.add(pendingDownload);
        }

        // For a real download, the object is now queued, so its listener gets
        // PROGRESS_STATE_DOWNLOADING with the fresh entry's percentage of 0.
        refreshProgress(pendingDownload.cacheable);
        Utils.checkAndroidPermissions(fragmentActivity, permissionsChecker);
    }

    /**
     * Positions and interviews are the two supported kinds; any other VideoCacheable throws a
     * RuntimeException.
     */
    private PendingDownload createPendingDownload(VideoCacheable videoCacheable, boolean isSizeEstimateOnly) {
        if (videoCacheable instanceof Position) {
            return new PositionPendingDownload((Position) videoCacheable, isSizeEstimateOnly);
        } else if (videoCacheable instanceof Interview) {
            return new InterviewPendingDownload((Interview) videoCacheable, isSizeEstimateOnly);
        } else {
            throw new RuntimeException("We currently only support caching interviews & positions.");
        }
    }

    /**
     * Positions get the retry variant, which reuses the interviews already flagged; interviews
     * have no retry variant and get the normal one.
     */
    private PendingDownload retryDownload(VideoCacheable videoCacheable, boolean isSizeEstimateOnly) {
        if (videoCacheable instanceof Position) {
            return new PositionRetryPendingDownload((Position) videoCacheable, isSizeEstimateOnly);
        } else {
            // fallback
            return createPendingDownload(videoCacheable, isSizeEstimateOnly);
        }
    }

    private class PositionRetryPendingDownload extends PositionPendingDownload {
        public PositionRetryPendingDownload(Position position, boolean isSizeEstimateOnly) {
            super(position, isSizeEstimateOnly);
        }
        @Override
        public Downloader getDownloader() {
            return new PositionRetryDownloader(this);
        }
    }

    /**
     * Picks its interviews in the constructor, that is when continueDownloadsFromQueue calls
     * getDownloader, not when the entry was queued. An interview is taken if it is flagged for
     * offline cache and its cache state is INCOMPLETE.
     */
    private class PositionRetryDownloader extends PositionDownloader {
        final Interview[] interviews;


        public PositionRetryDownloader(PendingDownload pendingDownload) {
            super(pendingDownload);

            List<Interview> interviewList = new ArrayList<Interview>();
            for (Interview interview : position.getInterviews(appState.getGraph())) {
                if (interview.isOfflineCacheRequested && (interview.getCache().getState()) == CacheState.INCOMPLETE) {
                    // link the interview to its parent position
                    if (position.getPrefParent() == null) {
                        interview.setPrefParent(position);
                    }
                    interviewList.add(interview);
                }
            }

            interviews = interviewList.toArray(new Interview[0]);
        }

        /**
         * Takes the interview list as given instead of scanning the position.
         */
        public PositionRetryDownloader(PendingDownload pendingDownload, Interview[] interviews) {
            super(pendingDownload);
            this.interviews = interviews;
        }

        /**
         * Skips the InterviewsSyncRequest that PositionDownloader.download sends and goes straight
         * to the compound request; setInterviews still drops interviews that cannot be cached or
         * are already cached.
         */
        @Override
        public void download() {
            downloadInit();
            pendingDownload.setInterviews(interviews);
            download(pendingDownload);
        }
    }

    /**
     * init runs from the PendingDownload constructor, before this subclass's constructor body. It
     * flags the interview as requested and saves it unless this is an estimate or the flag is
     * already set.
     */
    private class InterviewPendingDownload extends PendingDownload {
        public InterviewPendingDownload(Interview interview, boolean isSizeEstimateOnly) {
            super(interview, isSizeEstimateOnly);
        }

        protected void init() {
            Interview interview = ((Interview)cacheable);
            if (!isSizeEstimateOnly && !interview.getCache().isRequested()) {
                interview.getCache().setRequested(true);
                interview.save(appState.getNetworkCache());
            }
        }

        @Override
        public Downloader getDownloader() {
            return new InterviewDownloader(this);
        }
    }

    /**
     * Downloads one interview under its preferred parent position. If pruning drops the interview,
     * the compound request still carries the position, question, section and video requests, with
     * no interview requests.
     */
    private class InterviewDownloader extends Downloader {
        final Interview interview;
        final PendingDownload pendingDownload;

        public InterviewDownloader(PendingDownload pendingDownload) {
            this.interview = (Interview)pendingDownload.cacheable;
            this.pendingDownload = pendingDownload;
        }

        @Override
        public void download() {
            if (Log.isV) {
                Log.v(TAG, "Downloading interview " + interview.id);
            }
            pendingDownload.setInterviews(interview);
            refreshProgress(pendingDownload.cacheable);
            download(pendingDownload);
        }
    }

    /**
     * Same as the interview init, but the flag goes through the position cache, whose setter takes
     * the network cache as an argument.
     */
    private class PositionPendingDownload extends PendingDownload {
        public PositionPendingDownload(Position position, boolean isSizeEstimateOnly) {
            super(position, isSizeEstimateOnly);
        }

        protected void init() {
            Position position = ((Position)cacheable);
            if (!isSizeEstimateOnly && !position.getCache().isRequested()) {
                position.getCache().setRequested(appState.getNetworkCache(), true);
                position.save(appState.getNetworkCache());
            }
        }

        @Override
        public Downloader getDownloader() {
            return new PositionDownloader(this);
        }
    }

    /**
     * Syncs the position's interview list first and builds the compound request from the sorted
     * result in onInterviewsSyncComplete. Until that callback runs the entry has no request, which
     * is why PendingDownload.cancel removes it from currentlyDownloading itself.
     */
    private class PositionDownloader extends Downloader {
        final SyncRequester syncRequester = AppState.getInstance().getSyncRequester();
        final PendingDownload pendingDownload;
        final Position position;

        public PositionDownloader(PendingDownload pendingDownload) {
            this.pendingDownload = pendingDownload;
            this.position = pendingDownload.getPosition();
        }

        /**
         * Repeats the init flagging at run time; it does nothing when init already flagged the
         * position.
         */
        protected void downloadInit() {
            if (!pendingDownload.isSizeEstimateOnly && !position.getCache().isRequested()) {
                position.getCache().setRequested(appState.getNetworkCache(), true);
                position.save(appState.getNetworkCache());
            }
        }

        @Override
        public void download() {
            downloadInit();

            AppState appState = AppState.getInstance();

            InterviewsSyncRequest interviewsSyncRequest = new InterviewsSyncRequest(position,
                    appState.getGraph().getSortedLists(), SortedInterviews.NUMBER_PER_REQUEST, BaseSyncRequest.PRIORITY_HIGH);
            // The interview list sync is not cancelable, nor pruned (its priority is above the
            // flush threshold) when the download dialog closes. Its failure goes through
            // downloadFailed like any other.
            interviewsSyncRequest.setCancelable(false);
            syncRequester.addSyncRequest(interviewsSyncRequest, false, new SyncResponse() {
                @Override
                public void onError(SyncRequest request, int errorCode, String errorMessage, String errorReason) {
                    // A no-network error reason marks the failure as offline, so downloadFailed
                    // puts the entry back in the queue instead of dropping it.
                    boolean isOffline = "AndroidNoNetwork".equals(errorReason);
                    downloadFailed(pendingDownload, isOffline);
                }

                @Override
                public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {
                    onInterviewsSyncComplete();
                }
            });
        }

        /**
         * Takes the interviews in the order getSortedList gives for appState.getSortMode().
         * setInterviews flags them and prunes those that cannot be cached or are already cached
         * before the compound request is built.
         */
        public void onInterviewsSyncComplete() {

            AppState appState = AppState.getInstance();

            List<Interview> sortedList = appState.getGraph().getSortedLists().getSortedInterviews(position).getSortedList(syncRequester, appState.getSortMode());
            Interview[] interviews = sortedList.toArray(new Interview[sortedList.size()]);
            pendingDownload.setInterviews(interviews);

            if (Log.isV) {
                Log.v(TAG, "onInterviewsSyncComplete: Downloading " + interviews.length + " interviews.");
            }
            download(pendingDownload);
        }
    }

    /**
     * Base of the per-kind downloaders. getDownloader makes a new one each time
     * continueDownloadsFromQueue starts an entry, so hasSeenInterviewFailures covers one run.
     */
    private abstract class Downloader {
        abstract void download();
        /**
         * Set by a failed video download. onDownloadRequestsAllComplete reads it to skip the
         * position's completion mark and to decide whether to queue the download again.
         */
        boolean hasSeenInterviewFailures = false;

        /**
         * Callbacks for the video request of a real download. count is the number of interviews
         * finished, successfully or not, and is reported as the VIDEOS phase over
         * interviews.length. For example, the third finish out of four gives 3 of 4, which
         * Notification shows as 0.75 on the summary donut.
         */
        protected DownloadVideosSyncRequest.ProgressCallbacks getVideoProgressCallbacks(final PendingDownload pendingDownload) {
            return new DownloadVideosSyncRequest.ProgressCallbacks() {

                int count = 0;

                @Override
                public void downloadProgress(Interview interview, float percentage) {
                    // Stored so refreshProgress can replay the latest percentage to a listener
                    // registered mid-download. forceRefresh false lets the donut skip updates
                    // within the same whole percent.
                    pendingDownload.setOverallPercentage(percentage);
                    notifyOfProgress(pendingDownload.cacheable, PROGRESS_STATE_DOWNLOADING, percentage, false);
                }

                @Override
                public void downloadFailed(Interview interview, boolean isOffline) {
                    hasSeenInterviewFailures = true;
                    // Offline failures leave the interview's cache state untouched; other failures
                    // are recorded on the cache through onRequestFailed.
                    if (!isOffline) {
                        interview.getCache().onRequestFailed();
                    }
                    refreshOnFinish();
                }

                @Override
                public void downloadComplete(Interview interview) {
                    interview.getCache().onDownloadComplete();
                    refreshOnFinish();
                }

                private void refreshOnFinish() {
                    pendingDownload.progressTick(DOWNLOADING_STATE_VIDEOS, ++count);
                    notification.onInterviewDownloadFinished(pendingDownload);
                    refreshProgress(pendingDownload.cacheable);
                }
            };
        }

        /**
         * Wraps the child requests into one request and turns each parsed child response into
         * phase progress for the notification.
         */
        protected CompoundSyncRequest getPendingDownloadSyncRequest(final PendingDownload pendingDownload) {
            return new CompoundSyncRequest() {
                // interviewSeenCount counts parsed InterviewSyncRequest responses.
                // lastInterviewSeen holds the child index of the latest one, the base for counting
                // answer and session requests after it.
                int interviewSeenCount = 0;
                int lastInterviewSeen = 0;

                @Override
                protected void onCancel() {
                    NetworkCache cache = appState.getNetworkCache();
                    // A cancel of a real download deletes the cache of every interview in the
                    // set. It then finishes as cancelled, which blocks both the completion mark
                    // and any re-queue.
                    if (!pendingDownload.isSizeEstimateOnly) {
                        for (Interview interview : pendingDownload.getInterviews()) {
                            interview.getCache().delete(cache);
                        }
                    }

                    // This is the path that takes a cancelled, already-started download out of
                    // currentlyDownloading and moves the queue on.
                    onDownloadRequestsAllComplete(pendingDownload, true);
                }

                @Override
                public SyncComplete parseResponse(SyncRequester syncRequester, AppState appState, TelvoRioApi.Response response) throws JSONException {
                    SyncComplete syncComplete = super.parseResponse(syncRequester, appState, response);

                    // Estimates skip phase tracking. Their notification would not show anyway,
                    // because download() calls onDownloadStarted only for real downloads.
                    if (!pendingDownload.isSizeEstimateOnly) {
                        SyncRequest currentRequest = getCurrentRequest();
                        if (currentRequest instanceof InterviewSyncRequest) {
                            interviewSeenCount++;
                            lastInterviewSeen = getCurrentRequestIndex();
                            pendingDownload.progressTick(DOWNLOADING_STATE_INTERVIEWS, interviewSeenCount);
                        } else if (currentRequest instanceof AnswersSyncRequest || currentRequest instanceof SessionsSyncRequest) {
                            // Counts answer and session requests from the one after the last
                            // interview request, leaving two slots at the end. For example, with
                            // 10 child requests and the last interview at index 5, total is 3.
                            // Index 6 gives 1 of 3 in the ANSWERS phase, and index 8 gives count
                            // 3, which is not below total, so the phase switches to VIDEOS at 0.
                            int total = getNumRequests() - 2 - lastInterviewSeen;
                            int count = getCurrentRequestIndex() - lastInterviewSeen;
                            if (count < total) {
                                pendingDownload.progressTick(DOWNLOADING_STATE_ANSWERS, count, total);
                            } else {
                                pendingDownload.progressTick(DOWNLOADING_STATE_VIDEOS, 0);
                            }
                        }
                        notification.setCompoundDetails(pendingDownload);
                    }

                    // Completion is detected while parsing the last child's response and goes to
                    // the same handler as a cancel, with cancelled false.
                    if (isComplete()) {
                        onDownloadRequestsAllComplete(pendingDownload, false);
                    }

                    return syncComplete;
                }

                @Override
                public void onError(int errorCode, String errorMessage, String errorReason) {
                    super.onError(errorCode, errorMessage, errorReason);

                    // Same offline test as the interview-list sync; a no-network reason makes
                    // downloadFailed put the entry back in the queue.
                    boolean isOffline = "AndroidNoNetwork".equals(errorReason);
                    downloadFailed(pendingDownload, isOffline);
                }

                @Override
                public boolean overrideChildRecursive() {
                    return false;
                }

                @Override
                public boolean isCancelable() {
                    return true;
                }

                @Override
                public boolean isPruneable() {
                    return false;
                }
            };
        }

        /**
         * Finishes a download. The position is marked complete only for a real, uncancelled
         * position download with no failed video. The entry is queued again, as a fresh
         * PendingDownload, only for a real, uncancelled download that saw a video failure and
         * whose cache is not INCOMPLETE_HAS_ERROR. A position queued this way syncs its interview
         * list again, and pruning drops the interviews already cached.
         */
        private void onDownloadRequestsAllComplete(PendingDownload downloadingInterview, boolean cancelled) {
            boolean metaParseFailed = hasSeenInterviewFailures;
            boolean isPosition = downloadingInterview.cacheable instanceof Position;
            boolean estimateOnly = downloadingInterview.isSizeEstimateOnly;

            if (!estimateOnly && (!metaParseFailed && isPosition && !cancelled)) {
                ((Position)downloadingInterview.cacheable).getCache().onDownloadComplete(appState.getNetworkCache());
            }

            CacheState cacheStateNow = getCacheState(downloadingInterview.cacheable, appState.getGraph());
            boolean shouldAddBackToQueue = !estimateOnly && !cancelled;
            shouldAddBackToQueue &= metaParseFailed && cacheStateNow != CacheState.INCOMPLETE_HAS_ERROR;

            // continueDownloadsFromQueue takes queueLock too. Java monitors are reentrant, so
            // calling it here, after the remove frees the slot, is what starts the next entry.
            synchronized (queueLock) {
                currentlyDownloading.remove(downloadingInterview);
                if (shouldAddBackToQueue) {
                    downloadQueue.add(createPendingDownload(downloadingInterview.cacheable, false));
                }
                continueDownloadsFromQueue();
            }

            refreshProgress(downloadingInterview.cacheable);

            // Clears notification id 0 and the notification's current download, for real downloads
            // only.
            if (!downloadingInterview.isSizeEstimateOnly) {
                notification.onDownloadSetComplete();
            }
        }

        /**
         * Builds the compound request in a fixed order: position, questions, sections, one
         * InterviewSyncRequest per pruned interview, then one DownloadVideosSyncRequest for all of
         * them. parseResponse reads progress from child indexes in this list.
         */
        protected void download(final PendingDownload pendingDownload) {
            SyncRequester syncRequester = AppState.getInstance().getSyncRequester();

            AppState appState = AppState.getInstance();

            Position position = pendingDownload.getPosition();
            Interview[] interviews = pendingDownload.getInterviews();
            boolean isSizeEstimateOnly = pendingDownload.isSizeEstimateOnly;

            final QuestionsSyncRequest questionsSyncRequest = new QuestionsSyncRequest(position);
            questionsSyncRequest.setCancelable(false);
            final SectionsSyncRequest sectionsSyncRequest = new SectionsSyncRequest(position);
            sectionsSyncRequest.setCancelable(false);

            CompoundSyncRequest compoundSyncRequest = getPendingDownloadSyncRequest(pendingDownload);
            // Stored before the request is queued so that PendingDownload.cancel can reach it; a
            // null request tells cancel that nothing has started.
            pendingDownload.setRequest(compoundSyncRequest);

            compoundSyncRequest.addRequest(new SinglePositionSyncRequest(position.id));
            compoundSyncRequest.addRequest(questionsSyncRequest);
            compoundSyncRequest.addRequest(sectionsSyncRequest);

            for (Interview i : interviews) {
                if (!isSizeEstimateOnly && !i.getCache().isRequested()) {
                    i.getCache().setRequested(true);
                    i.save(appState.getNetworkCache());
                }

                if (!isSizeEstimateOnly) {
                    // Makes this the notification's current download. It runs once per interview,
                    // which also redraws the notification each time.
                    notification.onDownloadStarted(pendingDownload);
                }

                InterviewSyncRequest interviewSyncRequest = new InterviewSyncRequest(position, i);
                interviewSyncRequest.setFileEstimateOnly(isSizeEstimateOnly);
                // Recursive, so the interview request may bring its own child requests.
                // parseResponse counts AnswersSyncRequest and SessionsSyncRequest responses as the
                // answers phase.
                interviewSyncRequest.setRecursive(true);
                compoundSyncRequest.addRequest(interviewSyncRequest);
            }

            // One video request covers every pruned interview. A real download gets callbacks that
            // count finishes and feed the notification; an estimate only sizes the files.
            DownloadVideosSyncRequest downloadVideosSyncRequest = new DownloadVideosSyncRequest(userAgent, position, interviews);
            if (isSizeEstimateOnly) {
                downloadVideosSyncRequest.estimateSizeOnly();
            } else {
                // Downloading for real? Notify people
                DownloadVideosSyncRequest.ProgressCallbacks progressCallbacks = getVideoProgressCallbacks(pendingDownload);
                downloadVideosSyncRequest.setProgressCallbacks(progressCallbacks);
            }
            compoundSyncRequest.addRequest(downloadVideosSyncRequest);

            compoundSyncRequest.setTag(isSizeEstimateOnly ? ESTIMATE_SYNC_TAG : OFFLINE_SYNC_TAG);
            compoundSyncRequest.setAddIndex(-1);  // Stick at end of major request queue.
            compoundSyncRequest.makeAllRequestsCancelable();

            // Locks on the same object as PendingDownload.cancel. If cancel runs first and sets
            // isCanceled, the request is cancelled here instead of queued. If this block runs
            // first, cancel later finds the stored request and cancels it.
            synchronized (pendingDownload) {
                if (!pendingDownload.isCanceled()) {
                    syncRequester.addSyncRequest(compoundSyncRequest);
                    return;
                }
            }
            // Cancelled before its request was stored: ended as a cancel of the request ends it,
            // so it leaves currentlyDownloading and the queue goes on.
            compoundSyncRequest.cancel();
        }
    }

    /**
     * State of one queued or running download: the cacheable, the estimate flag, its compound
     * request once built, the pruned interviews and the phase counters read by Notification.
     */
    private abstract class PendingDownload {

        public final VideoCacheable cacheable;
        public final boolean isSizeEstimateOnly;
        private CompoundSyncRequest request;
        private float overallPercentage;
        /**
         * Holds the DOWNLOADING_STATE_* phase set by progressTick and returned by
         * getProgressState; it starts at NONE.
         */
        private int interviewIndex = DOWNLOADING_STATE_NONE;
        private int interviewCount = 0;
        private int interviewTotal = 0;
        private Interview[] interviews;
        private boolean isCanceled = false;

        /**
         * init() is called from here, so subclass overrides run before any subclass constructor
         * body or field initializer. They can rely only on the fields assigned above and on the
         * outer manager.
         */
        public PendingDownload(VideoCacheable cacheable, boolean isSizeEstimateOnly) {
            this.cacheable = cacheable;
            this.isSizeEstimateOnly = isSizeEstimateOnly;
            init();
        }

        public void setRequest(CompoundSyncRequest request) {
            this.request = request;
        }

        public CompoundSyncRequest getRequest() {
            return request;
        }

        public void setOverallPercentage(float overallPercentage) {
            this.overallPercentage = overallPercentage;
        }

        public float getOverallPercentage() {
            return overallPercentage;
        }

        public int getProgressState() {
            return interviewIndex;
        }

        public int getProgress() {
            return interviewCount;
        }

        public int getTotal() {
            return interviewTotal;
        }

        /**
         * Uses the pruned interview count as the total, so setInterviews must have run first.
         */
        public void progressTick(int interviewIndex, int interviewDownloadCount) {
            progressTick(interviewIndex, interviewDownloadCount, interviews.length);
        }

        public void progressTick(int interviewIndex, int interviewDownloadCount, int interviewDownloadTotal) {
            this.interviewIndex = interviewIndex;
            this.interviewCount = interviewDownloadCount;
            this.interviewTotal = interviewDownloadTotal;
        }

        abstract public Downloader getDownloader();
        abstract protected void init();

        public Position getPosition() {
            return cacheable instanceof Position ? ((Position)cacheable) : ((Interview)cacheable).getPrefParent();
        }

        public Interview[] getInterviews() {
            return interviews;
        }

        public boolean isCanceled() {
            return isCanceled;
        }

        /**
         * Removes the entry from the waiting queue, then cancels its request if one was built;
         * that request's onCancel ends the download. For a real download, the whole cache of the
         * position or interview is deleted as well. isCanceled is set last, under the same lock
         * that download checks before queuing.
         */
        public void cancel() {
            synchronized (queueLock) {
                if (downloadQueue.contains(this)) {
                    downloadQueue.remove(this);
                }
                // Not started its requests yet (a position still syncing its interview list): no
                // request's onCancel will take it out of the running downloads, so it goes here.
                if (getRequest() == null) {
                    currentlyDownloading.remove(this);
                }
            }

            synchronized (this) {
                JsonGraph graph = appState.getGraph();
                NetworkCache networkCache = appState.getNetworkCache();

                SyncRequest request = getRequest();
                if (request != null) {
                    request.cancel();
                }

                if (cacheable instanceof Position && !isSizeEstimateOnly) {
                    ((Position)cacheable).getCache().delete(graph, networkCache);
                }
                if (cacheable instanceof Interview && !isSizeEstimateOnly) {
                    ((Interview)cacheable).getCache().delete(networkCache);
                }

                isCanceled = true;
            }
        }

        /**
         * For a real download, each given interview is flagged as requested before pruning, so the
         * flag is also set on interviews that pruning then drops.
         */
        protected void setInterviews(Interview... interviews) {
            this.interviews = interviews;

            for (Interview interview : interviews) {
                if (!isSizeEstimateOnly && !interview.getCache().isRequested()) {
                    interview.getCache().setRequested(true);
                    interview.save(appState.getNetworkCache());
                }
            }

            pruneInterviews();
        }

        /**
         * Keeps interviews whose cache can take them and that are not cached yet. For example,
         * five interviews with two already cached leave three, and those three are the ones
         * requested, counted and downloaded.
         */
        private void pruneInterviews() {
            List<Interview> pruned = new ArrayList<Interview>();
            for (Interview interview : interviews) {
                if (interview.getCache().isAbleToCache() && !interview.getCache().isCached()) {
                    pruned.add(interview);
                }
            }
            interviews = pruned.toArray(new Interview[0]);
        }
    }

    /**
     * Handles a failed download from either the interview-list sync or the compound request.
     * Non-offline interview failures are recorded on the cache. An offline failure puts the same
     * entry back at the end of the queue; continueDownloadsFromQueue runs right after, so it can
     * start again at once unless offline mode or the Wi-Fi rule holds it.
     */
    private void downloadFailed(final PendingDownload pendingDownload, boolean isOffline) {
        if (!isOffline && pendingDownload.cacheable instanceof Interview) {
            ((Interview)pendingDownload.cacheable).getCache().onRequestFailed();
        }

        refreshProgress(pendingDownload.cacheable);

        synchronized (queueLock) {
            currentlyDownloading.remove(pendingDownload);
            if (isOffline) {
                downloadQueue.add(pendingDownload);
            }
            continueDownloadsFromQueue();
        }

        // Posted through handler so the Toast is made on that handler's thread. The label is the
        // position title or the interview's full name.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int messageId;
                String objectLabel;

                if (pendingDownload.cacheable instanceof Position) {
                    messageId = R.string.download_position_failed_message;
                    objectLabel = ((Position) pendingDownload.cacheable).title;
                } else {  // assumed Interview failure
                    messageId = R.string.download_interview_failed_message;
                    objectLabel = ((Interview) pendingDownload.cacheable).fullName;
                }

                Context c = appState.getApplicationContext();
                Toast.makeText(c, c.getString(messageId, objectLabel), Toast.LENGTH_LONG).show();
            }
        });

        // Resets the summary donut if this was the notification's current download; the ongoing
        // system notification itself is not cancelled here.
        notification.onDownloadCanceled(pendingDownload);
    }

    public void deleteAllDownloads(JsonGraph graph, NetworkCache networkCache) {
        for (Position position : graph.getPositions().get().values()) {
            cancelDownload(position);
            position.getCache().delete(graph, networkCache);
            refreshProgress(position);
        }
    }

    public void deleteDownloads(Position position) {
        cancelDownload(position);
        position.getCache().delete(appState.getGraph(), appState.getNetworkCache());
        refreshProgress(position);
    }

    public void deleteDownloads(Interview interview) {
        cancelDownload(interview);
        interview.getCache().delete(appState.getNetworkCache());
        refreshProgress(interview);
    }

    /**
     * Cancels the first entry found for this object, estimates included, because this lookup
     * counts them.
     */
    private void cancelDownload(VideoCacheable videoCacheable) {
        PendingDownload pendingDownload = getPendingDownload(videoCacheable);
        if (pendingDownload != null) {
            pendingDownload.cancel();
        }
    }

    /**
     * Cancels entries whose isSizeEstimateOnly equals the argument: true cancels size estimates
     * only, and false cancels real downloads only.
     */
    public void cancelAllDownloads(boolean isSizeEstimateOnly) {
        if (Log.isV) {
            Log.v(TAG, "Cancelling All Downloads");
        }

        synchronized (queueLock) {
            cancelMatchingPendingDownloads(downloadQueue.iterator(), isSizeEstimateOnly);
            cancelMatchingPendingDownloads(currentlyDownloading.iterator(), isSizeEstimateOnly);
        }
    }

    /**
     * Collects matches first and cancels afterwards. cancel removes entries from downloadQueue and
     * currentlyDownloading, and changing a collection while its iterator is open makes the next
     * call throw ConcurrentModificationException.
     */
    private void cancelMatchingPendingDownloads(Iterator<PendingDownload> pendingDownloads, boolean isOfSizeAnyDownload) {
        synchronized (queueLock) {
            List<PendingDownload> toCancel = new ArrayList<PendingDownload>();
            while (pendingDownloads.hasNext()) {
                PendingDownload pendingDownload = pendingDownloads.next();
                if (pendingDownload.isSizeEstimateOnly == isOfSizeAnyDownload) {
                    toCancel.add(pendingDownload);
                }
            }
            for (PendingDownload pendingDownload : toCancel) {
                pendingDownload.cancel();
                // If the cancelled entry is the notification's current download, the system
                // notification is removed and the summary donut is reset.
                notification.cancelIfMatches(pendingDownload);
            }
        }
    }

    private void showDeleteConfirmationDialog(FragmentActivity fragmentActivity, Position position, Interview interview) {
        DeleteCachedVideosFragment.getInstance(position.id, interview.id).show(fragmentActivity.getSupportFragmentManager(), "frag_delete_cached_videos");
    }

    public void removeDownloadListener(VideoCacheable videoCacheable) {
        if (downloadListenerMap.containsKey(videoCacheable)) {
            downloadListenerMap.remove(videoCacheable);
        }
    }

    /**
     * Binds a summary donut to the notification rather than to one cacheable; its row is hidden
     * while no download is current.
     */
    public void setDownloadNotificationListener(DonutProgress donutProgress) {
        DonutViewDownloadListener donutViewDownloadListener = new DonutViewDownloadListener(donutProgress, handler);
        donutViewDownloadListener.hideWhenNotStarted();
        notification.setDownloadListener(donutViewDownloadListener);
    }

    /**
     * Interview rows stay visible when unstarted, showing the download icon with the donut gone,
     * while position rows are hidden in that state. The refresh replays the current state to the
     * new listener right away.
     */
    public void setDownloadListener(Interview interview, DonutProgress donutProgress) {
        setDownloadListener(interview, new DonutViewDownloadListener(donutProgress, handler));
        refreshProgress(interview);
    }

    public void setDownloadListener(Position position, DonutProgress donutProgress) {
        DonutViewDownloadListener donutViewDownloadListener = new DonutViewDownloadListener(donutProgress, handler);
        donutViewDownloadListener.hideWhenNotStarted();
        setDownloadListener(position, donutViewDownloadListener);
        refreshProgress(position);
    }

    private void setDownloadListener(VideoCacheable videoCacheable, DownloadListener downloadListener) {
        downloadListenerMap.put(videoCacheable, downloadListener);
    }

    /**
     * Pushes the current state to the object's listener. A queued or running real download reports
     * DOWNLOADING with its last percentage; otherwise the cache state decides. For example, an
     * interview whose cache is INCOMPLETE_HAS_ERROR shows PROGRESS_STATE_INCOMPLETE, the same as
     * INCOMPLETE. forceRefresh true makes the donut redraw even if nothing changed.
     */
    public void refreshProgress(VideoCacheable videoCacheable) {
        if (isDownloading(videoCacheable)) {
            PendingDownload pendingDownload = getPendingDownload(videoCacheable);
            notifyOfProgress(pendingDownload.cacheable, PROGRESS_STATE_DOWNLOADING, pendingDownload.getOverallPercentage(), true);
        } else {
            JsonGraph graph = appState.getGraph();

            switch (getCacheState(videoCacheable, graph)) {

                case NONE:
                    notifyOfProgress(videoCacheable, PROGRESS_STATE_UNSTARTED, 0f, true);
                    break;

                case INCOMPLETE:
                    notifyOfProgress(videoCacheable, PROGRESS_STATE_INCOMPLETE, 0f, true);
                    break;

                case INCOMPLETE_HAS_ERROR:
                    notifyOfProgress(videoCacheable, PROGRESS_STATE_INCOMPLETE, 0f, true);
                    break;

                case COMPLETE_HAS_MORE:
                case UNSTARTED_HAS_MORE:
                    notifyOfProgress(videoCacheable, PROGRESS_STATE_HAS_MORE, 0f, true);
                    break;

                case COMPLETE:
                    notifyOfProgress(videoCacheable, PROGRESS_STATE_FINISHED, 0f, true);
                    break;
            }
        }

        if (videoCacheable instanceof Interview) {
            refreshProgress(((Interview)videoCacheable).getPrefParent()); // when we refresh interview progress, refresh the parent one too
        }
    }

    /**
     * Objects without a registered listener are skipped.
     */
    private void notifyOfProgress(VideoCacheable videoCacheable, int progressState, float percentage, boolean forceRefresh) {
        DownloadListener downloadListener = downloadListenerMap.get(videoCacheable);
        if (downloadListener != null) {
            downloadListener.onDownloadProgressUpdate(progressState, percentage, forceRefresh);
        }
    }

    /**
     * Starts waiting entries front to back while the Wi-Fi rule and offline mode allow it. A real
     * entry starts only while currentlyDownloading holds fewer than MAX_DOWNLOADS_AT_A_TIME;
     * estimates start regardless. For example, with nothing running and a queue of real A,
     * estimate E and real B, A and E start, and B waits until A's completion handler calls this
     * again.
     */
    private void continueDownloadsFromQueue() {
        synchronized (queueLock) {

            boolean download = true;
            if (appState.getUiState().getDownloadOnWifiOnly() && !appState.isWifiConnected()) {
                download = false;
            }

            if (!appState.isOfflineMode() && download) {
                Iterator<PendingDownload> it = downloadQueue.iterator();
                while (it.hasNext()) {
                    PendingDownload pending = it.next();
                    if (currentlyDownloading.size() < MAX_DOWNLOADS_AT_A_TIME ||
                            pending.isSizeEstimateOnly) {
                        // The entry is added to currentlyDownloading before download() so that a
                        // failure or cancel handler that removes it finds it there.
                        currentlyDownloading.add(pending);
                        pending.getDownloader().download();
                        refreshProgress(pending.cacheable);
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Anything that is not a Position is cast to Interview. The position form needs the graph; the
     * interview form does not.
     */
    public CacheState getCacheState(VideoCacheable videoCacheable, JsonGraph graph) {
        return videoCacheable instanceof Position ? ((Position) videoCacheable).getCache().getState(graph) : ((Interview) videoCacheable).getCache().getState();
    }

    /**
     * File.listFiles returns null when the directory is missing or cannot be read, which is the
     * case logged as no cache.
     */
    public void logDownloadCache() {
        File[] files = Interview.getCacheDir().listFiles();
        if (files == null) {
            if (Log.isD) {
                Log.d(TAG, "No offline cache found.");
            }
            return;
        }
        if (Log.isD) {
            Log.d(TAG, "Listing all offline files:");
        }
        for (File file : files) {
            if (Log.isD) {
                Log.d(TAG, "-- " + file.getName());
            }
        }
    }


    /**
     * Drives one DonutProgress from progress updates. The view is held weakly, so a registered
     * listener does not keep a released view alive, and updates after that are dropped in run.
     */
    private static class DonutViewDownloadListener implements DownloadListener {

        static final int PROGRESS_TICKS = 100;
        final WeakReference<DonutProgress> weakDonutProgress;
        final Handler handler;
        /**
         * Starts at -1 so the first update differs and redraws.
         */
        private int progress = -1;
        private int state = PROGRESS_STATE_UNSTARTED;
        private boolean hideWhenNotStarted = false;

        public DonutViewDownloadListener(DonutProgress donutProgress, Handler handler) {
            this.weakDonutProgress = new WeakReference<DonutProgress>(donutProgress);
            // Posts to a Handler bound to the thread that constructs the listener.
            this.handler = new Handler();
        }

        public void hideWhenNotStarted() {
            hideWhenNotStarted = true;
        }

        public void refresh() {
            handler.post(runnable);
        }

        @Override
        public void onDownloadProgressUpdate(int progressState, float percentage, boolean forceRefresh) {
            // A fraction of 1.0 or more is shown as finished, whatever state was passed. The
            // fraction is truncated to a whole percent, so 0.756 becomes 75. A redraw is posted
            // only when the percent or state changes, or when forceRefresh is set.
            if (percentage >= 1.0f) {
                progressState = PROGRESS_STATE_FINISHED;
            }
            int progress = (int)(percentage*100f);
            if (this.progress != progress || this.state != progressState || forceRefresh) {
                this.state = progressState;
                this.progress = progress;
                refresh();
            }
        }

        /**
         * Reads state and progress when it runs, not when it was posted, so it shows the latest
         * values. INCOMPLETE and HAS_MORE show an empty ring in their own colour with a warning or
         * add icon. DOWNLOADING keeps the current percent, FINISHED fills the ring, and UNSTARTED
         * hides it. The icon goes on the download_icon ImageView inside the donut's parent view.
         */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DonutProgress donutProgress = weakDonutProgress.get();
                if (donutProgress != null) {

                    boolean showDonut = true;
                    int progress = getProgress();
                    int unfinishedStrokeColor = Color.LTGRAY;
                    int iconId = 0;

                    switch (state) {
                        case PROGRESS_STATE_INCOMPLETE:
                            iconId = R.drawable.ic_action_warning;
                            progress = 0;
                            unfinishedStrokeColor = 0xffeed202;
                            showDonut = true;
                            break;

                        case PROGRESS_STATE_DOWNLOADING:
                            iconId = R.drawable.ic_action_download_lt;
                            showDonut = true;
                            break;

                        case PROGRESS_STATE_HAS_MORE:
                            iconId = R.drawable.ic_action_add;
                            progress = 0;
                            unfinishedStrokeColor = 0xff98fb98;
                            showDonut = true;
                            break;

                        case PROGRESS_STATE_FINISHED:
                            iconId = R.drawable.ic_action_done;
                            progress = PROGRESS_TICKS;
                            showDonut = true;
                            break;

                        case PROGRESS_STATE_UNSTARTED:
                            iconId = R.drawable.ic_action_download;
                            progress = 0;
                            showDonut = false;
                            break;
                    }

                    donutProgress.setMax(PROGRESS_TICKS);
                    donutProgress.setProgress(progress);
                    donutProgress.setVisibility(showDonut ? View.VISIBLE : View.GONE);
                    donutProgress.setUnfinishedStrokeColor(unfinishedStrokeColor);

                    View vg = (View)donutProgress.getParent();
                    ((ImageView)vg.findViewById(R.id.download_icon)).setImageResource(iconId);
                    // The row is hidden only when hideWhenNotStarted is set and the donut is
                    // hidden, which happens in the UNSTARTED state.
                    vg.setVisibility((!hideWhenNotStarted || showDonut) ? View.VISIBLE : View.GONE);
                }
            }
        };

        protected int getProgress() {
            return progress;
        }
    }

    /**
     * Keeps the ongoing system notification (id 0) and the summary donut in step with one current
     * download. onDownloadStarted sets the current download, and most other events act only when
     * they concern that same entry. onDownloadSetComplete takes no entry and clears the current
     * download whichever download finished.
     */
    private static class Notification {
        NotificationManager notificationManager;
        PendingDownload currentDownload;
        DonutViewDownloadListener downloadListener;

        public Notification() {
        }

        public void setDownloadListener(DonutViewDownloadListener donutViewDownloadListener) {
            this.downloadListener = donutViewDownloadListener;
            refresh();
        }

        public void onDownloadStarted(PendingDownload pendingDownload) {
            this.currentDownload = pendingDownload;
            refresh();
        }

        public void onInterviewDownloadFinished(PendingDownload pendingDownload) {
            if (pendingDownload == currentDownload) {
                refresh();
            }
        }

        public void onDownloadCanceled(PendingDownload pendingDownload) {
            if (pendingDownload == currentDownload) {
                currentDownload = null;
                refresh();
            }
        }

        public void onDownloadSetComplete() {
            if (notificationManager != null) {
                notificationManager.cancel(0);
            }
            currentDownload = null;
        }

        public void setCompoundDetails(PendingDownload pendingDownload) {
            if (pendingDownload == currentDownload) {
                refresh();
            }
        }

        private void cancelIfMatches(PendingDownload pendingDownload) {
            if (currentDownload == pendingDownload && notificationManager != null) {
                notificationManager.cancel(0);
                notifyNotStarted();
            }
        }

        /**
         * Rebuilds the notification from the current download's phase counters: metadata text
         * (also used for NONE and INTERVIEWS), answers or videos, each formatted with count and
         * total. Its cancel action broadcasts to DownloadReceiver, and tapping it opens
         * DownloadManagerActivity.
         */
        private void refresh() {
            if (currentDownload != null) {
                AppState appState = AppState.getInstance();
                Context context = appState.getApplicationContext();
                int messageId = R.string.downloading_interview_metadata;
                int interviewIndex = currentDownload.getProgressState();
                int interviewCount = currentDownload.getProgress();
                int interviewTotal = currentDownload.getTotal();
                switch (interviewIndex) {
                    case DOWNLOADING_STATE_ANSWERS:
                        messageId = R.string.downloading_answer_metadata;
                        break;
                    case DOWNLOADING_STATE_VIDEOS:
                        messageId = R.string.downloading_interview_videos;
                        break;
                }
                String message = context.getString(messageId, interviewCount, interviewTotal);
                int flags = 0;

                Intent cancelIntent = new Intent(context, DownloadReceiver.class);
                PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 1, cancelIntent, flags); // request code 1 keeps this pending intent apart from the activity one

                Intent activityIntent = new Intent(context, DownloadManagerActivity.class);
                PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, flags);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_action_download)
                                .setContentTitle(context.getString(R.string.downloading_interviews))
                                .setContentText(message)
                                .setOngoing(true)
                                .setContentIntent(activityPendingIntent)
                                .addAction(R.drawable.ic_action_cancel, context.getString(R.string.cancel), cancelPendingIntent);

                // Fetched lazily on the first refresh with a current download; until then,
                // cancelIfMatches and onDownloadSetComplete leave the system notification alone.
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                }

                if (notificationManager != null) {
                    int mNotificationId = 0;
                    notificationManager.notify(mNotificationId, mBuilder.build());
                }

                if (downloadListener != null) {
                    float percentage = 0;
                    // The summary donut shows a fraction only in the videos phase, count over
                    // total, so 2 of 5 gives 0.4; earlier phases show 0. A total of 0 gives NaN,
                    // which the donut's int conversion turns into 0.
                    if (interviewIndex == DOWNLOADING_STATE_VIDEOS) {
                        percentage = (float)interviewCount/(float)interviewTotal;
                    }
                    downloadListener.onDownloadProgressUpdate(PROGRESS_STATE_DOWNLOADING, percentage, false);
                }
            } else {
                notifyNotStarted();
            }
        }

        /**
         * Resets the summary donut to UNSTARTED, which hides its row because that listener is made
         * with hideWhenNotStarted.
         */
        private void notifyNotStarted() {
            if (downloadListener != null) {
                downloadListener.onDownloadProgressUpdate(PROGRESS_STATE_UNSTARTED, 0, false);
            }
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE; on grant, continueDownloadsFromQueue starts whatever is
     * queued, which is how the entry points' queued downloads begin.
     */
    private Utils.PermissionsChecker permissionsChecker = new Utils.PermissionsChecker() {
        @Override
        public String[] getRequiredPermissions() {
            return new String[] {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }

        @Override
        public void onPermissionsGranted() {
            continueDownloadsFromQueue();
        }

        @Override
        public int getReasonStringId() {
            return R.string.permissions_reason_msg_offline_mode;
        }

        @Override
        public int getRequestCode() {
            return 0;
        }
    };
}
