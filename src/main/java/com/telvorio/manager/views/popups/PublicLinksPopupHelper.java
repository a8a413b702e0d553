/*
 * Shows a popup with one switch row for the interview and one for each of its answers, where each
 * row creates or removes a shareable viewer link. Callers set the models with update before
 * showPopup, and setupInnerView then builds the rows through refresh. Flipping a switch queues a
 * POST or DELETE on the activity's sync service. OnAddSuccess or OnDeleteSuccess then stores or
 * clears the code on the tagged object and rebuilds the rows. Pressing a row's link button copies
 * its URL to the clipboard. The anchor icon turns blue while the popup is shown and goes back on
 * dismiss.
 */
package com.telvorio.manager.views.popups;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.DeleteRequest;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.TypefaceCache;
import com.telvorio.manager.R;
import com.telvorio.manager.SyncActivity;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.requests.BaseSyncRequest;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Called from an image to indicate public URL availability.
 */
public class PublicLinksPopupHelper extends BoundedPopupHelper implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = PublicLinksPopupHelper.class.getSimpleName();

    /**
     * refresh, onClick and the request builders dereference interview and position without null
     * checks, so update must run before the popup is built or any request is queued.
     */
    private Interview interview;
    private Position position;
    /**
     * Kept so onDismiss can restore the icon. showPopup and onDismiss both cast it to ImageView.
     */
    private View anchorView;

    public PublicLinksPopupHelper(Context context) {
        super(context);
    }

    /**
     * Only stores the models. An already built popup is not redrawn until refresh runs again.
     */
    public void update(Position position, Interview interview) {
        this.interview = interview;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The button's context is cast to SyncActivity, so the popup must be inflated from such an
        // activity.
        SyncActivity activity = (SyncActivity) v.getContext();

        AppState appState = AppState.getInstance();

        int rId = v.getId();

        if (rId == R.id.public_link) {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The tag set in newPublicLink selects the URL kind. An Answer gives the question
            // viewer URL from its publicCode. Any other tag (the interview row carries the
            // Interview) gives the interview viewer URL from this helper's interview.
            Object tag = v.getTag();

            String url = null;
            if (tag instanceof Answer) {
                url = Endpoints.publicQuestionViewerUrl(appState.getHost(), ((Answer) tag).publicCode);
            } else {
                url = Endpoints.publicInterviewViewerUrl(appState.getHost(), interview.publicLink);
            }

            // The URL serves as both the clip label and its text.
            ClipData clipData = ClipData.newPlainText(url, url);
            clipboardManager.setPrimaryClip(clipData);

            Toast.makeText(activity, R.string.link_copied_to_clipboard, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showPopup(Context context, View anchorView, int x, int y) {
        // Stored before the superclass shows the popup, so onDismiss has the view to reset.
        this.anchorView = anchorView;
        super.showPopup(context, anchorView, x, y);
        ((ImageView) anchorView).setImageResource(R.drawable.ic_public_link_blue);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        ((ImageView) anchorView).setImageResource(R.drawable.ic_public_link);
    }

    @Override
    protected int getResourceId() {
        return R.layout.popup_public_links;
    }

    @Override
    protected void setupInnerView(View innerView) {
        refresh(innerView);
    }

    /**
     * Called from setupInnerView and from both success callbacks. The rebuild is posted with
     * runOnUiThread, so callers need not be on the UI thread.
     */
    private void refresh(final View view) {
        final SyncActivity activity = (SyncActivity) view.getContext();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater layoutInflater = LayoutInflater.from(view.getContext());
                ViewGroup ll = (ViewGroup) view.findViewById(R.id.public_links);
                // Clears the old rows first, so repeated refreshes replace the list instead of
                // appending to it.
                ll.removeAllViews();

                Resources r = activity.getResources();

                int padding = (int) r.getDimension(R.dimen.public_link_title_padding);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(padding, padding, padding, padding);

                TextView title = new TextView(activity);
                title.setLayoutParams(layoutParams);
                title.setText(R.string.share_interview_links);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                ll.addView(title);

                final String hostUrl = AppState.getInstance().getHost();

                // A null url means there is no public code yet. newPublicLink then leaves the
                // switch off and hides the copy button.
                String url = null;
                if (interview.publicLink != null) {
                    url = Endpoints.publicInterviewViewerUrl(hostUrl, interview.publicLink);
                }
                ll.addView(newPublicLink(layoutInflater, ll, view.getContext().getResources().getString(R.string.interview), url, interview));

                Answer[] answers = interview.getAnswers();
                Question[] questions = position.getQuestions();

                // A null answers array yields only the title and the interview row.
                int aCount = answers == null ? 0 : answers.length;

                for (int i = 0; i < aCount; i++) {
                    url = null;
                    if (answers[i].publicCode != null) {
                        url = Endpoints.publicQuestionViewerUrl(hostUrl, answers[i].publicCode);
                    }
                    // Each answer is labelled with its own question, the position's question of the
                    // answer's question id: "Q6: " plus its text for the sixth question. With no such
                    // question the label is "Q" plus the answer's own number: "Q2: " for i = 1.
                    Question q = answers[i].question == null ? null : position.getQuestionsArray().get(answers[i].question.id);
                    // If the looked-up question is not in getQuestions(), indexOf returns -1 and
                    // the label becomes "Q0: " with empty text.
                    String qText = "Q" + (q == null ? i + 1 : Arrays.asList(questions).indexOf(q) + 1) + ": " + (q != null && q.text != null ? q.text : "");

                    ll.addView(newPublicLink(layoutInflater, ll, qText, url, answers[i]));
                }
            }
        });
    }

    /**
     * Builds one row: the switch is checked, and the copy button visible, exactly when url is
     * non-null. The tag object is attached to the button so that both listeners can find the model
     * behind the row.
     */
    private View newPublicLink(LayoutInflater layoutInflater, ViewGroup parent, String question, String url, Object tag) {
        boolean hasUrl = url != null;
        View result = layoutInflater.inflate(R.layout.view_public_link_toggle, parent, false);

        Switch onOffSwitch = (Switch) result.findViewById(R.id.on_off_switch);
        onOffSwitch.setChecked(hasUrl);
        // The listener is attached after setChecked, so setting the initial state does not fire a
        // request.
        onOffSwitch.setOnCheckedChangeListener(this);

        TextView questionView = (TextView) result.findViewById(R.id.title);
        questionView.setText(question);

        Button linkButton = (Button) result.findViewById(R.id.public_link);
        linkButton.setTag(tag);
        // The button text is drawn with a font loaded from the app's assets through TypefaceCache.
        linkButton.setTypeface(TypefaceCache.get(layoutInflater.getContext().getAssets(), "fontawesome-webfont.ttf"));
        linkButton.setVisibility(hasUrl ? View.VISIBLE : View.GONE);
        linkButton.setOnClickListener(this);

        return result;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Obtain the parent view
        View parent = (View) buttonView.getParent();
        // Obtain the public button view
        View button = parent.findViewById(R.id.public_link);
        // Cache the tag to avoid numerous calls
        Object tag = button.getTag();
        // The direction comes from the model, not from isChecked. A tagged object without a code
        // is enabled and one with a code is disabled, whatever state the switch now shows.
        boolean hasCode;
        // Obtain the public code information
        if (tag instanceof Answer) {
            hasCode = ((Answer) tag).publicCode != null;
        } else {
            hasCode = interview.publicLink != null;
        }

        SyncActivity context = (SyncActivity) buttonView.getContext();

        if (!hasCode) {
            enablePublicLink(context, tag);
        } else {
            disablePublicLink(context, tag);
        }
    }

    /**
     * Queues a POST with an empty JSON object to the public-code URL. The URL is built when
     * getRequest is called, so it reads position and interview at send time.
     */
    public void enablePublicLink(SyncActivity context, final Object tag) {
        context.getSyncService().addSyncRequest(new BaseSyncRequest(300) {
            @Override
            public Request getRequest(String host) {
                // A null answerId addresses the interview-level code. An Answer tag addresses that
                // answer's code.
                String answerId = (tag instanceof Answer) ? ((Answer) tag).id : null;
                return new JsonPostRequest(
                        Endpoints.publicInterviewCodeUrl(host, position.id, interview.id, answerId),
                        new JSONObject());
            }
        }, false, new OnAddSuccess(context, tag));
    }

    /**
     * Queues a DELETE on the same public-code URL that enablePublicLink posts to.
     */
    public void disablePublicLink(SyncActivity context, final Object tag) {
        context.getSyncService().addSyncRequest(new BaseSyncRequest(300) {
            @Override
            public Request getRequest(String host) {
                String answerId = (tag instanceof Answer) ? ((Answer) tag).id : null;
                return new DeleteRequest(
                        Endpoints.publicInterviewCodeUrl(host, position.id, interview.id, answerId));
            }
        }, false, new OnDeleteSuccess(context, tag));
    }

    /**
     * Clears the code on success and rebuilds the rows. The activity is held weakly, so the queued
     * callback does not keep it reachable.
     */
    private class OnDeleteSuccess implements SyncResponse {
        final WeakReference<SyncActivity> weakContext;
        final Object tag;

        public OnDeleteSuccess(SyncActivity context, Object tag) {
            this.tag = tag;
            this.weakContext = new WeakReference<>(context);
        }

        @Override
        public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {
            if (tag instanceof Answer) {
                ((Answer) tag).publicCode = null;
            } else {
                // Any tag that is not an Answer clears this helper's interview link, which matches
                // the row built for the interview.
                interview.publicLink = null;
            }

            // Refresh the UI
            refresh(popupView);
        }

        @Override
        public void onError(SyncRequest request, int errorCode, String responseCode, String description) {
            // Failure leaves the model unchanged. The switch keeps its flipped state until the
            // next refresh.
            displayErrorToUser(weakContext.get());
        }
    }

    private void displayErrorToUser(final SyncActivity context) {
        // The weak reference can already be cleared when the callback runs, and then no toast is
        // shown.
        if (context != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.public_link_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void publicLinksNotAvailableInOfflineMode(final SyncActivity context) {
        if (context != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.public_links_not_available_in_offline_mode, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Reads the new code from a response header, stores it on the tagged object and rebuilds the
     * rows.
     */
    private class OnAddSuccess implements SyncResponse {
        final WeakReference<SyncActivity> weakContext;
        final Object tag;

        public OnAddSuccess(SyncActivity context, Object tag) {
            this.tag = tag;
            this.weakContext = new WeakReference<>(context);
        }
        @Override
        public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {
            // Cache the header fields
            Map<String, List<String>> headerFields = response.getResponse().getHeaderFields();
            // Obtain the code list
            List<String> codes = headerFields.get("X-HvApi-Interview-Public-Code");

            // Only the first header value is used. With the header missing or empty, nothing is
            // stored and no refresh runs, so the switch stays flipped while the model still has no
            // code.
            if (codes != null && codes.size() > 0) {
                String code = codes.get(0);
                if (tag instanceof Answer) {
                    ((Answer) tag).publicCode = code;
                } else {
                    interview.publicLink = code;
                }

                // Refresh the UI
                refresh(popupView);
            }
        }

        @Override
        public void onError(SyncRequest request, int errorCode, String responseCode, String description) {
            // Same error path as OnDeleteSuccess: a toast if the activity is still reachable, and
            // no change to the model.
            displayErrorToUser(weakContext.get());
        }
    }
}
