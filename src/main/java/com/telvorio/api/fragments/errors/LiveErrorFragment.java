package com.telvorio.api.fragments.errors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;

/**
 * Explains a live interview connection error. The host activity must implement
 * OnLiveErrorAction: "test again" leads to onRetryConnectionTest, "exit" to onExitWithoutSurvey.
 */
public class LiveErrorFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String ARG_ERROR = "error";
    public static final String ARG_CODE = "code";
    public static final String ARG_MESSAGE = "message";

    public interface OnLiveErrorAction {
        void onRetryConnectionTest();

        void onExitWithoutSurvey();
    }

    /**
     * @param error the engine's error number
     * @param code the live interview code
     * @param message a line for support (also what the host logs)
     */
    public static LiveErrorFragment getInstance(int error, String code, String message) {
        LiveErrorFragment f = new LiveErrorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR, error);
        args.putString(ARG_CODE, code);
        args.putString(ARG_MESSAGE, message);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        setCancelable(false);
        String text = getString(R.string.api_live_error_msg, args.getInt(ARG_ERROR))
                + "\n\n" + args.getString(ARG_MESSAGE) + " (" + args.getString(ARG_CODE) + ")";
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.api_live_error_title)
                .setMessage(text)
                .setPositiveButton(R.string.api_live_error_retry, this)
                .setNegativeButton(R.string.api_live_error_exit, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OnLiveErrorAction host = (OnLiveErrorAction) getActivity();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            host.onRetryConnectionTest();
        } else {
            host.onExitWithoutSurvey();
        }
    }
}
