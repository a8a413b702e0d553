/*
 * Shows a dialog for typing a note on an interview, optionally tied to an answer, and submits it
 * as an AddCommentSyncRequest through the sync service. getInstance stores the position, interview
 * and optional answer ids as arguments, and the getters read them back when Submit is pressed. On
 * success the live notes fragment found by tag is refreshed. On error a toast is posted on the UI
 * thread.
 */
package com.telvorio.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.fragments.LiveNotesFragment;
import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.manager.R;
import com.telvorio.manager.services.requests.AddCommentSyncRequest;

public class LiveAddNoteFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    /**
     * Argument keys written by getInstance and read back by the getters below.
     */
    public static final String ARG_POSITION = "position";
    public static final String ARG_INTERVIEW = "interview";
    public static final String ARG_ANSWER = "answer";

    /**
     * Leaves out the answer key, so getAnswer returns null for notes created this way.
     */
    public static LiveAddNoteFragment getInstance(String position, String interview) {
        LiveAddNoteFragment f = new LiveAddNoteFragment();
        Bundle args = new Bundle();

        args.putString(ARG_POSITION, position);
        args.putString(ARG_INTERVIEW, interview);

        f.setArguments(args);
        return f;
    }

    public static LiveAddNoteFragment getInstance(String position, String interview, String answer) {
        LiveAddNoteFragment f = new LiveAddNoteFragment();
        Bundle args = new Bundle();

        args.putString(ARG_POSITION, position);
        args.putString(ARG_INTERVIEW, interview);
        if (answer != null) {
            // timeline comments have no answer, so the key is left out
            args.putString(ARG_ANSWER, answer);
        }

        f.setArguments(args);
        return f;
    }

    /**
     * The getters rely on the fragment having been created through getInstance, which sets the
     * arguments Bundle.
     */
    public String getPosition() {
        return getArguments().getString(ARG_POSITION);
    }

    public String getInterview() {
        return getArguments().getString(ARG_INTERVIEW);
    }

    public String getAnswer() {
        return getArguments().getString(ARG_ANSWER);
    }

    /**
     * Kept from onCreateDialog so onClick can read the note text from the inflated layout.
     */
    View root;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        root = getActivity().getLayoutInflater().inflate(R.layout.frag_live_add_note, null);

        // The positive button routes to this fragment's onClick; AlertDialog dismisses itself
        // after either button.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_comment)
                .setPositiveButton(R.string.submit, this)
                .setNegativeButton(android.R.string.cancel, null)
                .setView(root)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button has a null listener, so only Submit reaches here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The note is sent as typed, with no trimming or empty check.
            final String note = ((TextView) root.findViewById(R.id.note_to_add)).getText().toString();

            AnalyticsEvent event = new AnalyticsEvent("Notes");
            event.addProperty("Location", "Live");
            Analytics.getInstance().logEvent(event);

            // Captured now because the sync callbacks can run after the dialog is dismissed, when
            // getActivity may return null.
            final FragmentActivity activity = getActivity();
            // for comment context on timeline there is no answer id
            AddCommentSyncRequest comment = new AddCommentSyncRequest(getPosition(), getInterview(), getAnswer(), note, Comment.CommentCategory.GENERAL, -1L);
            // The follow-up comments sync is turned off; onSuccess below refreshes the live notes
            // view directly.
            comment.setDoCommentsSyncAfterSuccess(false);
            getSyncService().addSyncRequest(comment, false, new SyncResponse() {
                @Override
                public void onError(SyncRequest syncRequest, int httpStatus, String error, String info) {
                    // Toasts must be shown from the main thread, so the error callback posts the
                    // toast through runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.add_comment_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onSuccess(SyncRequest syncRequest, TelvoRioApi.Response response) {
                    // If no fragment has this tag, the lookup gives null, the instanceof check
                    // fails and nothing is refreshed.
                    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("frag_live_notes");
                    if (fragment instanceof LiveNotesFragment) {
                        ((LiveNotesFragment) fragment).refresh();
                    }
                }
            });
        }
    }
}
