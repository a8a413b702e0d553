package com.telvorio.manager.fragments.errors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;

/**
 * Warn the user that they are attempting to download an interview that has already been recorded
 * and uploaded.
 */
public class InterviewTakenErrorFragment extends DialogFragment {

    /** Flag that when specified must be {@code true} or {@code false} */
    public static final String EXTRA_IS_INLINE = "inline";
    /** For use in transactions when using {@link #show(FragmentManager, String)} */
    public static final String TAG = "InterviewTakenErrorFragment";

    /**
     * Build a new instance of this {@link DialogFragment}.
     * @param isInline When {@code true} clear the live state when the dialog is confirmed. Otherwise, do nothing.
     */
    public static InterviewTakenErrorFragment getInstance(final boolean isInline) {
        // Arguments, not fields, hold the flag so that it survives the framework recreating the
        // fragment with its no-argument constructor.
        final InterviewTakenErrorFragment fragment = new InterviewTakenErrorFragment();
        final Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_INLINE, isInline);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isInline() {
        // Valid only on an instance built by getInstance. A missing key reads as false.
        return getArguments().getBoolean(EXTRA_IS_INLINE);
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        // Confirming is the only way this dialog acts on state. There is no other button.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.errorDownloadInterviewTakenTitle)
                .setMessage(R.string.errorDownloadInterviewTakenMsg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Live state is cleared, along with the network cache it is given, only
                        // when inline. Otherwise OK just closes the dialog.
                        if ( isInline() ) {
                            final AppState state = AppState.getInstance();
                            state.getLiveState().clear(state.getNetworkCache());
                        }
                    }
                })
                .setCancelable(false)
                .create();
    }

}
