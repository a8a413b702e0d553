/*
 * Asks the user to confirm deleting one comment and, on yes, queues a DeleteCommentSyncRequest
 * through the sync requester. The comment is identified by four ids: position, interview, answer
 * and comment. They are kept in the arguments bundle so they survive re-creation, and the getters
 * read them back when the request is built. The sync callbacks do nothing.
 */
package com.telvorio.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.manager.R;
import com.telvorio.manager.services.requests.DeleteCommentSyncRequest;

public class ConfirmDeleteCommentFragment extends SyncDialogFragment implements DialogInterface.OnClickListener {

	public static final String FRAG_NAME = "confirm_delete_comment_frag";

	private static final String ARG_POSITION_ID = "position";
	private static final String ARG_INTERVIEW_ID = "interview";
	private static final String ARG_ANSWER_ID = "answer";
	private static final String ARG_COMMENT_ID = "comment";

	/**
	 * All four ids are stored as given; a null id is read back as null and passed into the
	 * request.
	 */
	public static ConfirmDeleteCommentFragment getInstance(String positionId, String interviewId, String answerId, String commentId) {
		ConfirmDeleteCommentFragment frag = new ConfirmDeleteCommentFragment();

		Bundle args = new Bundle();
		args.putString(ConfirmDeleteCommentFragment.ARG_POSITION_ID, positionId);
		args.putString(ConfirmDeleteCommentFragment.ARG_INTERVIEW_ID, interviewId);
		args.putString(ConfirmDeleteCommentFragment.ARG_ANSWER_ID, answerId);
		args.putString(ConfirmDeleteCommentFragment.ARG_COMMENT_ID, commentId);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Each getter reads the arguments afresh and needs them to be set, as getInstance does.
	 */
	public String getPositionId() {
		return getArguments().getString(ARG_POSITION_ID);
	}

	public String getInterviewId() {
		return getArguments().getString(ARG_INTERVIEW_ID);
	}

	public String getAnswerId() {
		return getArguments().getString(ARG_ANSWER_ID);
	}

	public String getCommentId() {
		return getArguments().getString(ARG_COMMENT_ID);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.delete_comment)
				.setMessage(R.string.delete_comment_msg)
				.setPositiveButton(android.R.string.yes, this)
				.setNegativeButton(android.R.string.no, null)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Only the positive button queues the request. The no button has no listener, so it
			// just closes the dialog. The ids are passed in position, interview, answer, comment
			// order.
			getSyncService().addSyncRequest(new DeleteCommentSyncRequest(
					getPositionId(), getInterviewId(), getAnswerId(), getCommentId()));
		}
	}

	@Override
	public void onSyncComplete(SyncComplete syncComplete) {}

	@Override
	public void onSyncQueuedUpForLater(SyncRequest request) {}
}
