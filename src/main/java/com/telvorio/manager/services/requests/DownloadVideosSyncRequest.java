/*
 * Downloads the mp4 of each answer, or of each session for live positions, of the given interviews
 * into each interview's cache, reporting progress through ProgressCallbacks. In estimate mode it
 * sends a HEAD request instead and only sums sizes. run walks the interviews,
 * downloadInterviewVideos walks one interview's answers or sessions, and downloadVideoAnswer
 * fetches the video metadata through VideoSyncRequest before streaming the file through
 * CountingSink. The summed Content-Length values are returned in a SyncComplete tagged
 * "file_size_estimate". cancel may be called from another thread; it sets a volatile flag that is
 * checked between items and aborts the current HTTP call.
 */
package com.telvorio.manager.services.requests;

import android.content.Context;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.model.Video;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.CacheState;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.network.requests.Request;
import com.telvorio.manager.persist.AppState;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import org.json.JSONException;

public class DownloadVideosSyncRequest extends LocalSyncRequest implements com.telvorio.api.network.TelvoRioApi.Callback {
    public static final String TAG = DownloadVideosSyncRequest.class.getSimpleName();

    public static interface ProgressCallbacks {
        public void downloadProgress(Interview interview, float progress);

        public void downloadComplete(Interview interview);

        public void downloadFailed(Interview interview, boolean isNetworkError);
    }

    /**
     * Every interview is treated as having the same number of answers or sessions as the first one
     * when progress is computed.
     */
    final Interview[] interviews;
    final String userAgent;
    final Position position;

    /**
     * Counts items finished across all interviews; together with numAnswersExpected it is the
     * basis for getPercentage.
     */
    int numAnswersProcessed = 0;
    int numAnswersExpected = 0;

    /**
     * Sum of Content-Length values for the files fetched in this run; items that are skipped or
     * fail add 0.
     */
    long totalEstimatedSize = 0;

    private boolean isEstimateOnly = false;

    /**
     * Both fields are volatile because cancel can run on a different thread from run.
     */
    private volatile boolean isCancelled = false;
    private volatile okhttp3.Call lastNetworkCall = null;

    /**
     * Starts as a no-op implementation so the download code can invoke callbacks without null
     * checks.
     */
    private ProgressCallbacks progressCallbacks = new EmptyProgressCallbacks();

    final AppState appState = AppState.getInstance();
    /**
     * The cast is needed because getClient, used to build the okhttp call, is reached through
     * HttpConnectionNetworkContext.
     */
    final HttpConnectionNetworkContext networkContext = (HttpConnectionNetworkContext) NetworkContext.getInstance();

    public DownloadVideosSyncRequest(String userAgent, Position position, Interview... interviews) {
        super(PRIORITY_LOW);
        this.interviews = interviews;
        this.userAgent = userAgent;
        this.position = position;
    }

    public void setProgressCallbacks(ProgressCallbacks callbacks) {
        progressCallbacks = callbacks;
    }

    /**
     * Sets the flag first so the loops stop at the next item, then cancels the in-flight call on a
     * new thread. That makes the blocking execute or read throw an IOException, which
     * downloadInterviewVideos swallows once it sees the flag.
     */
    public void cancel() {
        this.isCancelled = true;
        if (this.lastNetworkCall != null) {
            new Thread() {
                @Override
                public void run() {
                    lastNetworkCall.cancel();
                }
            }.start();
        }

        // Outside estimate mode, every passed interview's cache is deleted, including interviews
        // that had already finished, so no partial set of files is left behind.
        if (!this.isEstimateOnly) {
            for (Interview interview : interviews) {
                interview.getCache().delete(appState.getNetworkCache());
            }
        }
    }

    public DownloadVideosSyncRequest estimateSizeOnly() {
        this.isEstimateOnly = true;
        return this;
    }

    /**
     * Counts per interview from the first interview only; for example, a non-live position with 5
     * answers gives 5.
     */
    private int getNumVideos() {
        if (interviews.length == 0) {
            return 0;
        } else if (position.isLiveInterview()) {
            return interviews[0].getSessions().size();
        } else {
            return interviews[0].getAnswers().length;
        }
    }

    private List getAnswersOrSessions(Interview interview) {
        if (position.isLiveInterview()) {
            return interview.getSessions();
        }
        return Arrays.asList(interview.getAnswers());
    }

