/*
 * Runs the app's sync requests on a shared priority thread pool and passes their results back to
 * the sync service as Android messages. Requests enter through addSyncRequest and are wrapped as
 * RequestRunnable (network) or LocalRunnable (local), then ordered by priority. Network runnables
 * first block on runningRequestsLock until the cached state is loaded and a SyncService is
 * attached. Login starts the cache load and queues the user and account syncs, and the cache load
 * ends by restoring failed requests from a file and re-queuing them. Failures from no network, 401
 * or 5xx are saved to that file instead of being reported, and the service is stopped once no
 * network request is running and the queue is empty.
 */
package com.telvorio.manager.services;

import android.content.Context;
import android.os.Message;
import android.util.Pair;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.evaluator.LoginWatcher;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequestTag;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.Request;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.requests.AccountSyncRequest;
import com.telvorio.manager.services.requests.BaseSyncRequest;
import com.telvorio.manager.services.requests.CompoundSyncRequest;
import com.telvorio.manager.services.requests.LocalSyncRequest;
import com.telvorio.manager.services.requests.RequestStateInitializer;
import com.telvorio.manager.services.requests.UserSelfSyncRequest;
import com.telvorio.manager.utils.LocalConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * The single instance is both the requester that other code submits work to and the login watcher
 * that starts syncing, so its state is shared by pool threads, the cache thread and callers.
 */
public class ServiceSyncRequester implements SyncRequester, LoginWatcher  {
    public static final String TAG = "SyncState";

    /**
     * Codes passed to the SyncService via sendMessage: MSG_SYNC_COMPLETE carries a SyncComplete,
     * MSG_SYNC_QUEUED the failed request, and MSG_SYNC_ERROR the status in arg1 with a Pair of
     * message and throwable text.
     */
    public static final int MSG_SYNC_COMPLETE = 0;
    public static final int MSG_CACHE_LOADED = 1;
    public static final int MSG_SYNC_ERROR = 2;
    public static final int MSG_CACHE_STARTED = 3;
    public static final int MSG_REFRESH_NETWORK_OVERLAY = 4;
    public static final int MSG_SYNC_QUEUED = 5;

    /**
     * Starts empty, so sendMessage drops messages and processRequest waits until
     * onCreateSyncService stores a service; the weak reference means this singleton does not keep
     * the service reachable.
     */
    WeakReference<SyncService> weakSyncService = new WeakReference<SyncService>(null);
    /**
     * Directory for the pending-requests file; it is null until onCreateSyncService copies it from
     * the service.
     */
    File filesDir;

    /**
     * Core and maximum pool sizes; idle threads above the core size end after THREAD_TIMEOUT
     * THREAD_TIMEOUT_UNITS, one minute.
     */
    public static final int MIN_NUM_THREADS = 8;
    public static final int MAX_NUM_THREADS = 32;
    public static final int THREAD_TIMEOUT = 1;
    public static final TimeUnit THREAD_TIMEOUT_UNITS = TimeUnit.MINUTES;
    private static ServiceSyncRequester mInstance = new ServiceSyncRequester();

    /**
     * File name under filesDir that holds the serialized list of failed requests.
     */
    private static final String PENDING_SYNC_REQUEST_SAVE_NAME = "pending_sync_requests";

    ApiProvider apiProvider = new ApiProvider();

    /**
     * A response that is told when its request has been queued to be retried later.
     */
    public interface QueueableSyncResponse extends SyncResponse {
        void onQueuedForLater(SyncRequest request);
    }
    public interface RequestPriority{
        /**
         * Returns the priority of this request.
         *
         * The higher the number the higher the priority of the request.
         *
         * @return        int        The priority of the request.
         */
        public int getPriority();
    }

    public interface TaggedRequest {
        String getTag();
    }

    public interface CancelableRequest {
        /**
         * Is this request able to be canceled?
         * @return {@code true} if cancelable.
         */
        boolean isCancelable();
        boolean isPruneable();

