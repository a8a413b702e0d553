/*
 * Drives the assessment popup. update() stores the position and interview, and the popup's button
 * reads them to pick its text color; when clicked, it either toasts an unavailable message or asks
 * the sync service for an assessment link. A successful response is parsed as JSON and its
 * assessment_url is opened with a view intent, while an error shows the same toast. The anchor
 * icon switches to its blue variant while the popup shows and back on dismiss.
 */
package com.telvorio.manager.views.popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.views.PopupHelper;
import com.telvorio.manager.R;
import com.telvorio.manager.SyncActivity;
import com.telvorio.manager.services.requests.BaseSyncRequest;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentsPopupHelper extends PopupHelper implements View.OnClickListener {
    public static final String TAG = "AssessmentsPopupHelper";


    public AssessmentsPopupHelper() {}

    @Override
    public void showPopup(Context context, View anchorView, int width, int height) {
        // Kept so onDismiss can restore the anchor's icon; the anchor must be an ImageView.
        this.anchorView = anchorView;
        super.showPopup(context, anchorView, width, height);
        ((ImageView)anchorView).setImageResource(R.drawable.ic_assessment_blue);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        ((ImageView)anchorView).setImageResource(R.drawable.ic_assessment);
    }


    private View anchorView;

    private Interview interview;
    private Position position;

    /**
     * Must be called before the popup view is set up or clicked, since setupInnerView, onClick and
     * LinkSyncRequest all read these fields.
     */
    public void update(Position position, Interview interview) {
        this.interview = interview;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The clicked view's context must be a SyncActivity, because its sync service is needed to
        // fetch the link.
        SyncActivity activity = (SyncActivity)v.getContext();

        if (interview.isShakerIntegrationDisabled) {
            displayErrorMessage(activity);
            return;
        }

        gotoShakerLink(activity);
    }

    @Override
    protected void setupInnerView(View root) {
        root.findViewById(R.id.shaker_assessment_btn).setOnClickListener(this);
        ((TextView)root.findViewById(R.id.shaker_assessment_txt)).setTextColor(
                root.getResources().getColor(interview.isShakerIntegrationDisabled ? R.color.icon_gray : R.color.light_blue));
    }

    private void gotoShakerLink(SyncActivity activity) {
        // 300 is passed as the request's cache lifetime; the response goes to OnUrlResponse, which
        // holds the activity only weakly.
        BaseSyncRequest req = new LinkSyncRequest(300);
        activity.getSyncService().addSyncRequest(req, false, new OnUrlResponse(activity));
    }

    /**
     * Posted through runOnUiThread so the Toast can be shown from a sync callback on any thread; a
     * null activity, such as a cleared weak reference, is ignored.
     */
    private void displayErrorMessage(final Activity activity) {
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = activity.getString(R.string.shaker_assessment_unavailable);
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void goToLink(Activity activity, String link) {
        if (activity == null)
            return;

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        activity.startActivity(i);
    }

    @Override
    protected int getResourceId() {
        return R.layout.popup_assessments;
    }

    /**
     * Holds the activity in a WeakReference so a pending request does not keep it reachable; once
     * it is collected, get() returns null and both callbacks do nothing.
     */
    public class OnUrlResponse implements SyncResponse {
        private final WeakReference<SyncActivity> weakActivity;

        public OnUrlResponse(SyncActivity activity) {
            weakActivity = new WeakReference<SyncActivity>(activity);
        }

        @Override
        public void onError(SyncRequest syncRequest, int resultCode, String errorMessage, String data) {
            displayErrorMessage(weakActivity.get());
        }

        @Override
        public void onSuccess(SyncRequest syncRequest, TelvoRioApi.Response response) {
            try {
                // All three keys are required: a missing one makes getString throw, the stack
                // trace is printed and no link is opened.
                JSONObject json = new JSONObject(response.text);

                String link = json.getString("assessment_url");
                String status = json.getString("status");
                String details = json.getString("details");

                if (Log.isD) Log.d(TAG, "Visiting link: " + link + "  status=" + status + "  details=" + details);

                goToLink(weakActivity.get(), link);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Inner rather than static, so the JSON body takes interview.id and position.id at the moment
     * the request is built, from the latest update().
     */
    public class LinkSyncRequest extends BaseSyncRequest {

        public LinkSyncRequest(int cacheLifetime) {
            super(cacheLifetime);
        }

        @Override
        public Request getRequest(String baseUrl) {
            JSONObject json = new JSONObject();
            try {
                json.put("interviewId", interview.id);
                json.put("positionId", position.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Posts the two ids to the shaker integrations path under the base URL.
            return new JsonPostRequest(baseUrl + "/integrations/shaker/", json){
                @Override
                public boolean isResponseInStream() {
                    return true;
                }
            };
        }


    }
}
