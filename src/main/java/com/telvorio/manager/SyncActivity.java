package com.telvorio.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.manager.inject.InjectFactory;
import com.telvorio.manager.inject.NetworkComponent;
import com.telvorio.manager.interfaces.SyncServiceProvider;
import com.telvorio.manager.services.ServiceSyncRequester;
import com.telvorio.manager.services.SyncBinder;
import com.telvorio.manager.test.DebugDrawerWrapper;
import com.telvorio.manager.views.LoadingCacheOverlay;
import com.telvorio.manager.views.NetworkStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * SyncActivity uses dependency injection on its syncBinder.
 */
public class SyncActivity extends BaseActivity implements SyncServiceProvider {

    /**
     * Null until component().inject(this) runs in onCreate.
     */
    @Inject
    SyncBinder syncBinder;


    private NetworkComponent component() {
        // Built once per activity, with this activity's handler, so sync events are delivered to
        // it.
        if (component == null) {
            //pass the handler into the dependency injection
            component = new InjectFactory().createNetworkComponent(getSyncHandler());
        }
        return component;
    }
    private NetworkComponent component;

    /*
     * Routes sync service events to this activity and its registered clients
     */
    Handler mSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While finishing, events are ignored and the request queue is not processed.
            if (isFinishing()) return;

