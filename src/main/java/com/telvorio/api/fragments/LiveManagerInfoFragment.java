/*
 * Shows the evaluator-side interview cached in the live activity's LiveInfo.interviewForTags:
 * candidate name, position title and tag string. A click on the tags view opens the tags popup,
 * and a click on the notes view swaps in LiveNotesFragment. onCreateView draws whatever interview
 * is already cached and, when there is none, calls requestTagsSync. requestTagsSync fetches the
 * interview on a shared background thread, stores it back into LiveInfo and posts the redraw to
 * the main thread. Every UI step checks root, which is null outside the view's lifetime, so
 * answers that arrive late are dropped instead of drawn.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.BetaEndpoints;
import com.telvorio.api.views.PopupHelper;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The evaluator's panel during a live interview: the candidate and position, the interview's tags
 * (with the app's tags popup) and, when the interview allows notes, the notes. Added by
 * AbstractLiveActivity under the tag "frag_live_info" once the interview is known to be valid. The evaluator-side interview is loaded from
 * the server into LiveInfo.interviewForTags; requestTagsSync reloads it from any thread.
 */
public class LiveManagerInfoFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "LiveManagerInfoFragment";
    public static final String FRAG_TAG = "frag_live_info";

    /**
     * Static, so every instance shares one worker thread: reloads run one at a time in the order
     * they were requested.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View root;
    private PopupHelper tagsPopup;
    /**
     * Captured in onAttach so background requests hold the application context rather than the
     * activity; it stays null until the fragment is attached.
     */
    private Context appContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
    }

    /**
     * Unchecked cast: the hosting activity must be an AbstractLiveActivity.
     */
    private AbstractLiveActivity getLiveActivity() {
        return (AbstractLiveActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.api_live_info, container, false);
        root.findViewById(R.id.api_live_info_tags).setOnClickListener(this);
        View notes = root.findViewById(R.id.api_live_info_notes);
        notes.setOnClickListener(this);
        AbstractLiveActivity activity = getLiveActivity();
        notes.setVisibility(activity.isNotesAllowed() ? View.VISIBLE : View.GONE);
        LiveInfo liveInfo = activity.getLiveInfo();
        showInterview(liveInfo.interviewForTags);
        // Only fetches when nothing is cached, so rebuilding the view reuses the interview already
        // kept in LiveInfo.
        if (liveInfo.interviewForTags == null) {
            requestTagsSync(liveInfo);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // Dismissed here because the popup is anchored to a view that is about to go away.
        if (tagsPopup != null) {
            tagsPopup.dismiss();
        }
        // With root null, showInterview and any pending main-thread post turn into no-ops.
        root = null;
        super.onDestroyView();
    }

    /**
     * Reloads the evaluator-side interview (with its tags) into liveInfo.interviewForTags and
     * refreshes the panel. Callable from any thread; does nothing before the live interview is known.
     */
    public void requestTagsSync(final LiveInfo liveInfo) {
        final Context context = appContext;
        // Uses the id of the interview already loaded, and falls back to the app's live interview
        // id for the first load.
        final String interviewId = liveInfo.interviewForTags != null ? liveInfo.interviewForTags.id
                : getLiveInterviewId();
        if (interviewId == null || liveInfo.host == null) {
            if (Log.isW) Log.w(TAG, "requestTagsSync: no live interview");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // by its id alone, each time: only that answer holds the "position" shown and set as parent below
                TelvoRioApi.Response response = new TelvoRioApi().executeRequest(context,
                        new GetRequest(BetaEndpoints.interviewUrl(liveInfo.host, null, interviewId, true)),
                        new TelvoRioApi.IgnoreCallback());
                // A null response means no network; codes of 300 and above count as failures.
                // Either way LiveInfo is left unchanged.
                if (response == null || response.code >= 300) {
                    if (Log.isW) Log.w(TAG, "interview " + interviewId + " not loaded: " + (response == null ? "no network" : response.code));
                    return;
                }
                final Interview interview;
                try {
                    // The body may be an object or an array, and only the first element of an
                    // array is used. An empty array throws JSONException, and a value that is not
                    // an object fails the cast below; both are caught.
                    Object json = new JSONTokener(response.text).nextValue();
                    if (json instanceof JSONArray) {
                        json = ((JSONArray) json).getJSONObject(0);
                    }
                    interview = new Interview((JSONObject) json);
                    // outside the graph: the requests on it (AddTagSyncRequest) find its position as its parent
                    interview.setPrefParent(interview.position);
                } catch (JSONException e) {
                    if (Log.isE) Log.e(TAG, "bad interview: " + e.getMessage());
                    return;
                } catch (ClassCastException e) {
                    if (Log.isE) Log.e(TAG, "bad interview: " + e.getMessage());
                    return;
                }
                // Stored from the background thread before the UI post, so onClick sees the new
                // interview even if the view is already gone.
                liveInfo.interviewForTags = interview;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showInterview(interview);
                        // Only a popup that is showing right now is refilled with the reloaded
                        // tags.
                        if (tagsPopup != null && tagsPopup.isPopupShowing()) {
                            ApiState.getInstance().getPopupProvider().refreshTagsPopup(tagsPopup, interview);
                        }
                    }
                });
            }
        });
    }

    /** The live interview's id, from the app's live state. */
    private static String getLiveInterviewId() {
        ApiState.AppStateAdapter adapter = ApiState.getInstance().getAppStateAdapter();
        // Fully qualified because the evaluator Interview is imported under the same simple name.
        com.telvorio.api.model.Interview live = adapter != null ? adapter.getLiveInterview() : null;
        return live != null ? live.id : null;
    }

    private void showInterview(Interview interview) {
        if (root == null || interview == null) {
            return;
        }
        ((TextView) root.findViewById(R.id.api_live_info_candidate)).setText(
                getString(R.string.api_live_info_candidate, interview.fullName != null ? interview.fullName : ""));
        ((TextView) root.findViewById(R.id.api_live_info_position)).setText(
                interview.position != null ? interview.position.title : "");
        ((TextView) root.findViewById(R.id.api_live_info_tags_text)).setText(interview.getTagString());
        root.findViewById(R.id.api_live_info_tags).setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        // Read from LiveInfo on every click, so each click uses the latest reload.
        Interview interview = getLiveActivity().getLiveInfo().interviewForTags;
        if (activity == null || interview == null) {
            return;
        }
        if (v.getId() == R.id.api_live_info_tags) {
            ApiState.PopupProvider provider = ApiState.getInstance().getPopupProvider();
            if (provider != null) {
                // Builds a new popup on every click and replaces tagsPopup with it;
                // refreshTagsPopup fills it after it is shown.
                tagsPopup = provider.getTagsPopup(activity, interview.positionId, interview);
                tagsPopup.showPopup(activity, v, 0, 0);
                provider.refreshTagsPopup(tagsPopup, interview);
            }
        } else if (v.getId() == R.id.api_live_info_notes) {
            // Puts the whole interview's notes (answer null) into live_info_frag. The back-stack
            // entry lets back, or the notes' close button, bring this panel back.
            activity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                    .replace(R.id.live_info_frag, LiveNotesFragment.getInstance(interview.positionId, interview.id, null), LiveNotesFragment.FRAG_TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