    private Video getVideo(Object answerOrSession) {
        if (answerOrSession instanceof Answer) {
            return ((Answer) answerOrSession).video;
        }
        return ((Session) answerOrSession).video;
    }

    /**
     * A session always counts as having video. An answer counts only if it has a video, as
     * Interview's cache check counts it.
     */
    private boolean hasVideo(Object answerOrSession) {
        if (answerOrSession instanceof Session) {
            return true;
        }
        return getVideo(answerOrSession) != null;
    }

    @Override
    public SyncComplete run() {
        // For example, 3 interviews with 5 answers each give 15 expected items, and each finished
        // item adds 1/15 to the progress.
        numAnswersExpected = interviews.length * getNumVideos();
        totalEstimatedSize = 0;

        for (Interview interview : interviews) {
            if (isCancelled) {
                break;
            }

            // Interviews that are fully cached, or whose cache reports it cannot cache, are
            // skipped without advancing numAnswersProcessed.
            if (interview.getCache().getState() == CacheState.COMPLETE) {
                // already downloaded, don't bother trying to redownload...
                continue;
            } else if (interview.getCache().isAbleToCache()) {
                downloadInterviewVideos(interview);
                // Reported after the item loop ends, even if some items failed or the loop stopped
                // on cancellation.
                progressCallbacks.downloadComplete(interview);
            }
        }

        return new SyncComplete(Long.valueOf(totalEstimatedSize), position, "file_size_estimate");
    }

    private void downloadInterviewVideos(Interview interview) {
        int questionNum = 0;
        // questionNum is the cache file index. It advances for every item, including those without
        // video, so file N always matches item N in the list.
        for (Object answerOrSession : getAnswersOrSessions(interview)) {
            if (isCancelled) {
                break;
            }

            if (hasVideo(answerOrSession)) {
                try {
                    totalEstimatedSize += downloadVideoAnswer(interview, getVideo(answerOrSession), questionNum);
                } catch (IOException e) {
                    // An IOException after cancellation comes from the aborted call and is not
                    // reported as a failure.
                    if (isCancelled) {
                        return;
                    }
                    fail(interview, e, true);
                }
            }
            questionNum++;
            numAnswersProcessed++;
            notifyOfProgress(interview);
        }
    }

    /**
     * Adds the fraction of the current file to the count of finished items; for example, 2
     * processed of 4 expected with the current file half done gives (2 + 0.5) / 4 = 0.625.
     */
    private float getPercentage(float currentProgress) {
        return (numAnswersProcessed + currentProgress) / ((float) numAnswersExpected);
    }

    /**
     * The showRetry flag is passed to the callback as isNetworkError.
     */
    private void fail(Interview interview, Exception e, boolean showRetry) {
        progressCallbacks.downloadFailed(interview, showRetry);
    }

    /**
     * Estimate mode uses the HEAD URL set so that no video body is downloaded.
     */
    private String getUrl(Video video) {
        return isEstimateOnly ? video.downloadHeadUrls.mp4 : video.downloadUrls.mp4;
    }

    private boolean isVideoDownloaded(Interview interview, int questionNum) {
        File f = interview.getCache().getFile(questionNum);
        return f.exists();
    }

    private void notifyOfProgress(Interview interview) {
        progressCallbacks.downloadProgress(interview, getPercentage(0));
    }

