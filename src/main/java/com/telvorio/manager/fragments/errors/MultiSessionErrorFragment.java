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
 * Warn the user that they are attempting to download a Multi session interview that is not supported.
 */
public class MultiSessionErrorFragment extends DialogFragment {

    /** Flag that when specified must be {@code true} or {@code false} */
    public static final String EXTRA_IS_INLINE = "inline";
    /** For use in transactions when using {@link #show(FragmentManager, String)} */
    public static final String TAG = "MultiSessionErrorFragment";

    /**
     * Build a new instance of this {@link DialogFragment}.
     * @param isInline When {@code true} clear the live state when the dialog is confirmed. Otherwise, do nothing.
     */
    public static MultiSessionErrorFragment getInstance(final boolean isInline) {
        // The flag is kept in arguments rather than a field, because those survive recreation
        // through the no-argument constructor.
        final MultiSessionErrorFragment fragment = new MultiSessionErrorFragment();
        final Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_INLINE, isInline);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isInline() {
        // Requires arguments set by getInstance. A bundle lacking the key gives false.
        return getArguments().getBoolean(EXTRA_IS_INLINE);
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.unsupported_interview)
                .setMessage(R.string.error_multi_session)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only inline use clears live state with the network cache. Otherwise
                        // pressing OK just closes the dialog.
                        if ( isInline() ) {
                            final AppState state = AppState.getInstance();
                            state.getLiveState().clear(state.getNetworkCache());
                        }
                    }
                })
                .create();
    }

}
