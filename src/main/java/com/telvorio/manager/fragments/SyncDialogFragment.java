/*
 * Base for dialog fragments that must be hosted by a SyncActivity and take part in its sync cycle.
 * On each start the fragment resets hasRequests, registers for sync notifications and clears the
 * activity's requested set. On stop it unregisters, and on pause it asks the activity to prune
 * sync requests and cancels list image loading. The service binder arrives through
 * onServiceConnected and leaves through onServiceDisconnected, and onMakeRequests records whether
 * the subclass's makeInitialRequests has finished. If the host is not a SyncActivity, onStart,
 * onPause and onStop all throw.
 */
package com.telvorio.manager.fragments;

import android.support.v4.app.FragmentActivity;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.manager.SyncActivity;
import com.telvorio.manager.interfaces.SyncServiceProvider;

import java.util.Set;

public abstract class SyncDialogFragment extends BaseDialogFragment implements SyncActivity.OnSyncNotification, SyncServiceProvider {
    private static final String TAG = "SyncFragment";
    /**
     * Holds the binder from onServiceConnected and is null again after onServiceDisconnected.
     */
    SyncRequester binder;
    /**
     * True from each onStart until makeInitialRequests returns true; the activity reads it through
     * hasRequests().
     */
    boolean hasRequests = true;

    @Override
    public SyncRequester getSyncService() {
        FragmentActivity activity = getActivity();
        // Returns null once detached; a non-null host that is not a SyncActivity makes the cast
        // throw ClassCastException.
        return activity == null ? null : ((SyncActivity) activity).getSyncService();
    }

    @Override
    public Set<String> getRequestedSet() {
        FragmentActivity activity = getActivity();
        return activity == null ? null : ((SyncActivity) activity).getRequestedSet();
    }

    @Override
    public boolean hasRequests() {
        return hasRequests;
    }

    @Override
    public void onCacheLoaded() {
    }

    @Override
    public void onServiceConnected(SyncRequester binder) {
        if (Log.isD) Log.d(TAG, "onServiceConnected: " + this);
        this.binder = binder;
    }

    @Override
    public void onServiceDisconnected() {
        binder = null;
    }

    @Override
    public final void onMakeRequests(SyncRequester requester) {
        // Inverts the subclass result, so the default true from makeInitialRequests leaves
        // hasRequests false, meaning nothing more to request.
        hasRequests = !makeInitialRequests(requester);
    }

    /**
     * Subclasses override this to issue their first requests and return false while they still
     * need another call.
     */
    protected boolean makeInitialRequests(SyncRequester requester) {
        return true;
    }

    @Override
    abstract public void onSyncComplete(SyncComplete syncComplete);

    @Override
    public void onPause() {
        super.onPause();
        if (Log.isD) Log.d(TAG, "onPause: " + this);
        FragmentActivity activity = getActivity();
        if (activity instanceof SyncActivity) {
            ((SyncActivity) activity).pruneSyncRequests();
        } else {
            throw new RuntimeException("Fragment must attach to a sync activity.");
        }
        // Runs after pruning so image loads for the list stop as soon as the dialog leaves the
        // foreground.
        getState().getBitmapLoader().cancelListViewImageLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Log.isD) Log.d(TAG, "onResume: " + this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Log.isD) Log.d(TAG, "onStart: " + this);
        FragmentActivity activity = getActivity();
        if (activity instanceof SyncActivity) {
            // Set to true before registering so that, after every restart, the activity treats
            // this fragment as needing requests again; names recorded in the shared requested set
            // before the restart are also dropped.
            hasRequests = true;
            ((SyncActivity) activity).addOnSyncNotification(this);
            ((SyncActivity) activity).getRequestedSet().clear();
        } else {
            throw new RuntimeException("Fragment must attach to a sync activity.");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Log.isD) Log.d(TAG, "onStop: " + this);
        FragmentActivity activity = getActivity();
        // Unregistering here pairs with the registration in onStart, so notifications stop between
        // stop and the next start.
        if (activity instanceof SyncActivity) {
            ((SyncActivity) activity).removeOnSyncNotification(this);
        } else {
            throw new RuntimeException("Fragment must attach to a sync activity.");
        }
    }

}
