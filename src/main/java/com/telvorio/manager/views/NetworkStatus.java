/*
 * Adds a full-screen overlay to an activity saying that requests will sync later, and removes it
 * again. mainView doubles as the "overlay is showing" flag. Static helpers throttle sync-error
 * toasts and report airplane mode and active connectivity.
 */
package com.telvorio.manager.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.logging.Log;
import com.telvorio.manager.R;
import com.telvorio.manager.utils.LocalConstants;

public class NetworkStatus {

    public static final String TAG = "NetworkStatus";
    /**
     * Static, so the throttle is shared by every caller in the process.
     */
    private static long lastErrorTime = 0;
    private final static long TOAST_ERROR_COOLDOWN = 5 * 1000; // 5 seconds

    View mainView;

    public void showNetworkStatusError(Activity activity, int numPending) {
        // Inflating only while mainView is null stops repeated calls from stacking overlays. The
        // text is filled in before the view is added.
        if (mainView == null) {
            mainView = activity.getLayoutInflater().inflate(R.layout.overlay_network_status, null);

            refresh(activity, numPending);

            activity.addContentView(mainView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void refresh(Activity activity, int numPending) {
        if (mainView != null) {
            mainView.findViewById(R.id.close).setVisibility(View.GONE);
            ((TextView) mainView.findViewById(R.id.sub_text)).setText(activity.getString(numPending == 0 ? R.string.will_sync_when_network_returns : R.string._pending_requests, numPending));
        }
    }

    public void closeNetworkStatusError(Activity activity) {
        ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
        // Removes only this overlay's view from the content frame. If it is not found, mainView is
        // kept.
        for (int i = 0; i < viewGroup.getChildCount(); i++) { // remove "our" entry
            if (viewGroup.getChildAt(i) == mainView) {
                viewGroup.removeViewAt(i);
                mainView = null;
                break;
            }
        }
    }

    public static void onSyncError(Context context, int statusCode, String url, String errorReason) {
        String logVueError = context.getString(R.string.sync_error, statusCode);
        String logMsg = logVueError + " message=" + url + " reason=" + errorReason;

        // Throttle error toasts
        long now = System.currentTimeMillis();
        // A toast shows only when more than 5000 ms have passed since the previous error. Because
        // lastErrorTime is updated on every call, errors arriving every 3 s keep suppressing
        // toasts after the first one.
        if (now - lastErrorTime > TOAST_ERROR_COOLDOWN) {
            if (Log.isV) Log.v(NetworkStatus.TAG, logMsg);
            // Debug builds show the URL and reason; other builds show only the status message.
            Toast.makeText(context, LocalConstants.DEBUG_BUILD ? logMsg : logVueError, Toast.LENGTH_LONG).show();
        }
        lastErrorTime = now;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context) {
        // Below API 17 the flag is read through Settings.System, and from 17 on through
        // Settings.Global.
        return Build.VERSION.SDK_INT < 17 ? Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0 :
                Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isNetworkConnected(Context c) {
        ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // Having no active network counts as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