        void cancel();
    }

    /**
     * Compares two {@link com.telvorio.manager.services.ServiceSyncRequester.RequestPriority}
     * based on the priority.
     */
    public static class SyncComparator implements Comparator<Runnable>{
        /**
         * Puts higher priority first because it returns y - x: with priorities 5 and 2, compare
         * gives 2 - 5 = -3, so the 5 is taken first. If either runnable lacks RequestPriority the
         * two compare as equal.
         */
        @Override
        public int compare(Runnable o1, Runnable o2) {
            if(o1 instanceof RequestPriority && o2 instanceof RequestPriority) {
                int x = ((RequestPriority) o1).getPriority();
                int y = ((RequestPriority) o2).getPriority();
                return y - x;
            }else{
                return 0;
            }
        }
    }

    /**
     * The pool's work queue; MAX_NUM_THREADS here is only the initial capacity, and the queue
     * grows as needed. getPriority is called whenever the queue compares entries, and the fallback
     * paths in addSyncRequest add runnables to it directly.
     */
    final PriorityBlockingQueue<Runnable> syncRequests = new PriorityBlockingQueue<Runnable>(MAX_NUM_THREADS, new SyncComparator());
    /**
     * Holds runnables while they run on a pool thread, maintained by beforeExecute and
     * afterExecute. The concurrent set lets prune and cancel iterate it while pool threads add and
     * remove entries.
     */
    final Set<Runnable> currentRunningRequests = Collections.newSetFromMap(new ConcurrentHashMap<Runnable, Boolean>());

