/*
 * Shows a yes/no dialog about a missing Wi-Fi connection for the position whose id is kept in the
 * arguments. The sync callbacks from SyncDialogFragment have empty bodies, so sync results do not
 * change this dialog. "No" passes a null listener and only closes the dialog.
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

public class DeleteOnWifiOnlyFragment extends SyncDialogFragment implements
		DialogInterface.OnClickListener {

	/**
	 * Key under which getInstance stores the position id and getPositionId reads it.
	 */
	private static final String ARG_POSITION_ID = "position";

	/**
	 * Keeps the position id in the arguments Bundle, where getPositionId reads it.
	 */
	public static DeleteOnWifiOnlyFragment getInstance(String positionId) {
		DeleteOnWifiOnlyFragment f = new DeleteOnWifiOnlyFragment();
		Bundle args = new Bundle();
		args.putString(ARG_POSITION_ID, positionId);
		f.setArguments(args);
		return f;
	}

	public String getPositionId() {
		return getArguments().getString(ARG_POSITION_ID);
	}

	/**
	 * Sync results are ignored here.
	 */
	@Override
	public void onSyncComplete(SyncComplete syncComplete) {
	}

	@Override
	public void onSyncQueuedUpForLater(SyncRequest request) {
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Built on the activity context itself, without the themed wrapper or the no-title window
		// feature.
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.no_wifi_connection_title)
			.setMessage(R.string.no_wifi_connection_subtitle)
			.setPositiveButton(android.R.string.yes, this)
			.setNegativeButton(android.R.string.no, null)
			.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
