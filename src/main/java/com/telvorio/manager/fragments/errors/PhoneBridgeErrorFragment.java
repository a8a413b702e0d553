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
 * Warn the user that they are attempting to download a phone bridge interview.
 */
public class PhoneBridgeErrorFragment extends DialogFragment {

    /** Flag that when specified must be {@code true} or {@code false} */
    public static final String EXTRA_IS_INLINE = "inline";
    /** For use in transactions when using {@link #show(FragmentManager, String)} */
    public static final String TAG = "PhoneBridgeErrorFragment";

    /**
     * Build a new instance of this {@link DialogFragment}.
     * @param isInline When {@code true} clear the live state when the dialog is confirmed. Otherwise, do nothing.
     */
    public static PhoneBridgeErrorFragment getInstance(final boolean isInline) {
        // Storing the flag in arguments keeps it across the framework recreating the fragment
        // through its no-argument constructor.
        final PhoneBridgeErrorFragment fragment = new PhoneBridgeErrorFragment();
        final Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_INLINE, isInline);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isInline() {
        // Only meaningful for instances from getInstance. A missing key reads as false.
        return getArguments().getBoolean(EXTRA_IS_INLINE);
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.errorDownloadCodeVueTitle)
                .setMessage(R.string.errorPhoneBridgeInterview)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears live state, passing the network cache, only when inline.
                        // Otherwise confirmation merely dismisses.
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
