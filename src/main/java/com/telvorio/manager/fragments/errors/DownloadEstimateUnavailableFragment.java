/*
 * Asks whether to download a position when no download estimate can be given off Wi-Fi, and starts
 * that download on confirmation. Only the position id is kept, in the arguments bundle; the
 * Position itself is looked up in the shared AppState graph when the button is pressed.
 */
package com.telvorio.manager.fragments.errors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.model.evaluator.Position;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;

public class DownloadEstimateUnavailableFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = "DownloadEstimateUnavailableFragment";

    public static final String ARG_POSITION = "position";

    /**
     * The id goes into the arguments rather than a field so it is still present when the framework
     * recreates the fragment.
     */
    public static DownloadEstimateUnavailableFragment getInstance(final String positionId) {
        final DownloadEstimateUnavailableFragment fragment = new DownloadEstimateUnavailableFragment();
        final Bundle arguments = new Bundle();
        arguments.putString(ARG_POSITION, positionId);
        fragment.setArguments(arguments);
        return fragment;
    }

    public AppState getState() {
        return AppState.getInstance();
    }

    public String getPositionId() {
        return getArguments().getString(ARG_POSITION);
    }

    /**
     * Resolved fresh on every call, so the result reflects whatever the shared graph holds at
     * click time rather than when the dialog was built.
     */
    public Position getPosition() {
        return getState().getGraph().getPosition(getPositionId());
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.no_wifi_connection)
                .setMessage(R.string.estimate_not_available_on_wifi)
                .setPositiveButton(R.string.download, this)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Only the positive button uses this listener; the negative button passes null and just
     * dismisses, so which is never checked here.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        getState().getDownloadManager().downloadPosition(getActivity(), getPosition());
    }


}
