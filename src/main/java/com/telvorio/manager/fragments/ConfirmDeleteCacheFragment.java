/*
 * Asks the user to confirm deleting all downloaded videos for one position. On yes, it looks up
 * the position in the graph by the id argument, tells the download manager to delete its
 * downloads, and then calls onDeleteComplete on the fragment tagged frag_download_manager. The
 * sync callbacks it overrides from SyncDialogFragment do nothing here.
 */
package com.telvorio.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.manager.R;

public class ConfirmDeleteCacheFragment extends SyncDialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_POSITION_ID = "position";

    public static ConfirmDeleteCacheFragment getInstance(String positionId) {
        ConfirmDeleteCacheFragment frag = new ConfirmDeleteCacheFragment();

        Bundle args = new Bundle();
        args.putString(ConfirmDeleteCacheFragment.ARG_POSITION_ID, positionId);
        frag.setArguments(args);

        return frag;
    }

    public String getPositionId() {
        return getArguments().getString(ARG_POSITION_ID);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle bundle) {
        // This fragment is the positive listener. AlertDialog dismisses itself after either button
        // is clicked, so onClick does not call dismiss.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_videos)
                .setMessage(R.string.delete_all_videos_for_position)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Position position = getGraph().getPosition(getPositionId());
            getState().getDownloadManager().deleteDownloads(position);

            // notify the download manager fragment that the delete is done
            FragmentActivity activity = getActivity();
            // The notify comes after deleteDownloads. The cast expects the fragment tagged
            // frag_download_manager to be a DownloadManagerFragment.
            android.support.v4.app.FragmentManager manager = activity.getSupportFragmentManager();
            DownloadManagerFragment frag =
                    (DownloadManagerFragment) manager.findFragmentByTag("frag_download_manager");
            frag.onDeleteComplete();
        }
    }

    @Override
    public void onSyncComplete(SyncComplete complete) {

    }

    @Override
    public void onSyncQueuedUpForLater(SyncRequest request) {

    }
}
