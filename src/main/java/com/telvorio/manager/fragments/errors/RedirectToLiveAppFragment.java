/*
 * Sends the user to the separate live interview app, or explains that it is needed. redirectOrShow
 * either launches the installed app with a deep link built from the interview id and passcode and
 * then finishes the calling activity, or shows this dialog. The dialog's single button opens the
 * store listing for that app and also finishes the activity.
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
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.manager.R;

public class RedirectToLiveAppFragment extends DialogFragment {

    public static final String TAG = "RedirectToLiveAppFragment";

    public static void redirectOrShow(final FragmentActivity activity, final String interviewId, final String passcode) {
        // The launch intent is fetched only after the package is found installed; the same package
        // name is used for the store link in the dialog below.
        if ( Utils.isPackageInstalled(activity, "air.com.telvorio.live.generic") ) {
            final PackageManager manager = activity.getPackageManager();
            final Intent intent = manager.getLaunchIntentForPackage("air.com.telvorio.live.generic");
            // Endpoints.liveManagerUrl builds the URI from the scheme-and-host string, the
            // interview id and the passcode, and it travels to the other app as the intent data.
            intent.setData(Uri.parse(Endpoints.liveManagerUrl("hvlive://www.live.example", interviewId, passcode)));
            activity.startActivity(intent);
            activity.finish();
        } else {
            // With no live app installed, the current activity stays open behind the dialog until
            // its button is pressed.
            new RedirectToLiveAppFragment().show(
                    activity.getSupportFragmentManager(), "frag_redirect_live");
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.errorLiveInterviewTitle)
                .setMessage(R.string.errorLiveInterviewMsg)
                .setPositiveButton(R.string.errorLiveInterviewInstall,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=air.com.telvorio.live.generic"));
                                // Starting the market intent throws when no app handles the market
                                // scheme; the error is only logged, and the activity still
                                // finishes below.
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
