/*
 * Fetches one video's details, including download URLs, either for a known Video or for the video
 * attached to an Answer. Each constructor sets exactly one of video and answer and throws if its
 * argument is null. getVideo reads through the answer when there is one, so a video later created
 * on the answer is what it returns. parseResponse creates the answer's video from the response
 * when it has none; otherwise it updates the existing video's fields.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.Video;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.persist.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSyncRequest extends BaseSyncRequest {

    final boolean includeHeadUrls;
    final Video video;
    final Answer answer;

    public VideoSyncRequest(Video video) {
        super(PRIORITY_VISIBLE);
        includeHeadUrls = true;
        if (video != null) {
            this.video = video;
            this.answer = null;
        } else {
            throw new RuntimeException("We need a video to sync videos on.");
        }
    }

    public VideoSyncRequest(Answer answer) {
        super(PRIORITY_VISIBLE);
        includeHeadUrls = true;
        if (answer != null) {
            this.answer = answer;
            this.video = null;
        } else {
            throw new RuntimeException("We need an answer to sync videos on.");
        }
    }

    /**
     *
     * @return The video that was parsed from the request.
     */
    public Video getVideo() {
        // Reads answer.video at call time, so after parseResponse creates a video for the answer,
        // this returns that new object.
        return answer != null ? answer.video : video;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester reqr, AppState state, TelvoRioApi.Response response) throws JSONException {
        JSONObject responseObject = new JSONObject(response.text);

        // For an answer with no video, a new Video is built from the response; for an answer that
        // has one, or a standalone video, the existing object's keys are overwritten in place.
        if (answer != null && answer.video == null) {
            if (answer.video == null) {
                answer.video = new Video(responseObject);
            }
        } else {
            getVideo().parseAllKeys(responseObject);
        }
        // getVideo is called after the branch above, so the completion holds the video that was
        // just created or updated.
        return new SyncComplete(getVideo());
    }

    @Override
    public Request getRequest(String baseUrl) {
        return new GetRequest(getUrl(baseUrl));
    }

    public String getUrl(String baseUrl) {
        // The id comes from the answer's video when an answer is set, so that video must already
        // exist before getUrl runs; the true argument asks for download URLs.
        return baseUrl != null ? Endpoints.videosUrlByVideoIdIncludeDownloadUrls(baseUrl, (answer != null ? answer.video : video).id, true) : null;
    }
}
