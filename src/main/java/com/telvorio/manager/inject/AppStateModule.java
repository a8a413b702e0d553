/*
 * Dagger module that builds the app-wide objects around the AppState and application Context
 * passed to its constructor. Most providers hand appState to the object they build. The network
 * cache reads a secured preference store through the context, the image loader is built on the
 * shared network context, and the video manager reports full-screen changes to the UiState
 * binding. Because the component is singleton-scoped, each provider runs at most once per
 * component instance, and Dagger passes those single instances to providers that take parameters.
 */
package com.telvorio.manager.inject;

import android.content.Context;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.manager.model.SortedLists;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.DownloadManager;
import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.services.ServiceSyncRequester;
import com.telvorio.manager.utils.BitmapLoader;
import com.telvorio.manager.utils.HvPicasso;
import com.telvorio.manager.video.AutoPlayManager;
import com.telvorio.manager.video.VideoManager;
import com.squareup.picasso.Picasso;

import dagger.Provides;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import javax.inject.Singleton;

@dagger.Module
public class AppStateModule {
    /**
     * Set once by the constructor and read by the providers; the component never replaces these
     * values.
     */
    final AppState appState;
    final SyncRequester syncRequester;
    final Context applicationContext;

    /**
     * The syncRequester argument feeds provideSortedLists only; provideSyncRequester ignores it
     * and returns the service-wide instance.
     */
    public AppStateModule(final AppState appState, final Context applicationContext, final SyncRequester syncRequester) {
	this.appState = appState;
	this.syncRequester = syncRequester;
	this.applicationContext = applicationContext;
    }

    @Provides
    @Singleton SyncRequester provideSyncRequester() {
	return ServiceSyncRequester.getInstance();
    }

    @Provides
    @Singleton NetworkCache provideNetworkCache() {
	final SecuredPreferenceStore store;
	// If the secured preference store cannot be opened, the checked failure is wrapped in a
	// RuntimeException. It then propagates out of whichever injection first needs the
	// NetworkCache.
	try {
	    store = SecuredPreferenceStore.getSharedInstance(applicationContext);
	} catch (final Exception e) {
	    throw new RuntimeException(e);
	}
	return new NetworkCache(applicationContext, store);
    }

    @Provides
    @Singleton UiState provideUiState() {
	return new UiState(appState);
    }

    @Provides
    @Singleton Picasso providePicasso() {
	// The cast requires the process-wide NetworkContext to be an HttpConnectionNetworkContext; any
	// other implementation throws ClassCastException here.
	return HvPicasso.newInstance(appState, applicationContext, (HttpConnectionNetworkContext)NetworkContext.getInstance());
    }

    @Provides
    @Singleton VideoManager provideVideoManager(final UiState uiState, final AutoPlayManager autoPlayManager) {
	final VideoManager videoManager = new VideoManager();
	// The singleton UiState that Dagger passes in becomes the listener for full-screen video
	// changes.
	videoManager.setFullScreenVideoListener(uiState);
	return videoManager;
    }

    @Provides
    @Singleton AutoPlayManager provideAutoPlayManager() {
	return new AutoPlayManager(appState);
    }

    @Provides
    @Singleton DownloadManager provideDownloadManager() {
	return new DownloadManager(appState);
    }

    @Provides
    @Singleton BitmapLoader provideBitmapLoader() {
	return new BitmapLoader(appState);
    }

    @Provides
    @Singleton SortedLists provideSortedLists() {
	// Uses the SyncRequester given to the module's constructor, not the value from
	// provideSyncRequester.
	return new SortedLists(syncRequester);
    }
}
