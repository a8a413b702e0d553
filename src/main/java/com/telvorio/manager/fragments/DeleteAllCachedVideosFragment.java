/*
 * Asks for yes/no confirmation before removing every cached video. On yes it deletes all downloads
 * through the download manager and switches off the "show only saved interviews" filter. It then
 * tells the fragment tagged "frag_download_manager" to refresh through onDeleteComplete. Choosing
 * no only closes the dialog.
 */
package com.telvorio.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.telvorio.manager.R;

public class DeleteAllCachedVideosFragment extends BaseDialogFragment implements
		DialogInterface.OnClickListener {
	private static final String TAG = "DeleteAllCachedVideosFragment";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Applies the fragment's theme to the dialog through a wrapped context.
		final Context contextHack = new ContextThemeWrapper(getActivity(), getTheme());

		Dialog dialog = new AlertDialog.Builder(contextHack)
			.setTitle(R.string.delete_videos)
			.setMessage(R.string.delete_all_subtitle)
			.setPositiveButton(R.string.yes, this)
			.setNegativeButton(R.string.no, this)
		.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Deletion is given both the graph and the network cache.
			getState().getDownloadManager().deleteAllDownloads(getGraph(), getState().getNetworkCache());
			getState().getUiState().setShowOnlySavedInterviews(false, getFragmentManager());
			// Found by tag in the activity's support fragment manager and cast to
			// DownloadManagerFragment.
			DownloadManagerFragment fragment = (DownloadManagerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("frag_download_manager");
			fragment.onDeleteComplete();
		}
	}
}
