/*
 * Manages a notes popup for either a whole interview or one answer: it lists the comments and
 * handles add, delete and seek clicks. setIds and setComments must be called before the popup is
 * shown, since setupInnerView reads the comments and the ids feed requests, matching and the
 * saved-state prefix. New notes are typed inline and sent through the activity's sync service,
 * whose callbacks report back through a Handler that updates progress, clears the editor or
 * toasts. Otherwise the add button opens NotesActivity on the selected video. The anchor's notes
 * icon switches to its open variant on show and is reset with the note count on dismiss.
 */
package com.telvorio.manager.views.popups;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.manager.NotesActivity;
import com.telvorio.manager.R;
import com.telvorio.manager.SyncActivity;
import com.telvorio.manager.fragments.ConfirmDeleteCommentFragment;
import com.telvorio.manager.fragments.NotesFragment;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.ServiceSyncRequester;
import com.telvorio.manager.services.requests.AddCommentSyncRequest;
import com.telvorio.manager.services.requests.AddEvaluatorSyncRequest;
import com.telvorio.manager.services.requests.CompoundSyncRequest;
import com.telvorio.manager.video.VideoManager;
import com.telvorio.manager.video.VideoViewWrapper;
import com.telvorio.manager.views.EvaluatorQuestionsAdapter;
import com.telvorio.manager.views.ViewUtils;

public class NotesPopupHelper extends BoundedPopupHelper implements View.OnClickListener {

    /**
     * Handler message codes; MSG_SHOW_PROGRESS carries a View visibility constant in arg1.
     */
    private static final int MSG_SHOW_PROGRESS = 0;
    private static final int MSG_CLEAR_TEXT_AND_CLOSE = 1;
    private static final int MSG_ADD_NOTE_FAILED = 2;
    private static final int MSG_CANNOT_ADD_EMPTY_NOTE = 3;
    private static final int MSG_NOTE_QUEUED_UP_FOR_LATER = 4;
    private static final String STATE_IS_SHOWING = "is_showing";
    private static final String STATE_ADD_NOTE_VISIBLE = "add_note_visible";
    private static final String STATE_ADD_NOTE_TEXT = "add_note_text";
    /**
     * The prefixes keep interview-level and answer-level popups from overwriting each other's keys
     * in one Bundle, e.g. "response_is_showing" versus "candidate_is_showing".
     */
    private static final String CANDIDATE_PREFIX = "candidate_";
    private static final String RESPONSE_PREFIX = "response_";
    public static final String STATE_IS_RESPONSE_SHOWING = RESPONSE_PREFIX + STATE_IS_SHOWING;
    public static final String STATE_IS_CANDIDATE_SHOWING = CANDIDATE_PREFIX + STATE_IS_SHOWING;

    /**
     * videoId is stored as providerPosition, the index used to look up the video wrapper; isInline
     * chooses between inline editing and launching NotesActivity.
     */
    public NotesPopupHelper(Context context, boolean isInline, boolean isFromHeader, int videoId) {
        super(context);

        this.isAddInline = isInline;
        this.isFromHeader = isFromHeader;
        this.providerPosition = videoId;
    }

    public NotesPopupHelper(Context context, boolean isInline, boolean isFromHeader) {
        this(context, isInline, isFromHeader, 0);
    }

    String positionId;
    String interviewId;
    /**
     * A null answerId marks the popup as belonging to the whole interview rather than to one
     * answer.
     */
    String answerId;

    EvaluatorQuestionsAdapter.VideoQuestionHelper videoQuestionHelper;
    int providerPosition;

    public void setVideoQuestionHelper(EvaluatorQuestionsAdapter.VideoQuestionHelper helper) {
        this.videoQuestionHelper = helper;
    }

    /**
     * Restoring finds the saved values only when setIds has given the same null or non-null
     * answerId before restore as before save.
     */
    private String getStatePrefix() {
        return answerId == null ? CANDIDATE_PREFIX : RESPONSE_PREFIX;
    }

