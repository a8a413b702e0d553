package com.telvorio.api.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video-quality survey after a live interview: video and audio ratings (1-5, 0 = not given)
 * and a comment, posted to the live interview's survey URL on the web host. Submitting calls
 * transitionToNextState("submit") once the server has answered (a failure is only shown: the
 * survey never keeps the user from leaving).
 */
public class VideoQualityAdapter implements View.OnClickListener {
    public static final String TAG = "VideoQualityAdapter";
    public static final String STATE_SUBMIT = "submit";

    private final Activity activity;
    private final AdapterListener listener;
    private String webHost;
    private Interview interview;
    private boolean isCandidate;
    private boolean submitting;

    /** Only keeps the references: the activity may not have a context yet. */
    public VideoQualityAdapter(Activity activity, AdapterListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** The survey of the interview with that code, on the host. */
    public static String getSurveyUrl(String host, String code) {
        return Endpoints.interviewUrl(host, code) + "survey/";
    }

    public void onCreate(Bundle savedInstanceState, String webHost, Interview interview, boolean isCandidate) {
        this.webHost = webHost;
        this.interview = interview;
        this.isCandidate = isCandidate;
        activity.setContentView(R.layout.api_video_quality);
        activity.findViewById(R.id.api_quality_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (submitting) {
            return;
        }
        submitting = true;
        v.setEnabled(false);
        JSONObject body = new JSONObject();
        try {
            body.put("videoQuality", (int) ((RatingBar) activity.findViewById(R.id.api_quality_video)).getRating());
            body.put("audioQuality", (int) ((RatingBar) activity.findViewById(R.id.api_quality_audio)).getRating());
            body.put("comment", ((EditText) activity.findViewById(R.id.api_quality_comment)).getText().toString());
            body.put("role", isCandidate ? "candidate" : "evaluator");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        final JsonPostRequest request = new JsonPostRequest(getSurveyUrl(webHost, interview.code), body);
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                TelvoRioApi.Response response = new TelvoRioApi().executeRequest(context, request, new TelvoRioApi.IgnoreCallback());
                return response != null && response.code < 300;
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                if (!sent) {
                    if (Log.isW) Log.w(TAG, "survey not sent");
                    Toast.makeText(context, R.string.api_quality_failed, Toast.LENGTH_LONG).show();
                }
                listener.transitionToNextState(STATE_SUBMIT);
            }
        }.execute();
    }
}
