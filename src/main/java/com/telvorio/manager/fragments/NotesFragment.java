/*
 * Lets an evaluator write a note while an answer's video is shown, and submits that note as a sync
 * request. onCreateView binds the views, builds a VideoViewWrapper from the playback details in
 * the shared UI state, and may move the active video into this layout through VideoStealer. On
 * submit, getSyncRequest builds an add-comment request. When the user is not yet an assigned
 * evaluator of the interview, it wraps that request after an add-evaluator request in a compound
 * request. The sync callbacks only post messages to the handler, which then changes the progress
 * bar, clears the text, shows toasts and finishes the host activity.
 */
package com.telvorio.manager.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.views.CheckableImageView;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.ServiceSyncRequester;
import com.telvorio.manager.services.requests.AddCommentSyncRequest;
import com.telvorio.manager.services.requests.AddEvaluatorSyncRequest;
import com.telvorio.manager.services.requests.CompoundSyncRequest;
import com.telvorio.manager.video.VideoManager;
import com.telvorio.manager.video.VideoStealer;
import com.telvorio.manager.video.VideoViewWrapper;
import com.telvorio.manager.views.ViewUtils;

public class NotesFragment extends SyncFragment implements View.OnClickListener, TextWatcher  {

    @Bind(R.id.notes) EditText notes;
    @Bind(R.id.progress) View progressBar;
    @Bind(R.id.good_button) CheckableImageView goodButton;
    @Bind(R.id.bad_button) CheckableImageView badButton;

    AppState state;
    VideoViewWrapper videoViewWrapper;
    private boolean isAbandoned = false;

    /**
     * Bundle keys written by getArgs and read back by the id getters. ARG_CAME_FROM_POPUP is read
     * only in onAbandonTexture.
     */
    public static final String ARG_ANSWER = "answer";
    public static final String ARG_POSITION_ID = "position_id";
    public static final String ARG_INTERVIEW = "interview";
    public static final String ARG_CAME_FROM_POPUP = "popup";
    /**
     * Message codes dispatched by the handler below. The sync callbacks post these instead of
     * touching views directly.
     */
    private static final int MSG_SHOW_PROGRESS = 0;
    private static final int MSG_CLEAR_TEXT = 1;
    private static final int MSG_CLOSE_ACTIVITY = 2;
    private static final int MSG_ADD_NOTE_FAILED = 3;
    private static final int MSG_CANNOT_ADD_EMPTY_NOTE = 4;
    private static final int MSG_NOTE_QUEUED_UP_FOR_LATER = 5;

    public static NotesFragment newInstance(Bundle args) {
        NotesFragment frag = new NotesFragment();
        frag.setArguments(args);

        return frag;
    }

    /**
     * Builds the arguments expected by newInstance. cameFromClick is stored under
     * ARG_CAME_FROM_POPUP and later forwarded to abandonActiveTexture.
     */
    public static Bundle getArgs(String positionId, String interviewId, String answerId, boolean cameFromClick) {
        Bundle args = new Bundle();
        args.putString(NotesFragment.ARG_POSITION_ID, positionId);
        args.putString(NotesFragment.ARG_INTERVIEW, interviewId);
        args.putString(NotesFragment.ARG_ANSWER, answerId);
        args.putBoolean(NotesFragment.ARG_CAME_FROM_POPUP, cameFromClick);

        return args;
    }

    /**
     * Reads the details from the shared UI state, not from this fragment's arguments. onCreateView
     * takes the answer id and answer index from this value.
     */
    public VideoViewWrapper.PlaybackDetails getPlaybackDetails() {
        return getState().getUiState().getPlaybackDetails();
    }

    @Override
    public void onSyncComplete(SyncComplete complete) {
        // Results of the submitted note arrive through the request callbacks in onClick().
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notes, container, false);
        ButterKnife.bind(this, view);

        state = AppState.getInstance();
        VideoManager videoManager = AppState.getInstance().getVideoManager();

