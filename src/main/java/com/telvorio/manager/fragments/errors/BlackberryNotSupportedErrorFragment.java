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
 * Error dialog whose OK button may reset live state, depending on the inline flag given to
 * getInstance.
 */
public class BlackberryNotSupportedErrorFragment extends DialogFragment {

    /** Flag that when specified must be {@code true} or {@code false} */
    public static final String EXTRA_IS_INLINE = "inline";
    /** For use in transactions when using {@link #show(FragmentManager, String)} */
    public static final String TAG = "BlackberryNotSupportedErrorFragment";

    /**
     * Build a new instance of this {@link DialogFragment}.
     * @param isInline When {@code true} clear the live state when the dialog is confirmed. Otherwise, do nothing.
     */
    public static BlackberryNotSupportedErrorFragment getInstance(final boolean isInline) {
        // The flag goes in the arguments bundle, not a field, so it survives when the framework
        // recreates the fragment through its no-argument constructor.
        final BlackberryNotSupportedErrorFragment fragment = new BlackberryNotSupportedErrorFragment();
        final Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_INLINE, isInline);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isInline() {
        // Needs arguments set by getInstance. A bundle without the key reads as false.
        return getArguments().getBoolean(EXTRA_IS_INLINE);
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.errorDownloadCodeVueTitle)
                .setMessage(R.string.errorBlackberryNotSupportedInLive)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only inline use clears live state, passing the network cache. Otherwise
                        // the button just dismisses.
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
