/*
 * Shows a notice, titled with the no-Wi-Fi string, that the download will resume on Wi-Fi;
 * pressing OK only dismisses it and changes no state.
 */
package com.telvorio.manager.fragments.errors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.manager.R;

public class WifiWarningFragment extends DialogFragment {

    /** For use in transactions when using {@link #show(FragmentManager, String)} */
    public static final String TAG = "BlackberryNotSupportedErrorFragment";

    /**
     * Build a new instance of this {@link DialogFragment}.
     */
    public static WifiWarningFragment getInstance() {
        // The fragment takes no arguments, so there is nothing to restore when the framework
        // recreates it.
        return new WifiWarningFragment();
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.no_wifi_connection)
                .setMessage(R.string.download_will_resume_on_wifi)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

}
