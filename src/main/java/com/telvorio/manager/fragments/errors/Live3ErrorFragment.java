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
 * Warn the user that the Live3.0 interview that they are attempting to use is not supported.
 */
public class Live3ErrorFragment extends DialogFragment {

    /** Flag that when specified must be {@code true} or {@code false} */
    public static final String EXTRA_IS_INLINE = "inline";
    /** For use in transactions when using {@link #show(FragmentManager, String)} */
    public static final String TAG = "Live3ErrorFragment";

    /**
     * Build a new instance of this {@link DialogFragment}.
     * @param isInline When {@code true} clear the live state when the dialog is confirmed. Otherwise, do nothing.
     */
    public static Live3ErrorFragment getInstance(final boolean isInline) {
        // The flag lives in the arguments bundle so that it is restored when the framework
        // recreates this fragment through the no-argument constructor.
        final Live3ErrorFragment fragment = new Live3ErrorFragment();
        final Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_INLINE, isInline);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isInline() {
        // Assumes arguments from getInstance. An absent key yields false.
        return getArguments().getBoolean(EXTRA_IS_INLINE);
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.live3_not_supported_title)
                .setMessage(R.string.live3_not_supported)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // When inline, confirming clears live state using the network cache. When
                        // not inline, the button only dismisses.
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