            switch(msg.what) {
                case ServiceSyncRequester.MSG_SYNC_COMPLETE:
                    // Carries a SyncComplete in obj.
                    onSyncComplete((SyncComplete)msg.obj);
                    break;

                case ServiceSyncRequester.MSG_SYNC_ERROR:
                    // Carries a Pair of strings in obj and a code in arg1; nothing is shown
                    // in offline mode.
                    if(!getState().isOfflineMode()) {
                        Pair<String,String> emsErrorCodeData = (Pair<String, String>) msg.obj;
                        String emsErrorData = emsErrorCodeData.first;
                        String emsSyncData = emsErrorCodeData.second;
                        NetworkStatus.onSyncError(SyncActivity.this, msg.arg1, emsErrorData, emsSyncData);
                    }
                    break;

                case ServiceSyncRequester.MSG_CACHE_STARTED:
                    onCacheStarted();
                    break;

                case ServiceSyncRequester.MSG_CACHE_LOADED:
                    onCacheLoaded();
                    break;

                case ServiceSyncRequester.MSG_SYNC_QUEUED:
                    onSyncQueuedUpForLater((SyncRequest) msg.obj);
                    break;
                case ServiceSyncRequester.MSG_REFRESH_NETWORK_OVERLAY:
                    // Only has an effect on AbstractNavigationActivity subclasses.
                    if (SyncActivity.this instanceof AbstractNavigationActivity)
                        ((AbstractNavigationActivity) SyncActivity.this).refreshNetworkOverlay();
                    break;
            }
            //every event will process the request queue
            onMakeRequestsIfAny(getSyncRequester());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before bind(), since syncBinder is null until then.
        component().inject(this);
        syncBinder.bind(this);
        // secure flags: (don't take screenshots or let the screen record)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initDebugDrawer() {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initDebugDrawer();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initDebugDrawer();
    }

    private DebugDrawerWrapper debugDrawerWrapper;

    public void notifyOfFullRefresh() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with bind() in onCreate.
        syncBinder.unbind(this);
    }

    //***********************************

    /*
     * Interface event callbacks used by OnSyncNotification handlers
     */
    public void onServiceConnected() {
        // Shows the overlay for a cache load already running when the connection is made.
        if(syncBinder.isLoading()) {
            LoadingCacheOverlay.getInstance().show(this);
        }
        // Clients are told of the connection before pending requests are flushed.
        for (OnSyncNotification client : syncClients) {
            client.onServiceConnected(syncBinder.getSyncRequester());
        }
        onMakeRequestsIfAny(syncBinder.getSyncRequester());
    }

    public void onCacheStarted() {
        LoadingCacheOverlay.getInstance().show(this);
    }

    public void onCacheLoaded() {
        LoadingCacheOverlay.getInstance().close(this);
        for (OnSyncNotification client : syncClients) {
            client.onCacheLoaded();
        }
    }

    public void onServiceDisconnected() {
        for (OnSyncNotification client : syncClients) {
            client.onServiceDisconnected();
        }
    }

    public void onSyncComplete(SyncComplete syncComplete) {
        for (OnSyncNotification client : syncClients) {
            client.onSyncComplete(syncComplete);
        }
    }

    public void onSyncQueuedUpForLater(SyncRequest syncRequest) {
        for (OnSyncNotification client : syncClients) {
            client.onSyncQueuedUpForLater(syncRequest);
        }
    }

    /*
     * The following is handled by base activity and can be overridden by sub-class
     * to customize how to handle various callbacks from SyncService.
     *
     * To bind to a new callback style call addOnSyncNotification will enqueue an instance of
     * OnSyncNotification to be bound to this Activity. If the service is already connected
     * onServiceConnected will be called and if there are any requests pending, onMakeRequests
     * will be called passing the SyncRequester.
     */
    private final List<OnSyncNotification> syncClients = new ArrayList<OnSyncNotification>();

    public void addOnSyncNotification(OnSyncNotification client) {
        // The client is registered first; if the service is already connected it is notified and
        // makes its requests now, otherwise it waits for onServiceConnected.
        syncClients.add(client);
        SyncRequester service = getSyncService();
        if (service != null) {
            client.onServiceConnected(service);
            if (client.hasRequests()) {
                client.onMakeRequests(service);
            }
        }
    }

    public void removeOnSyncNotification(OnSyncNotification client) {
        syncClients.remove(client);
        // A client removed while connected still receives onServiceDisconnected.
        if (getSyncService() != null) {
            client.onServiceDisconnected();
        }
    }

    /**
     * Call from a Fragment / Activity this.pruneSyncRequests();
     */
    public void pruneSyncRequests() {
        syncBinder.pruneSyncRequests();
    }

    /**
     * Belongs to this activity instance; it is not shared between activities.
     */
    private Set<String> requestedSet = new HashSet<String>();

    @Override
    public Set<String> getRequestedSet() {
        return requestedSet;
    }

    public Handler getSyncHandler() {
        return mSyncHandler;
    }

    /**
     * proxy for getSyncService to allow overridding
     * @return SyncRequester to request a new sync of the data
     */
    @Override
    public SyncRequester getSyncService() {
        return getSyncRequester();
    }

    public SyncRequester getSyncRequester() {
        //Request to execute the sync
        return syncBinder != null ? syncBinder.getSyncRequester():null;
    }

    /**
     * The Request has come in to perform a batch of requests. You can override onMakeRequest to route all of them to a single implementation
     * of the sync semantics or you can implement syncClients to handle each disparate request. This is just a way to have the call
     * go out of multiple fragments that are open. Just the case where you have multiple UI's you want to sync.
     *
     * If you have a specific thing you are doing, you can just use getSyncService and issue the requests yourself in a specific method
     *
     * @param service
     */
    public synchronized void onMakeRequestsIfAny(SyncRequester service) {
        if (service != null) {
            for (OnSyncNotification client : syncClients) {
                if (client.hasRequests()) {
                    client.onMakeRequests(service);
                }
            }
        }
    }

    //***********************************


    /**
     * Allows for syncActivity or syncFragment to do network requests.
     */
    public interface OnSyncNotification {
        boolean hasRequests();

        void onCacheLoaded();

        void onMakeRequests(SyncRequester service);

        void onSyncComplete(SyncComplete syncComplete);

        void onSyncQueuedUpForLater(SyncRequest recommendationsRequest);

        void onServiceConnected(SyncRequester service);

        void onServiceDisconnected();
    }


}