        VideoViewWrapper.PlaybackDetails details = getPlaybackDetails();
        videoViewWrapper = new VideoViewWrapper(getActivity(), videoManager, details, getActivity().getClass().getName());
        String answerId = details.getAnswerId();
        ViewUtils.setupVideoView(videoViewWrapper, view, false);
        // The thumbnail is picked by answer index from the interview named in the arguments, so
        // the ids in the UI state and the arguments must refer to the same interview.
        videoViewWrapper.setThumbnailUri(getGraph().getInterview(getInterviewId()).getThumbnailUri(details.getIndexOfAnswer()));
        // Keyed by the answer id from the playback details, not by ARG_ANSWER.
        VideoStealer.getInstance().stealIfNeeded(videoManager, videoViewWrapper, answerId, view, false);
        videoViewWrapper.setFullScreenVisibility(View.GONE);

        view.findViewById(R.id.submit).setOnClickListener(this);

        // The rating buttons start GONE. afterTextChanged later switches them between VISIBLE and
        // INVISIBLE.
        goodButton.setVisibility(View.GONE);
        badButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.submit:
                // Only a zero-length note is refused. Text made only of spaces passes this check
                // and is submitted.
                final String comment = notes.getText().toString();
                if (comment.isEmpty()) {
                    handler.sendEmptyMessage(MSG_CANNOT_ADD_EMPTY_NOTE);
                } else {

                    AnalyticsEvent event = new AnalyticsEvent("Notes");
                    event.addProperty("Location", "Evaluator");
                    Analytics.getInstance().logEvent(event);

                    // The progress bar is shown at once. Each of the three callbacks hides it
                    // again by posting MSG_SHOW_PROGRESS with View.GONE in arg1. getSyncRequest
                    // runs at click time, so the category and video position are captured at this
                    // moment.
                    progressBar.setVisibility(View.VISIBLE);
                    //add comment
                    getSyncService().addSyncRequest(getSyncRequest(), false, new ServiceSyncRequester.QueueableSyncResponse() {
                        @Override
                        public void onError(SyncRequest request, int errorType, String errorMessage, String errorDetails) {

                            handler.sendMessage(handler.obtainMessage(MSG_SHOW_PROGRESS, View.GONE, 0));
                            handler.sendEmptyMessage(MSG_ADD_NOTE_FAILED);

                        }

                        @Override
                        public void onSuccess(SyncRequest request, TelvoRioApi.Response response) {

                            handler.sendMessage(handler.obtainMessage(MSG_SHOW_PROGRESS, View.GONE, 0));
                            // The submitted text travels as msg.obj so that the handler clears the
                            // field only if it still holds exactly that text. Anything typed while
                            // the request was pending is kept.
                            handler.sendMessage(handler.obtainMessage(MSG_CLEAR_TEXT, comment));
                            handler.sendEmptyMessage(MSG_CLOSE_ACTIVITY);

                        }

                        @Override
                        public void onQueuedForLater(SyncRequest request) {

                            handler.sendMessage(handler.obtainMessage(MSG_SHOW_PROGRESS, View.GONE, 0));
                            // After its toast, the queued case posts MSG_CLOSE_ACTIVITY, so a note
                            // queued for later also closes the screen.
                            handler.sendEmptyMessage(MSG_NOTE_QUEUED_UP_FOR_LATER);

                        }
                    });

                }
                break;
            // Good and bad are exclusive: toggling one unchecks the other. For example, with bad
            // checked, a tap on good leaves good checked and bad unchecked.
            case R.id.good_button:
                goodButton.toggle();
                if (badButton.isChecked()) {
                    badButton.setChecked(false);
                }
                break;
            case R.id.bad_button:
                badButton.toggle();
                if (goodButton.isChecked()) {
                    goodButton.setChecked(false);
                }
                break;
        }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // INVISIBLE rather than GONE keeps the buttons' layout space while the text is empty.
        if (editable.length() > 0) {
            goodButton.setVisibility(View.VISIBLE);
            badButton.setVisibility(View.VISIBLE);
        } else {
            goodButton.setVisibility(View.INVISIBLE);
            badButton.setVisibility(View.INVISIBLE);
        }
    }

    public SyncRequest getSyncRequest() {
        String positionId = getPositionId();
        String interviewId = getInterviewId();
        String answerId = getAnswerId();
        String comment = notes.getText().toString();
        // The category defaults to GENERAL. GOOD is tested first, so it wins if both buttons were
        // somehow checked.
        Comment.CommentCategory category = Comment.CommentCategory.GENERAL;
        if (goodButton.isChecked()) {
            category = Comment.CommentCategory.GOOD;
        } else if (badButton.isChecked()) {
            category = Comment.CommentCategory.BAD;
        }

        // The wrapper's current playback position is attached to the comment, boxed as a Long.
        long videoPosition = videoViewWrapper.getCurrentPosition();

        Interview interview = getState().getGraph().getInterview(getInterviewId());
        AddCommentSyncRequest addCommentSyncRequest = new AddCommentSyncRequest(positionId, interviewId, answerId, comment, category, Long.valueOf(videoPosition));

        // An assigned evaluation sends the comment alone. Otherwise the add-evaluator request is
        // added before the comment, so the compound request holds them in that order. A null
        // myEvaluation takes the compound path.
        if (interview.myEvaluation != null && interview.myEvaluation.isAssigned) {
            return addCommentSyncRequest;
        } else {
            CompoundSyncRequest compoundRequest = new CompoundSyncRequest();

            AddEvaluatorSyncRequest addEvaluatorSyncRequest = new AddEvaluatorSyncRequest(getPositionId(), getInterviewId(), getState().getGraph().getUser());
            compoundRequest.addRequest(addEvaluatorSyncRequest);

            compoundRequest.addRequest(addCommentSyncRequest);

            return compoundRequest;
        }


    }

    /**
     * Reads from the Bundle set in newInstance. A missing key yields null.
     */
    public String getPositionId() {
        return getArguments().getString(ARG_POSITION_ID);
    }

    public String getInterviewId() {
        return getArguments().getString(ARG_INTERVIEW);
    }

    public String getAnswerId() {
        return getArguments().getString(ARG_ANSWER);
    }

    /**
     * The details are updated before play is triggered, so playback starts with the new details.
     */
    public void autoPlayVideo(VideoViewWrapper.PlaybackDetails playbackDetails) {
        videoViewWrapper.updatePlaybackDetails(playbackDetails);
        videoViewWrapper.onPlayClicked();
    }

    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that constructs
     * the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_SHOW_PROGRESS:
                    progressBar.setVisibility(msg.arg1);
                    break;

                case MSG_CLEAR_TEXT:
                    // The field is cleared only when its text equals the submitted note.
                    if (notes.getText().toString().equals(msg.obj)) {
                        notes.setText("");
                    }
                    break;

                case MSG_CLOSE_ACTIVITY:
                    // getActivity is null once the fragment is detached, and then neither the
                    // finish nor the resume of shared video playback happens.
                    Activity parent = getActivity();
                    if (parent != null) {
                        parent.finish();
                        state.getVideoManager().play();
                    }
                    break;

                case MSG_ADD_NOTE_FAILED: {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.add_comment_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                case MSG_CANNOT_ADD_EMPTY_NOTE: {
                    Toast.makeText(getActivity(), R.string.cannot_add_empty_comment, Toast.LENGTH_SHORT).show();
                    break;
                }

                case MSG_NOTE_QUEUED_UP_FOR_LATER: {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.delayed_comment_added, Toast.LENGTH_SHORT).show();
                    }
                    // The close is posted as a new message, so it runs after this toast has been
                    // shown.
                    sendEmptyMessage(MSG_CLOSE_ACTIVITY);
                    break;
                }

            }

        }
    };

    // Releases the active video texture once and lets the evaluator details screen refresh afterwards.
    public synchronized void onAbandonTexture() {
        if (!isAbandoned) { //should only happen once
            // Defaults to false when the flag was never put in the arguments.
            boolean fromPopup = getArguments().getBoolean(ARG_CAME_FROM_POPUP, false);
            state.getVideoManager().abandonActiveTexture(fromPopup, false);

            // Either the group fragment or its details fragment may be absent. In that case the
            // texture is still abandoned, but no refresh happens.
            final EvaluatorGroupFragment fragment = (EvaluatorGroupFragment)getFragmentManager().findFragmentByTag("frag_group_evaluator");
            EvaluatorDetailsFragment frag = null;

            if (fragment != null) {
                frag = fragment.getEvaluatorDetailsFrag();
            }

            if (frag != null) {
                frag.abandonedTextureRefresh();
            }

            // Set inside the synchronized method, so concurrent calls cannot both abandon the
            // texture.
            isAbandoned = true;
        }
    }

}
