/*
 * Base for dialog fragments. It starts and binds SyncService when attached and unbinds it on
 * detach, and gives subclasses shortcuts to the AppState singleton and its sync requester, graph
 * and UI state. The connection's callbacks do nothing, and sync requests are reached through
 * AppState rather than through the binder.
 */
package com.telvorio.manager.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.services.SyncService;

public class BaseDialogFragment extends DialogFragment {

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // unneeded for now
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // unneeded for now
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 lets DialogFragment pick its default theme for the normal style.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // start, bind to network services
        Intent syncServiceIntent = new Intent("com.telvorio.manager.ACTION_SYNC", null, activity, SyncService.class);
        // The service is started as well as bound, so it keeps running after onDetach unbinds it.
        activity.startService(syncServiceIntent);
        activity.bindService(syncServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    protected AppState getState() {
        // Throws when the fragment is detached, and every other accessor here goes through this
        // check, so calling them after detach fails. getState(Context) skips the check and ignores
        // its argument.
        if (getActivity() == null)
            throw new RuntimeException("Fragment must be attached to get app state.");
        else return AppState.getInstance();
    }

    protected AppState getState(Context c) {
        return AppState.getInstance();
    }

    public SyncRequester getSyncService() {
        return getState().getSyncRequester();
    }

    protected JsonGraph getGraph() {
        return getState().getGraph();
    }

    protected UiState getUiState() {
        return getState().getUiState();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unbindService(mConnection);
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the dialog from being
        // reported as dismissed when its view is destroyed during re-creation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

}