    /**
     * Returns the byte size reported by Content-Length, or 0 whenever the item is skipped or
     * fails.
     */
    private long downloadVideoAnswer(Interview interview, Video video, int questionNumber) throws IOException {
        // Only complete interviews are fetched; any other status adds nothing to the estimate.
        if (interview.status != Interview.InterviewStatus.COMPLETE) {
            return 0;
        }
        if (isVideoDownloaded(interview, questionNumber)) {
            return 0;
        }
        // For live positions a missing video is skipped, except for the first session of a
        // recorded live position, which continues on to the URL check below.
        if (video == null && position.isLiveInterview() && (questionNumber != 0 || !position.isLiveRecorded())) {
            return 0;
        }

        // With the Wi-Fi-only setting on and no Wi-Fi, the item fails with retry offered.
        if (appState.getUiState().getDownloadOnWifiOnly() && !appState.isWifiConnected()) {
            fail(interview, null, true);
            return 0;
        }

        // download the video meta data so we can get the url...
        Context context = appState.getApplicationContext();
        VideoSyncRequest videoRequest = new VideoSyncRequest(video);
        Request r = videoRequest.getRequest(appState.getHost());
        ApiProvider provider = new ApiProvider();
        // The request runs synchronously with this object as the callback; the Callback methods
        // below are empty.
        TelvoRioApi.Response response = provider.getInstance().executeRequest(context, r, this);

        // No response at all is reported as a network error with retry; an HTTP status of 400 or
        // above is reported without retry.
        if (response == null || response.code >= 400) {
            // Error
            fail(interview, null, (response == null));
            return 0;
        }

        try {
            // The metadata response is parsed before the download URL is read from the video.
            videoRequest.parseResponse(appState.getSyncRequester(), appState, response);
        } catch (JSONException e) {
            fail(interview, e, false);
            return 0;
        }

        String url = video != null ? getUrl(video) : null;
        if (url == null) {
            fail(interview, null, false);
            return 0;
        }

        okhttp3.Request.Builder sourceRequestBuilder = new okhttp3.Request.Builder();
        if (isEstimateOnly) {
            // use HEAD:
            sourceRequestBuilder = sourceRequestBuilder.head();
        } else {
            // use GET:
            sourceRequestBuilder = sourceRequestBuilder.get();
        }
        okhttp3.Request sourceRequest = sourceRequestBuilder.url(url).build();
        // Stored so that cancel can abort the call.
        lastNetworkCall = networkContext.getClient().newCall(sourceRequest);

        okhttp3.Response sourceResponse = lastNetworkCall.execute();
        try {
            // A missing Content-Length leaves the size at 0. A non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            String contentLength = sourceResponse.header("Content-Length");
            long size = 0;
            if (contentLength != null) {
                size = Long.valueOf(contentLength);
            }

            // In estimate mode the HEAD response status is not checked, and its size is returned
            // directly.
            if (!isEstimateOnly) {
                if (!sourceResponse.isSuccessful()) {
                    fail(interview, null, false);
                    return 0;
                }
                File target = interview.getCache().getFile(questionNumber);
                // The cache directory may not exist yet on the first download for this interview.
                if (!target.getParentFile().exists()) {
                    target.getParentFile().mkdirs();
                }
                BufferedSink sink = Okio.buffer(new CountingSink(Okio.sink(target), interview, size));
                // complete becomes true only after a normal close. On any exception the finally
                // block closes quietly and deletes the partial file, so isVideoDownloaded never
                // sees a truncated file as finished.
                boolean complete = false;
                try {
                    sink.writeAll(sourceResponse.body().source());
                    sink.close();
                    complete = true;
                } finally {
                    if (!complete) {
                        try {
                            sink.close();
                        } catch (IOException ignored) {
                        }
                        target.delete();
                    }
                }
            }

            return size;
        } finally {
            // The response is closed on every path, including the early failure return.
            sourceResponse.close();
        }
    }

    /**
     * Forwards each write to the file sink and reports overall progress after every chunk.
     */
    protected final class CountingSink extends ForwardingSink {

        long bytesWritten = 0;
        final Interview interview;
        final long expectedBytes;

        public CountingSink(final Sink delegate, final Interview interview, final long expectedSize) {
            super(delegate);
            this.interview = interview;
            this.expectedBytes = expectedSize;
        }

        @Override
        public void write(final Buffer source, final long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // For example, 2 MB written of an expected 8 MB gives 0.25, which getPercentage folds
            // into the overall fraction.
            float percentOfAnswerDownloaded = ((float) bytesWritten) / ((float) expectedBytes);
            progressCallbacks.downloadProgress(interview, getPercentage(percentOfAnswerDownloaded));
        }
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    /**
     * The network callback hooks below are left empty; outcomes are read from the returned
     * response instead.
     */
    @Override
    public void onBegin(int arg0, int arg1) {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onRetry(long waitTime) {
    }

    @Override
    public void onSuccess(TelvoRioApi.Response res) {
    }

    @Override
    public boolean isPruneable() {
        return false;
    }

    @Override
    public void onWaitingForNetwork() {
    }

    /**
     * The default callback set; every method does nothing.
     */
    private class EmptyProgressCallbacks implements ProgressCallbacks {

        public EmptyProgressCallbacks() {
        }

        public void downloadProgress(Interview interview, float progress) {
        }

        public void downloadComplete(Interview interview) {
        }

        public void downloadFailed(Interview interview, boolean isNetworkError) {
        }

    }

}
