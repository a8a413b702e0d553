/*
 * Sends the user to the separate on-demand candidate app, or explains that it is needed.
 * redirectOrShow launches the installed app with the interview code as an extra and finishes the
 * calling activity; otherwise it shows this dialog. The dialog's button opens the store listing
 * for that app and finishes the activity whether or not the store opened.
 */
package com.telvorio.manager.fragments.errors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;
import com.telvorio.manager.R;

public class RedirectToOnDemandAppFragment extends DialogFragment {

    public static final String TAG = "RedirectToOnDemandAppFragment";

    public static void redirectOrShow(final FragmentActivity activity, final String interviewCode) {
        if ( Utils.isPackageInstalled(activity, "com.telvorio.candidate.generic") ) {
            final PackageManager manager = activity.getPackageManager();
            final Intent intent = manager.getLaunchIntentForPackage("com.telvorio.candidate.generic");
            // Unlike the live redirect, the code is passed as a named string extra rather than as
            // URI data.
            intent.putExtra("interviewCode", interviewCode);
            activity.startActivity(intent);
            // Finishing right after startActivity drops this screen from the back stack, so Back
            // from the other app does not return here.
            activity.finish();
        } else {
            new RedirectToOnDemandAppFragment().show(
                    activity.getSupportFragmentManager(), "frag_redirect_od");
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The activity is captured once here and reused by the click listener, which runs later
        // when the button is pressed.
        final Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.unsupported_interview)
                .setMessage(R.string.error_ondemand_interview)
                .setPositiveButton(R.string.errorLiveInterviewInstall,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.telvorio.candidate.generic"));
                                try {
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    Log.e(TAG, "Unable to connect to Google Play Marketplace: " + e.getMessage());
                                }
                                activity.finish();
                            }
                        })
                .create();
    }



}
