package com.telvorio.api.fragments.errors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;

/**
 * Tells the participant that the other side removed them from the room. Confirming calls the host
 * activity's onBootedOut (the host implements OnBootedOutComplete).
 */
public class LiveForcedOutErrorFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public interface OnBootedOutComplete {
        void onBootedOut();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.api_live_forced_out_title)
                .setMessage(R.string.api_live_forced_out_msg)
                .setPositiveButton(android.R.string.ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (getActivity() instanceof OnBootedOutComplete) {
            ((OnBootedOutComplete) getActivity()).onBootedOut();
        }
    }
}
