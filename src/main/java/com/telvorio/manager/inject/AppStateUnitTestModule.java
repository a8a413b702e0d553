/*
 * Dagger module for the unit-test component that binds the same types as AppStateModule but needs
 * no Context. Only UiState and SortedLists get real objects, built from the AppState and
 * SyncRequester passed to the constructor; each other provider returns null. Through the matching
 * factories, any null-returning binding throws NullPointerException when it is requested.
 */
package com.telvorio.manager.inject;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.manager.model.SortedLists;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.DownloadManager;
import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.utils.BitmapLoader;
import com.telvorio.manager.video.AutoPlayManager;
import com.telvorio.manager.video.VideoManager;
import com.squareup.picasso.Picasso;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class AppStateUnitTestModule {
    final AppState appState;
    final SyncRequester syncRequester;

    /**
     * The constructor takes no Context, so nothing here touches Android storage or networking.
     */
    public AppStateUnitTestModule(final AppState appState, final SyncRequester syncRequester) {
	this.appState = appState;
	this.syncRequester = syncRequester;
    }

    @Provides
    @Singleton SyncRequester provideSyncRequester() {
	// Returns null rather than the syncRequester field; the matching factory's get throws on this
	// value.
	return null;
    }

    @Provides
    @Singleton NetworkCache provideNetworkCache() {
	return null;
    }

    @Provides
    @Singleton UiState provideUiState() {
	// One of only two real objects this module builds, wired to the same AppState as the
	// production module.
	return new UiState(appState);
    }

    @Provides
    @Singleton Picasso providePicasso() {
	return null;
    }

    @Provides
    @Singleton VideoManager provideVideoManager(final UiState uiState, final AutoPlayManager autoPlayManager) {
	// Ignores both Dagger-supplied arguments and returns null. Those arguments are still resolved
	// first, and their own providers return null.
	return null;
    }

    @Provides
    @Singleton AutoPlayManager provideAutoPlayManager() {
	return null;
    }

    @Provides
    @Singleton DownloadManager provideDownloadManager() {
	return null;
    }

    @Provides
    @Singleton BitmapLoader provideBitmapLoader() {
	return null;
    }

    @Provides
    @Singleton SortedLists provideSortedLists() {
	// Built from the syncRequester field, so the test passes its own SyncRequester in through the
	// constructor.
	return new SortedLists(syncRequester);
    }
}
