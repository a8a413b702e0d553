/*
 * Android service that owns the sync queue through the ServiceSyncRequester singleton. It tells
 * the singleton when it is created and destroyed. In-process clients reach it through LocalBinder,
 * which registers their handlers and forwards requests. sendMessage broadcasts to every registered
 * handler.
 */
package com.telvorio.manager.services;

import static com.telvorio.api.logging.Log.d;
import static com.telvorio.api.logging.Log.isD;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncResponse;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.utils.HvPicasso;

import java.util.ArrayList;
import java.util.List;

public class SyncService extends Service {

	private static final String TAG = SyncService.class.getSimpleName();

	public static final String ACTION_SYNC = "com.telvorio.manager.ACTION_SYNC";

	List<Handler> handlers = new ArrayList<Handler>();
	/**
	 * Created with no Looper argument, so it is tied to the thread that builds the service.
	 */
	Handler serviceHandler = new Handler();
	private AppState appState;
	/**
	 * Guards handlers, so register, unregister and broadcast do not change or walk the list at the
	 * same time.
	 */
	final Object handlerLock = new Object();

	LocalBinder localBinder = new LocalBinder();

	public LocalBinder getLocalBinder() {
		return localBinder;
	}

	public ServiceSyncRequester getSyncRequester() {
		return ServiceSyncRequester.getInstance();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appState = AppState.getInstance();
		getSyncRequester().onCreateSyncService(this);
		HvPicasso.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getSyncRequester().onDestroySyncService();
		HvPicasso.onDestroy();
	}

	public AppState getState() {
		return appState;
	}

	/**
	 * Each handler gets its own copy from Message.obtain, because one Message can have only one
	 * target.
	 */
	public void sendMessage(Message msg) {
		synchronized (handlerLock) {
			for (Handler handler : handlers) {
				Message newMsg = Message.obtain(msg);
				newMsg.setTarget(handler);
				handler.sendMessage(newMsg);
			}
		}
	}

	public Handler getServiceHandler() {
		return serviceHandler;
	}

	/**
	 * Same-process binder; onBind returns this single instance to every client. The overloads
	 * default toFront to false and triggerErrorTo to null, then forward to the singleton
	 * requester.
	 */
	public class LocalBinder extends Binder {

		public void registerHandler(Handler handler) {
			if (isD) d(TAG, "registerHandler: " + handler);
			synchronized (handlerLock) {
				handlers.add(handler);
			}
		}

		public void unregisterHandler(Handler handler) {
			if (isD) d(TAG, "unregisterHandler: " + handler);
			synchronized (handlerLock) {
				handlers.remove(handler);
			}
		}

		public void addSyncRequest(SyncRequest request) {
			addSyncRequest(request, false);
		}

		public void addSyncRequest(SyncRequest request, boolean toFront) {
			addSyncRequest(request, toFront, null);
		}

		public void addSyncRequest(SyncRequest request, boolean toFront,
				SyncResponse triggerErrorTo) {
			getSyncRequester().addSyncRequest(request, toFront, triggerErrorTo);
		}

		public void pruneSyncRequests() {
			if (isD) d(TAG, "pruneSyncRequests");
			getSyncRequester().pruneRequests();
		}

		public boolean isLoadedFromCache() {
			return getSyncRequester().isLoadedFromCache();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}

}