    /**
     * Requires the popup view to be inflated. The showing flag is always written, but the add-note
     * flag and the draft text only while the editor is visible, so a closed editor restores with
     * the defaults false and empty.
     */
    public void onSaveInstanceState(Bundle state) {
        state.putBoolean(getStatePrefix() + STATE_IS_SHOWING, isPopupShowing());

        View popupLayout = popupView.findViewById(R.id.notes_root);
        EditText notesEdit = (EditText) popupView.findViewById(R.id.notes);

        if (popupLayout.getVisibility() == View.VISIBLE) {
            state.putBoolean(getStatePrefix() + STATE_ADD_NOTE_VISIBLE, popupLayout.getVisibility() == View.VISIBLE);
            state.putString(getStatePrefix() + STATE_ADD_NOTE_TEXT, notesEdit.getText().toString());
        }
    }

    /**
     * Reopens the inline editor only if it was visible when saved, putting the draft back with the
     * cursor at its end and requesting the soft keyboard; it does not show the popup itself.
     */
    public void onRestoreInstanceState(Bundle state) {
        // TODO: If the user is still in the note, but just rotates, it loads up visible again.
        boolean isVisible = state.getBoolean(getStatePrefix() + STATE_ADD_NOTE_VISIBLE, false);
        String inputText = state.getString(getStatePrefix() + STATE_ADD_NOTE_TEXT, "");

        View popupLayout = popupView.findViewById(R.id.notes_root);
        EditText notesEdit = (EditText) popupView.findViewById(R.id.notes);

        if (isVisible) {
            popupLayout.setVisibility(View.VISIBLE);
            notesEdit.setText(inputText);
            notesEdit.setSelection(notesEdit.getText().length());

            notesEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) notesEdit.getContext().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.showSoftInput(notesEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    boolean isAddInline;
    boolean isFromHeader;

    public void setInitValues(boolean isShowingInline, boolean isFromHeader) {
        this.isAddInline = isShowingInline;
        this.isFromHeader = isFromHeader;
    }

    /**
     * Answer ids match when both are null or when the stored one equals the argument; a stored
     * null against a non-null argument fails. Position and interview must also be equal, e.g.
     * stored (p1, i1, a7) against (p1, i1, null) gives false.
     */
    public boolean isMatch(String positionId, String interviewId, String answerId) {
        boolean match;

        if (answerId == null && this.answerId == null) {
            match = true;
        } else if (this.answerId != null) {
            match = this.answerId.equals(answerId);
        } else {
            match = false;
        }

        match = positionId.equals(this.positionId) && this.interviewId.equals(interviewId) && match;

        return match;
    }

    JSONifiableArray<Comment> comments;

    /**
     * Rebuilds the list at once if the popup view already exists; otherwise the comments are only
     * stored.
     */
    public void setComments(JSONifiableArray<Comment> comments) {
        this.comments = comments;

        if (popupView != null) {
            this.setupInnerView(popupView);
        }
    }

    public void setIds(String positionId, String interviewId, String answerId) {
        this.positionId = positionId;
        this.interviewId = interviewId;
        this.answerId = answerId;
    }

    /**
     * Set on show and cleared on dismiss, so onDismiss updates the icon once per showing.
     */
    View anchorView;

    // So many ways to dismiss the popup, reliable place to update the notes icon
    @Override
    public void onDismiss() {
        super.onDismiss();

        if (anchorView != null) {
            ImageView notesIcon = (ImageView) anchorView.findViewById(R.id.notes_inner);

            // The closed icon reflects the current note count, with no comments counted as zero.
            int numNotes = comments != null ? comments.size() : 0;
            notesIcon.setImageResource(ViewUtils.getNotesIcon(isFromHeader, false, numNotes));
            anchorView = null;
        }


    }

    @Override
    public void showPopup(Context context, View anchorView, int width, int height) {
        this.anchorView = anchorView;
        super.showPopup(context, anchorView, width, height);
        // The anchor's notes_inner icon switches to its open variant, chosen by the header flag
        // and the note count.
        int numNotes = comments != null ? comments.size() : 0;
        ((ImageView)anchorView.findViewById(R.id.notes_inner)).setImageResource(ViewUtils.getNotesIcon(isFromHeader, true, numNotes));
    }

    /**
     * Requires setComments first, since comments is dereferenced. Rows are removed before
     * rebuilding, so repeated calls do not duplicate notes; when the array is null, the old rows
     * stay.
     */
    @Override
    protected void setupInnerView(View root) {
        root.findViewById(R.id.add_note).setOnClickListener(this);
        this.popupView.findViewById(R.id.submit).setOnClickListener(this);

        Comment[] comments = this.comments.get();

        ViewGroup container = (ViewGroup)root.findViewById(R.id.notes_group);
        LayoutInflater inflater = LayoutInflater.from(root.getContext());

        if (comments != null)  {

            container.removeAllViews();

            for (Comment comment : comments) {
                View view = inflater.inflate(R.layout.view_single_note, container, false);
                container.addView(view);

                TextView name = (TextView) view.findViewById(R.id.title);
                name.setText(comment.author.fullName);

                TextView text = (TextView) view.findViewById(R.id.note);
                text.setText(comment.text);

                View delete = view.findViewById(R.id.delete_note);
                // Tagged with its comment so onClick can pass it to deleteNote.
                delete.setTag(comment);
                delete.setOnClickListener(this);

                ImageView category = (ImageView) view.findViewById(R.id.category);
                // TODO: Do something about notes category

                // Note categories are all hidden
                category.setVisibility(View.GONE);

                TextView date = (TextView) view.findViewById(R.id.date);
                Long offset = comment.offsetMillis;

                date.setText(com.telvorio.api.utils.ViewUtils.makeDate(root.getContext(), comment.createDate));
            }
        }
    }

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the helper; the
     * sync callbacks post here so that their view changes run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // After a successful submit, the editor is emptied and hidden and the soft
                // keyboard is closed; the comments list itself is not changed here.
                case MSG_CLEAR_TEXT_AND_CLOSE : {
                    EditText edit = (EditText) popupView.findViewById(R.id.notes);
                    edit.setText("");

                    popupView.findViewById(R.id.notes_root).setVisibility(View.GONE);

                    InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

                    break;
                } case MSG_SHOW_PROGRESS : {
                    popupView.findViewById(R.id.progress).setVisibility(msg.arg1);
                    break;
                } case MSG_ADD_NOTE_FAILED : {
                    Toast.makeText(popupView.getContext(), R.string.add_comment_failed, Toast.LENGTH_SHORT).show();
                    break;
                } case MSG_CANNOT_ADD_EMPTY_NOTE : {
                    Toast.makeText(popupView.getContext(), R.string.cannot_add_empty_comment, Toast.LENGTH_SHORT).show();
                    break;
                } case MSG_NOTE_QUEUED_UP_FOR_LATER : {
                    Toast.makeText(popupView.getContext(), R.string.delayed_comment_added, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };

    /**
     * Requires setVideoQuestionHelper. If another video is active it is paused; if the target is
     * already active, its texture is abandoned. The target then becomes active and its playback
     * details are stored in the UI state before NotesActivity starts with this popup's ids.
     */
    private void startAddNoteVideoActivity(Context context) {
        AppState appState = AppState.getInstance();
        VideoManager vm = appState.getVideoManager();

        VideoViewWrapper oldVideo = vm.getActiveViewGroup();
        VideoViewWrapper newVideo = this.videoQuestionHelper.getVideoViewWrapper(providerPosition);

        //new VideoView is not tied to a current texture, stop playing old vid
        if(oldVideo != newVideo) vm.pause();
        //new VideoView will be a new VideoTexture, kill the old one
        else AppState.getInstance().getVideoManager().abandonActiveTexture(false, false);

        appState.getUiState().setPlaybackDetails(newVideo.getPlaybackDetails());
        vm.setActiveViewGroup(newVideo, false);

        Intent intent = new Intent(context, NotesActivity.class);
        intent.putExtras(NotesFragment.getArgs(positionId, interviewId, answerId, false));
        context.startActivity(intent);
    }


    /**
     * Shows the editor, focuses it and asks for the soft keyboard without sending anything.
     */
    private void addNoteInline() {
        popupView.findViewById(R.id.notes_root).setVisibility(View.VISIBLE);
        View et = popupView.findViewById(R.id.notes);

        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Empty text only toasts: it logs no analytics and sends nothing. Text made only of whitespace
     * is not empty and is sent.
     */
    private void submitNoteInline(SyncActivity activity) {
        EditText edit = (EditText) popupView.findViewById(R.id.notes);
        final String comment = edit.getText().toString();

        if (comment.isEmpty()) {
            handler.sendEmptyMessage(MSG_CANNOT_ADD_EMPTY_NOTE);
            return;
        }

        AnalyticsEvent ae = new AnalyticsEvent("Notes");
        ae.addProperty("Location", "Evaluator");
        Analytics.getInstance().logEvent(ae);

        // Shown directly here; each callback below hides it again through MSG_SHOW_PROGRESS.
        popupView.findViewById(R.id.progress).setVisibility(View.VISIBLE);

        // Add comment
        AddCommentSyncRequest aReq = new AddCommentSyncRequest(positionId, interviewId, answerId, comment, Comment.CommentCategory.GENERAL, -1L);
        SyncRequest req = aReq;

        // Also add evaluator
        Interview in = activity.getState().getGraph().getInterview(interviewId);
        // If the user is not an assigned evaluator of this interview, the comment is sent inside a
        // compound request, added after an AddEvaluator request, e.g. an unassigned user sends
        // [add evaluator, add comment].
        if (in.myEvaluation == null || !in.myEvaluation.isAssigned) {
            CompoundSyncRequest cReq = new CompoundSyncRequest();
            cReq.addRequest(new AddEvaluatorSyncRequest(positionId, interviewId, activity.getState().getGraph().getUser()));
            cReq.addRequest(aReq);

            req = cReq;
        }

        // A queued request hides progress and toasts that the note will be added later, but keeps
        // the typed text; an error hides progress and toasts failure; success hides progress and
        // clears and closes the editor.
        activity.getSyncService().addSyncRequest(req, false, new ServiceSyncRequester.QueueableSyncResponse() {

            @Override
            public void onQueuedForLater(SyncRequest syncRequest) {
                final Message msg1 = handler.obtainMessage(MSG_SHOW_PROGRESS, View.GONE,0);
                handler.sendMessage(msg1);
                handler.sendEmptyMessage(MSG_NOTE_QUEUED_UP_FOR_LATER);
            }

            public void onError(SyncRequest syncRequest, int resultCode, String errorMessage, String data) {
                final Message msg1 = handler.obtainMessage(MSG_SHOW_PROGRESS, View.GONE,0);
                handler.sendMessage(msg1);
                handler.sendEmptyMessage(MSG_ADD_NOTE_FAILED);
            }

            public void onSuccess(SyncRequest syncRequest, TelvoRioApi.Response response) {
                final Message msg1 = handler.obtainMessage(MSG_SHOW_PROGRESS, View.GONE, 0);
                handler.sendMessage(msg1);

                final Message msg2 = handler.obtainMessage(MSG_CLEAR_TEXT_AND_CLOSE, comment);
                handler.sendMessage(msg2);
            }
        });

    }

    /**
     * Deletion is not done here; a confirmation dialog receives the ids and the comment id.
     */
    private void deleteNote(SyncActivity activity, Comment comment) {
        ConfirmDeleteCommentFragment frag = ConfirmDeleteCommentFragment.getInstance(positionId, interviewId, answerId, comment.id);
        frag.show(activity.getSupportFragmentManager(), "confirm_delete_comment_frag");
    }



    /**
     * Seeks the video at providerPosition to the given offset and plays it; requires
     * setVideoQuestionHelper.
     */
    private void skipToOffset(Long offset) {
        VideoViewWrapper candidateVideoViewWrapper = videoQuestionHelper.getVideoViewWrapper(providerPosition);
        candidateVideoViewWrapper.seekAndPlay(offset);
    }

    @Override
    public void onClick(View v) {
        // The view's context must be a SyncActivity, or the cast throws.
        SyncActivity activity = (SyncActivity)v.getContext();

        if (activity == null) return;

        int id = v.getId();

        // Dispatches on view id; backgrounder views must carry a Long tag and delete buttons a
        // Comment tag.
        if (id == R.id.add_note) {
            if (isAddInline) {
                addNoteInline();
            } else {
                startAddNoteVideoActivity(activity);
            }
        } else if (id == R.id.submit) {
            submitNoteInline(activity);
        } else if (id == R.id.backgrounder) {
            skipToOffset((Long) v.getTag());
        } else if (id == R.id.delete_note) {
            deleteNote(activity, (Comment)v.getTag());
        }
    }

    @Override
    protected int getResourceId() {
        return R.layout.view_notes;
    }
}
