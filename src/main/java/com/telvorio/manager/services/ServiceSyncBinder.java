/*
 * Connects a SyncActivity to SyncService. bind starts the service, then binds to it. When the
 * connection arrives, the activity's handler is registered with the service's LocalBinder, and the
 * activity and its bitmap loader are told. unbind or a lost connection runs disconnect, which
 * reverses those steps once.
 */
package com.telvorio.manager.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.manager.SyncActivity;

public class ServiceSyncBinder implements SyncBinder{

	SyncActivity syncActivity;
	
	@Override
	public Handler getSyncHandler() {
		return (syncActivity!=null?syncActivity.getSyncHandler():null);
	}
	
	/**
	 * True only while connected and the service's requester reports it has not yet loaded from
	 * cache.
	 */
	@Override
	public boolean isLoading() {
		return binder!=null && binder.isLoadedFromCache()==false;
	}
	
	/**
	 * The service is started before it is bound. In Android, a started service keeps running after
	 * the last unbind until it is stopped.
	 */
	@Override
	public void bind(final SyncActivity syncActivity) {
		this.syncActivity = syncActivity;
		requester = ServiceSyncRequester.getInstance();
		Intent startIntent = new Intent(SyncService.ACTION_SYNC, null, syncActivity, SyncService.class);
		syncActivity.startService(startIntent);
		syncActivity.bindService(startIntent, mConnection, Service.BIND_AUTO_CREATE);
	}

	/**
	 * Android does not call onServiceDisconnected after an explicit unbindService, so disconnect
	 * is called directly here.
	 */
	@Override
	public void unbind(SyncActivity syncActivity) {
		syncActivity.unbindService(mConnection);
		disconnect();
		this.syncActivity = null;
	}
	
	@Override
	public void pruneSyncRequests() {
		if (binder != null) {
			binder.pruneSyncRequests();
		}
	}


	protected SyncService.LocalBinder binder;
	
	private ServiceConnection mConnection = new ServiceConnection() {
		// Runs on the main thread after bind. It relies on syncActivity still being set, so unbind
		// must not have cleared it first.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			binder = (SyncService.LocalBinder) service;
			binder.registerHandler(syncActivity.getSyncHandler());
            syncActivity.getState().getBitmapLoader().onBind(binder);
			syncActivity.onServiceConnected();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			disconnect();
		}
	};


	protected Object serviceLock = new Object();
	/**
	 * Can be reached from both unbind and onServiceDisconnected. The binder null check makes only
	 * the first call act. After it, getSyncRequester returns null until bind sets
	 * requester again.
	 */
	public void disconnect() {
		synchronized (serviceLock) {
			if (binder!=null) {
				syncActivity.onServiceDisconnected();
                syncActivity.getState().getBitmapLoader().onUnbind();
				binder.unregisterHandler(syncActivity.getSyncHandler());
				binder = null;
				requester = null;
			}
		}
	}

	/**
	 * Set when the field is declared, so a requester is available before the first bind.
	 */
	protected ServiceSyncRequester requester = ServiceSyncRequester.getInstance();
	@Override
	public SyncRequester getSyncRequester() {
		return requester;
	}

}
