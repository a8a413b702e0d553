package com.telvorio.manager.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.Toast;

import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.manager.R;
import com.telvorio.manager.SyncActivity;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.requests.CompoundSyncRequest;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class LocalUtils {
    public static final int IO_BUFFER_SIZE = 8 * 1024;
    public static final String LIST_VIEW_IMAGE_TAG = "list_view_image";
    /**
     * Pauses Picasso loads tagged LIST_VIEW_IMAGE_TAG only during a fling (which falls to
     * default). Idle or finger-driven scrolling resumes them, so images must be loaded with this
     * tag to be affected.
     */
    public static AbsListView.OnScrollListener PAUSE_ON_FLING = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Picasso picasso = AppState.getInstance().getPicasso();
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    picasso.resumeTag(LIST_VIEW_IMAGE_TAG);
                    break;
                default:
                    picasso.pauseTag(LIST_VIEW_IMAGE_TAG);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    //Object Manipulation Stuff

    /**
     * Utility function to iterate a list and find the element with a specific Id.
     *
     * @param items JSONifiable list
     * @param idx   Expected ID of the target element
     * @return Index of the last element with the matching ID, or -1 if there is none.
     */
    public static int getIndexOf(List<? extends JSONifiable> items, String idx) {
        //Null id is a special value used for identifying a brand new object
        if (idx == null) return -1;
        // Later matches overwrite earlier ones, so the last index wins. An empty list gives -1,
        // and elements with a null id never match.
        int match = -1;
        //Evaluate the id of each element
        for (int i = 0; i < items.size(); i++) {
            if (idx.equals(items.get(i).getId())) {
                match = i;
            }
        }
        //Return result
        return match;
    }

    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        // Before Gingerbread the OS cannot be asked, so storage is assumed removable.
        return true;
    }

    public static File getExternalCacheDir(Context context) {
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        // For package "a.b" this is <external root>/Android/data/a.b/cache/. The File is only
        // built here; the directory is not created.
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * Check if the OS version provides Context.getExternalCacheDir().
     */
    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static String getHost(String string) {
        if (string == null || string.length() == 0) {
            return "";
        }
        int doubleslash = string.indexOf("//");
        if (doubleslash == -1) {
            doubleslash = 0;
        } else {
            doubleslash += 2;
        }
        int end = string.indexOf('/', doubleslash);
        end = end >= 0 ? end : string.length();
        int port = string.indexOf(':', doubleslash);
        // Only a colon before the first '/' counts as a port separator, so colons in the path are
        // ignored.
        end = port > 0 && port < end ? port : end;
        return string.substring(doubleslash, end);
    }

    public static String getDomainName(String url) {
        String host = getHost(url);
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host;
    }

    /**
     * Starts downloading a live interview for the given interview code.
     * @param activity SyncActivity the action originates from.
     * @param intCode Interview code used to generate the live login request.
     */
    public static void autoLogin(final SyncActivity activity, String intCode) {
        final AppState state = AppState.getInstance();
        //Basic check to weed out invalid interviews
        if (InterviewCode.isValidInterviewCode(intCode)) {
            // The dialog is shown before the request is queued and is dismissed when the compound
            // request finishes or the request fails.
            final ProgressDialog progress = new ProgressDialog(activity);
            progress.setTitle(R.string.download_started_);
            progress.setMessage(activity.getString(R.string.lblDownloading));
            progress.show();
            //Build live login request + callbacks
            CompoundSyncRequest loginRequest = state.getLiveState().getLiveLoginRequest(intCode, null);
            loginRequest.setOnCompoundFinished(new CompoundSyncRequest.OnCompoundFinished() {
                @Override
                public void onCompoundRequestFinished(CompoundSyncRequest comp) {
                    state.getLiveState().onLiveInterviewDownloadSuccess(activity, true);
                    progress.dismiss();
                }
            });
            // Success is handled by the compound-finished callback above, so this callback only
            // reports errors.
            activity.getSyncService().addSyncRequest(loginRequest, false, new SyncResponse() {
                @Override
                public void onSuccess(SyncRequest syncRequest, TelvoRioApi.Response response) {
                }

                @Override
                public void onError(SyncRequest syncRequest, int responseCode, String result, String msg) {
                    final int errorMessageId;
                    // A 404 gets the same invalid-code message as a code rejected locally.
                    if (responseCode == 404) {
                        errorMessageId = R.string.dlgInvalidCodeTitle;
                    } else {
                        //Any error other than 404 will be generic error message.
                        errorMessageId = R.string.error_downloading_interview;
                    }
                    // The Toast is posted to the UI thread because it must be shown from there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            Toast.makeText(activity, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.dlgInvalidCodeTitle, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