    /**
     * The hooks record each task while it runs so pruneRequests and cancelRequests can reach
     * running requests as well as queued ones; afterExecute also runs when the task threw, so such
     * tasks leave the set too.
     */
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(MIN_NUM_THREADS, MAX_NUM_THREADS,
            THREAD_TIMEOUT, THREAD_TIMEOUT_UNITS, syncRequests) {
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            currentRunningRequests.add(r);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            currentRunningRequests.remove(r);
        }
    };

    /**
     * Maps a submitted request to the response waiting for it, guarded by synchronized(callbacks);
     * an entry is removed before its callback is called, on error or on the final success.
     */
    final HashMap<SyncRequest, SyncResponse> callbacks = new HashMap<SyncRequest, SyncResponse>();

    SyncMonitor syncMonitor = new SyncMonitor();
    boolean isMonitoring = false;
    /**
     * The gate that processRequest waits on. The cache thread and onLogin set it under
     * runningRequestsLock with notifyAll, and onResetState clears it.
     */
    boolean isLoadedFromCache = false;
    /** Was Pending Sync Requests Restored from disk, or is previous method still in motion*/
    boolean isSyncRequestsRestored = false;

    /**
     * Private, so the eagerly created instance returned by getInstance is the only one.
     */
    private ServiceSyncRequester() {}

    /**
     * The singleton for our {@link com.telvorio.manager.services.ServiceSyncRequester}.
     * @return  ServiceSyncRequester
     */
    public static ServiceSyncRequester getInstance() {
        return mInstance;
    }

    public boolean isLoadedFromCache(){
        return isLoadedFromCache;
    }

    public AppState getState() {
        return AppState.getInstance();
    }
    public Queue<Runnable> getSyncRequests() {
        return syncRequests;
    }
    public ThreadPoolExecutor getThreadPoolExecutor(){
        return threadPoolExecutor;
    }
    public File getFilesDir() {
        return filesDir;
    }

    public SyncMonitor getSyncMonitor() {
        throw new RuntimeException("Sync Monitor is only available in debug.");
    }

    /**
     * Called when the service starts; under the lock it stores the service and its files
     * directory, then wakes requests that were waiting only for a service.
     */
    public void onCreateSyncService(SyncService service) {
        synchronized (runningRequestsLock) {
            weakSyncService = new WeakReference<SyncService>(service);
            filesDir = service.getFilesDir();
            runningRequestsLock.notifyAll();
        }
    }

    /**
     * Requests that reach processRequest after this wait until a new service is created, and
     * messages sent in the meantime are dropped.
     */
    public void onDestroySyncService() {
        weakSyncService = new WeakReference<SyncService>(null);
    }

    /**
     * Runs on its own thread, so it cannot be held behind requests that occupy the pool. Sync
     * requests wait in processRequest until it sets isLoadedFromCache.
     */
    public class LoadFromCache implements Runnable, JSONifiable.OnLinkLoaded, RequestPriority {
        /**
         * restore is given this object as its link listener, so each loaded link posts
         * MSG_SYNC_COMPLETE while loading is still going on.
         */
        @Override
        public void run() {
            Log.i(TAG, "Cache Loading Started");
            sendMessage(Message.obtain(null, MSG_CACHE_STARTED));
            long t0 = System.currentTimeMillis();
            getState().restore(this);
            Log.i(TAG, "Cache Restore Finished");
            // Sorts the restored evaluations by date for the current user before any sync request
            // is released.
            getState().getGraph().getSortedLists().setEvaluationSort(getState().getGraph(), ComparatorUtils.SortType.DATE, null, getState().getUsername());
            Log.i(TAG, "Cache Evaluation Sort Finished");

            // The flag is set only after the restore and the sort, so the requests woken by
            // notifyAll work on the restored, sorted graph.
            synchronized (runningRequestsLock) {
                isLoadedFromCache = true;
                runningRequestsLock.notifyAll();
            }
            final long duration = System.currentTimeMillis() - t0;
            if(Log.isI) {
                Log.i(TAG, "Cache finished loading: " + duration);
                Log.i(TAG, "Cache loaded evaluations = " + getState().getGraph().getEvaluations().size());
                Log.i(TAG, "Cache loaded positions = " + getState().getGraph().getPositions().size());
            }
            sendMessage(Message.obtain(null, ServiceSyncRequester.MSG_CACHE_LOADED));

            //Restore the failed sync requests on this cache thread
            restoreFailedSyncRequests();
        }

        /**
         * A null link identifier is logged and dropped instead of being sent as a SyncComplete.
         */
        @Override
        public void onLinkLoaded(JSONifiable object, Object linkIdentifier) {
            if(Log.doCS) Log.v(TAG, "onLinkLoaded: "+linkIdentifier);
            if(linkIdentifier == null) {
                if(Log.isE) Log.e(TAG, "onLinkLoaded passed in null.");
                return;
            }
            sendMessage(Message.obtain(null, MSG_SYNC_COMPLETE, new SyncComplete(linkIdentifier)));
        }

        /**
         * This matters only if the runnable is put in the pool queue; onLogin runs it on a plain
         * Thread.
         */
        @Override
        public int getPriority() {
            return BaseSyncRequest.PRIORITY_UI_WAITING;
        }
    }

    @Override
    public void onLogin() {
        // if the restore was done synchronously, then we need to set this here,
        // so that the following sync requests will go through.
        boolean restoredSynchronously = getState().getGraph().isRestoredFromCache();
        if (restoredSynchronously) {
            synchronized (runningRequestsLock) {
                isLoadedFromCache = true;
                runningRequestsLock.notifyAll();
            }
        }

        //Create a Load From Cache Event
        if (!restoredSynchronously) {
            // In both branches the two syncs queued below block in processRequest until the flag
            // is set and a service is attached.
            new Thread(new LoadFromCache()).start();
        }

        //sync up:
        //1. The currently logged in user
        addSyncRequest(new UserSelfSyncRequest());

        //2. The currently logged in account
        addSyncRequest(new AccountSyncRequest(getState().isDirectAccessLinkOnly()));
        // Records when the full sync was queued, not when it ended.
        getState().setLastFullSyncBegan(System.currentTimeMillis());
    }

    /**
     * Later network requests block in processRequest again until the cache is marked loaded, for
     * example by the next onLogin.
     */
    @Override
    public void onResetState() {
        isLoadedFromCache = false;
    }

    /**
     * Cancels every queued or running request whose isPruneable is true, whatever its tag.
     * Cancelling during the loops is allowed because the PriorityBlockingQueue iterator walks a
     * snapshot and the concurrent set's iterator is weakly consistent.
     */
    public void pruneRequests() {
        int canceled = 0;
        for(Runnable request : getSyncRequests()){
            if (cancel(request, null, true)) {
                canceled++;
            }
        }
        for(Runnable request : currentRunningRequests){
            if (cancel(request, null, true)) {
                canceled++;
            }
        }
        if(Log.isD && canceled > 0) {
            Log.d(TAG, "Pruned "+canceled+" requests.");
        }
    }
    /**
     * Cancels queued and running requests whose isCancelable is true and whose tag equals the
     * given one; a null tag matches every cancelable request.
     */
    public void cancelRequests(String tag){
        for(Runnable request : getSyncRequests()){
            cancel(request, tag, false);
        }
        for(Runnable request : currentRunningRequests){
            cancel(request, tag, false);
        }

    }

    /**
     * Pruning mode tests isPruneable and cancel mode tests isCancelable, so a runnable that is not
     * a CancelableRequest never matches. On a match the runnable is removed from the pool queue,
     * which has no effect once it is running, and its request is told to cancel. Example: tag "a"
     * against a runnable tagged "b" returns false, and an untagged runnable matches only when tag
     * is null.
     */
    private boolean cancel(Runnable request, String tag, boolean pruning) {
        CancelableRequest cancelable = request instanceof CancelableRequest ? (CancelableRequest) request : null;
        TaggedRequest taggedRequest = request instanceof TaggedRequest ? (TaggedRequest) request : null;

        //asses:
        boolean canCancel = pruning && cancelable != null && cancelable.isPruneable(); //if prune, then canCancel means isPrunable
        boolean canPrune = !pruning && cancelable != null && cancelable.isCancelable(); //if !prune, then canCancel means isCancelable
        boolean isTagged = tag == null || (taggedRequest != null && tag.equals(taggedRequest.getTag())); //if no tag specified, then don't check
        if((canCancel || canPrune) && isTagged){
            getThreadPoolExecutor().remove(request);
            cancelable.cancel();
            return true;
        }
        return false;
    }

    /**
     * The same as addSyncRequest(request, false, null).
     */
    @Override
    public void addSyncRequest(SyncRequest request) {
        addSyncRequest(request, false);
    }

    @Override
    public void addSyncRequest(SyncRequest request, boolean recursive) {
        addSyncRequest(request, recursive, null);
    }
    /**
     * The callback is registered before the task is submitted, so a request that finishes at once
     * still finds it. Local requests get a LocalRunnable and all others a RequestRunnable. If the
     * pool rejects the task, for example after shutdown, the task goes straight into the work
     * queue, always as a RequestRunnable.
     */
    @Override
    public void addSyncRequest(SyncRequest request, boolean recursive, SyncResponse callback) {
        if(isMonitoring){
            syncMonitor.onQueueRequest(request);
        }
        ThreadPoolExecutor executor = getThreadPoolExecutor();
        if(callback != null){
            synchronized (callbacks) {
                callbacks.put(request, callback);
            }
        }
        request.setRecursive(recursive);
        if(executor != null){
            try {
                if (request instanceof LocalSyncRequest) {
                    executor.execute(new LocalRunnable((LocalSyncRequest) request));
                } else {
                    executor.execute(new RequestRunnable(request));
                }
            }catch(RejectedExecutionException exception){
                getSyncRequests().add(new RequestRunnable(request));
            }
        }else{
            if(Log.isE) Log.e(TAG, "Ignoring sync request.  No service available to handle it.");
            getSyncRequests().add(new RequestRunnable(request));
        }
        if(Log.isV) Log.d(TAG, "addSyncRequest ("+request+") remain: "+getSyncRequests().size());
    }
    /**
     * Messages are dropped silently when no service is attached.
     */
    public void sendMessage(Message msg){
        SyncService syncService = weakSyncService.get();
        if(syncService != null){
            syncService.sendMessage(msg);
        }
       }

    // re-queue the failed requests once they have been restored
    public synchronized void retryFailedSyncRequests() {
        // Does nothing until restoreFailedSyncRequests has run, so the saved file is not deleted
        // before its contents are loaded. All synchronized methods here share this object's
        // monitor, so a request that fails again during the loop waits to be saved until the list
        // has been cleared.
        if(! isSyncRequestsRestored)
            return;

        if(Log.isV) Log.v(TAG, "retryFailedSyncRequests: count="+getFailedSyncRequests().size());

        //retry them
        for (SyncRequest pendingRequest : getFailedSyncRequests()) {
            if (isMonitoring) {
                syncMonitor.resetRequest(pendingRequest);
            }
            addSyncRequest(pendingRequest);
        }
        // Clears every entry that was just resubmitted; a resubmitted request that fails again
        // adds itself back after this method returns.
        getFailedSyncRequests().clear();

        // remove saved file
        File file = new File(getFilesDir(), PENDING_SYNC_REQUEST_SAVE_NAME);
        // Deleting the file stops a later restore from resubmitting requests that were already
        // sent again.
        if ( file.exists() ) {
            file.delete();
        }

        // refresh the network overlay
        Message message = Message.obtain(null, MSG_REFRESH_NETWORK_OVERLAY);
        sendMessage(message);
    }

    public List<SyncRequest> getFailedSyncRequests() {
        return getState().getFailedSyncRequests();
    }

    // save the pending requests to disk
    public synchronized void addFailedSyncRequestAndSave( SyncRequest newFailedSyncRequest ) {
        //Add to queue
        getState().getFailedSyncRequests().add(newFailedSyncRequest);

        if(Log.isV) Log.v(TAG, "addFailedSyncRequestAndSave: count="+getFailedSyncRequests().size());
        // attempt to save results
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // Each call overwrites the file with the whole list, so the file mirrors the in-memory
            // list. If an element cannot be serialized, the write throws an IOException, which is
            // logged.
            File file = new File(getFilesDir(), PENDING_SYNC_REQUEST_SAVE_NAME);
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(getFailedSyncRequests());
        } catch (IOException ex) {
            Log.e(TAG, "addFailedSyncRequestAndSave Error: " + ex.getMessage());
        } finally {
            try {
                // close the object stream first so its buffered data reaches the file
                if (oos != null) {
                    oos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                // Not Meaningful
            }
        }

        // notify error dialog, to get or remove the overlay
        Message message = Message.obtain(null, MSG_REFRESH_NETWORK_OVERLAY);
        sendMessage(message);
    }

    // restore the pending requests from disk
    public synchronized void restoreFailedSyncRequests() {

        // attempt to restore results
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            // A missing file throws FileNotFoundException, an IOException, which is logged and
            // leaves the in-memory list unchanged. Example: on a first run with no saved file, an
            // error is logged and the retry below resends whatever the list already holds.
            File file = new File(getFilesDir(), PENDING_SYNC_REQUEST_SAVE_NAME);
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            // Every save writes the whole in-memory list, so the file contents replace that list.
            List<SyncRequest> savedRequests = new ArrayList<SyncRequest>( (List<SyncRequest>)ois.readObject() );
            getFailedSyncRequests().clear();
            getFailedSyncRequests().addAll(savedRequests);

            if(Log.isV) Log.v(TAG, "restoreFailedSyncRequests: count="+getFailedSyncRequests().size());

            isSyncRequestsRestored = true;

        } catch (IOException ex) {
            Log.e(TAG, "restoreFailedSyncRequests Error: " + ex.getMessage());
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, "restoreFailedSyncRequests Error: " + ex.getMessage());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                // Not Meaningful
            }
        }

        // either way, we are then free to attempt more requests.
        isSyncRequestsRestored = true;

        // retry the needy
        retryFailedSyncRequests();

        // notify the network overlay to turn-off
        Message message = Message.obtain(null, MSG_REFRESH_NETWORK_OVERLAY);
        sendMessage(message);
    }

    /**
     * Wraps a network SyncRequest for the pool and also serves as the API callback for its network
     * call, so onSuccess and onError arrive on the object that holds the original request.
     */
    public class RequestRunnable implements Runnable, TelvoRioApi.Callback, RequestPriority, TaggedRequest, CancelableRequest {
        final SyncRequest request;

        public RequestRunnable(SyncRequest request) {
            this.request = request;
            // A null request is rejected here, so the delegating methods never see null.
            if(this.request==null)throw new RuntimeException("No");
        }


        @Override
        public int getPriority() {
            // Evaluated against the current AppState on each queue comparison, so the rank can
            // depend on the state at that moment.
            return getRequest().getPriority(getState());
        }

        @Override
        public boolean isCancelable() {
            return getRequest().isCancelable();
        }

        @Override
        public boolean isPruneable(){
            return getRequest().isPruneable();
        }

        @Override
        public void cancel() {
            request.cancel();
        }

        @Override
        public void onBegin(int threadIndex, int numThreads) {

        }


        @Override
        public void onWaitingForNetwork() {

        }

        @Override
        public void onRetry(long nextRetry) {
        }




        public SyncRequest getRequest() {
            return request;
        }

        @Override
        public void run() {
            processRequest(request);
        }

        /**
         * Waits until the cache is loaded and a service is attached, checking again after every
         * wakeup or interrupt, then adds itself to runningRequests. After executeRequest returns
         * it decrements the count. The request that brings the count to zero with an empty queue
         * stops the service and then applies the network cache outside the lock. Example: with two
         * requests running and none queued, the first to finish leaves 1 and the second leaves 0,
         * which stops the service.
         */
        public void processRequest(SyncRequest request) {
            SyncService syncService;
            synchronized(runningRequestsLock){
                while(!isLoadedFromCache || (syncService=weakSyncService.get())==null){
                    if(Log.isV) Log.v(ServiceSyncRequester.TAG, "Waiting for cache to finish... "+request);
                    try {
                        runningRequestsLock.wait();
                    }catch(InterruptedException e){}
                }
                if(Log.isV) Log.v(ServiceSyncRequester.TAG, "Done waiting for cache to finish..."+request);
                runningRequests++;
            }
            if(isMonitoring) {
                syncMonitor.onProcessRequest(request);
            }
            if(Log.doNQ) Log.v(ServiceSyncRequester.TAG, "Processing request type: " + request.getClass().getSimpleName());

            // Don't process the request if there isn't a host set.
            if (getState().getHost() == null) {
                // Thrown after the wait, so the running count is taken back first.
                synchronized(runningRequestsLock){
                    runningRequests--;
                }
                throw new RuntimeException("Cannot make request, no host available: "+request);
            }
            executeRequest(syncService, getState().getHost());

            boolean syncAhead = false;
            boolean isIdle = false;
            synchronized(runningRequestsLock){
                runningRequests--;
                if(runningRequests == 0 && getSyncRequests().isEmpty()){
                    isIdle = true;
                    syncAhead = true;
                    syncService.stopSelf();
                }
            }
            if(syncAhead) getState().getNetworkCache().apply();
            if(isMonitoring && isIdle) {
                syncMonitor.printCounts();
            }
        }

        /**
         * The context is the attached SyncService. A compound request whose getRequest returns
         * null runs its local step and is reported through onSuccess(null) unless that step
         * canceled it. Otherwise the network request is run with this runnable as the callback.
         */
        public void executeRequest(Context context, String host) {
            if (request instanceof RequestStateInitializer) {
                ((RequestStateInitializer) request).initRequestState(context, getState());
            }
            Request networkRequest = request.getRequest(host);


            if(request instanceof CompoundSyncRequest && networkRequest == null){
                //no network request to make, so run the local request instead
                ((CompoundSyncRequest) request).runLocalRequest();
                if(((CompoundSyncRequest) request).isCanceled()) {
                    return;
                }else{
                    this.onSuccess(null);
                }
            }

            if (networkRequest != null) {
                apiProvider.getInstance().executeRequest(context, networkRequest, this);
            }
        }

        /**
         * For a compound request only a failure on the first step (index 0) can be queued for
         * later, and the current step is used only in the log. The callback is taken out of the
         * map first. Example: status 503 on step 0 of a Serializable request is saved and
         * announced. Status 404, or 503 on a later step, goes to the request's onError and then
         * the callback's, plus MSG_SYNC_ERROR on debug builds.
         */
        @Override
        public void onError(final int status, final String message, final String throwableMessage) {
            SyncRequest request;
            boolean retry = true;
            if(this.request instanceof CompoundSyncRequest) {
                CompoundSyncRequest compound = (CompoundSyncRequest) this.request;
                retry = compound.getCurrentRequestIndex() == 0;
                request = compound.getCurrentRequest();
            }else{
                request = this.request;
            }

            SyncResponse callback;
            synchronized (callbacks) {
                callback = callbacks.get(this.request);

                if(callback != null){
                    callbacks.remove(this.request);
                }
            }

            // No network, 401 or any 5xx counts as retryable. Only such failures, on a first step,
            // of a Serializable request are saved to disk.
            boolean isFailedDueToServerError = (status == TelvoRioApi.STATUS_NO_NETWORK || (status >= 500)) || (status==401);
            boolean isMainRequest = retry;
            boolean isSerializable = this.request instanceof Serializable;
            // only serializable requests can be persisted
                if (isFailedDueToServerError && isMainRequest && isSerializable) {
                // Here the callback hears of the failure only if it is a QueueableSyncResponse;
                // any other callback gets no further call.
                addFailedSyncRequestAndSave(this.request);

                // notify the main display that we have a new item.
                Message failedRequestMessage = Message.obtain(null, MSG_SYNC_QUEUED, this.request);
                sendMessage(failedRequestMessage);

                // notify the callback that the request has been queued.
                if (callback instanceof QueueableSyncResponse) {
                    ((QueueableSyncResponse) callback).onQueuedForLater(this.request);
                }
            }
            else {
                this.request.onError(status, message, throwableMessage);

                if(callback != null){
                    callback.onError(this.request, status, message, throwableMessage);
                }

                // The alert goes out only for priorities at or above PRIORITY_BACKGROUND, and only
                // on debug builds.
                boolean shouldAlert = this.request.getPriority(getState()) >= BaseSyncRequest.PRIORITY_BACKGROUND;
                if(LocalConstants.DEBUG_BUILD && shouldAlert) {
                    sendMessage(Message.obtain(null, MSG_SYNC_ERROR, status, 0, new Pair<String,String>(message, throwableMessage)));
                }
                if(Log.isE) Log.e(TAG, "onError ("+status+"): "+message+" request = "+request+"  reason = "+throwableMessage);
            }

        }

        /**
         * Every SyncComplete from parsing is posted before the callback is told. A parse failure
         * is logged, and the callback is still notified. For a compound request the callback stays
         * registered after any step that leaves isComplete false, and it is removed and called
         * once isComplete is true.
         */
        @Override
        public void onSuccess(TelvoRioApi.Response response) {
            SyncRequest request;
            if(this.request instanceof CompoundSyncRequest) {
                request = ((CompoundSyncRequest) this.request).getCurrentRequest();
            }else{
                request = this.request;
            }
            if(Log.isV) Log.v(TAG, "onSuccess: " + request.getClass().getSimpleName()+"   remain: "+getSyncRequests().size());
            if(isMonitoring) {
                syncMonitor.onResult(request, response);
            }

            try {
                // The response is null when executeRequest reports a local step of a compound
                // request.
                final SyncComplete syncComplete = this.request.parseResponse(ServiceSyncRequester.this, getState(), response);
                for(int i = 0; i < syncComplete.getNumberOfSyncCompletes(); i++){
                    sendMessage(Message.obtain(null, MSG_SYNC_COMPLETE, syncComplete.getSyncComplete(i)));
                }
            } catch (JSONException ex) {
                if(Log.isE) Log.e(TAG, "Could not parse: " + ex.getMessage(), ex);
            }

            //do not notify our callback until sync complete has been cycled
            SyncResponse syncListener;
            synchronized (callbacks) {
                syncListener = callbacks.get(this.request);
            }
            if (syncListener != null && !(this.request instanceof CompoundSyncRequest && !((CompoundSyncRequest) this.request).isComplete())) {
                synchronized (callbacks) {
                    callbacks.remove(this.request);
                }
                syncListener.onSuccess(this.request, response);
            }
        }

        /**
         * The auth token is cleared first; the service may be null here and is passed to logout as
         * it is.
         */
        @Override
        public void onLogout() {
            // Clear the auth token and log out of the app
            SyncService syncService = weakSyncService.get();
            if (getState().getAuthToken() != null) {
                getState().setAuthToken(null);
            }
            getState().logout(syncService);
        }

        /**
         * Requests without SyncRequestTag report null, so cancelRequests with a non-null tag never
         * matches them.
         */
        @Override
        public String getTag() {
            String tag;
            if(request instanceof SyncRequestTag){
                tag = ((SyncRequestTag) request).getTag();
            }else{
                tag = null;
            }
            return tag;
        }
    }

    /**
     * This is a sync request that happens on the local thread pool.
     * It is ordered in the priority queue like any other request.
     */
    public class LocalRunnable implements Runnable, RequestPriority, TaggedRequest, CancelableRequest {
        final LocalSyncRequest localSyncRequest;

        public LocalRunnable(LocalSyncRequest localSyncRequest) {
            this.localSyncRequest = localSyncRequest;
        }

        /**
         * Unlike RequestRunnable it does not wait for the cache or a service and is not counted in
         * runningRequests, so it never stops the service. Its result is posted as a single
         * MSG_SYNC_COMPLETE, which is dropped if no service is attached.
         */
        @Override
        public void run() {
            SyncComplete syncComplete = localSyncRequest.run();
            sendMessage(Message.obtain(null, MSG_SYNC_COMPLETE,syncComplete));
        }

        public SyncRequest getRequest() {
            return localSyncRequest;
        }

        @Override
        public int getPriority() {
            return getRequest().getPriority(getState());
        }

        @Override
        public boolean isCancelable() {
            return localSyncRequest.isCancelable();
        }

        @Override
        public boolean isPruneable() {
            return localSyncRequest.isPruneable();
        }

        @Override
        public void cancel() {
            localSyncRequest.cancel();
        }

        @Override
        public String getTag() {
            return localSyncRequest.getTag();
        }
    }

    /**
     * Monitor for the cache-loaded flag, the service reference and the running count.
     * processRequest waits on it, and each change that can release a waiter calls notifyAll.
     */
    final Object runningRequestsLock = new Object();
    /**
     * Counts requests that are past the wait in processRequest and not yet done; it is read and
     * written only under runningRequestsLock.
     */
    long runningRequests=0;
}
