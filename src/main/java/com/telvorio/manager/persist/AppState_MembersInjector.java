/*
 * Fills the nine @Inject fields of AppState from Dagger providers, one provider per field. The
 * constructor and the static create factory take the same providers in the same order and only
 * store them. injectMembers calls each provider's get once per call and assigns the result
 * straight to the package-private field, so a second call replaces every field. Whether get
 * returns a new object or a shared one depends on the scope of that binding in the component.
 */
package com.telvorio.manager.persist;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.utils.BitmapLoader;
import com.telvorio.manager.video.AutoPlayManager;
import com.telvorio.manager.video.VideoManager;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AppState_MembersInjector implements MembersInjector<AppState> {
  private final Provider<UiState> uiStateProvider;
  private final Provider<SyncRequester> syncRequesterProvider;
  private final Provider<NetworkCache> networkCacheProvider;
  private final Provider<Picasso> picassoProvider;
  private final Provider<BitmapLoader> bitmapLoaderProvider;
  private final Provider<VideoManager> videoManagerProvider;
  private final Provider<AutoPlayManager> autoPlayManagerProvider;
  private final Provider<DownloadManager> downloadManagerProvider;
  private final Provider<JsonGraph> graphProvider;

  public AppState_MembersInjector(
      Provider<UiState> uiStateProvider,
      Provider<SyncRequester> syncRequesterProvider,
      Provider<NetworkCache> networkCacheProvider,
      Provider<Picasso> picassoProvider,
      Provider<BitmapLoader> bitmapLoaderProvider,
      Provider<VideoManager> videoManagerProvider,
      Provider<AutoPlayManager> autoPlayManagerProvider,
      Provider<DownloadManager> downloadManagerProvider,
      Provider<JsonGraph> graphProvider) {
    this.uiStateProvider = uiStateProvider;
    this.syncRequesterProvider = syncRequesterProvider;
    this.networkCacheProvider = networkCacheProvider;
    this.picassoProvider = picassoProvider;
    this.bitmapLoaderProvider = bitmapLoaderProvider;
    this.videoManagerProvider = videoManagerProvider;
    this.autoPlayManagerProvider = autoPlayManagerProvider;
    this.downloadManagerProvider = downloadManagerProvider;
    this.graphProvider = graphProvider;
  }

  @Override
  public void injectMembers(AppState instance) {
    // Fails fast on null so no provider is called for a missing target.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are set in declaration order; each get may build its dependency at this point, before
    // AppState's constructor goes on to register with ApiState.
    instance.uiState = uiStateProvider.get();
    instance.syncRequester = syncRequesterProvider.get();
    instance.networkCache = networkCacheProvider.get();
    instance.picasso = picassoProvider.get();
    instance.bitmapLoader = bitmapLoaderProvider.get();
    instance.videoManager = videoManagerProvider.get();
    instance.autoPlayManager = autoPlayManagerProvider.get();
    instance.downloadManager = downloadManagerProvider.get();
    instance.graph = graphProvider.get();
  }

  /**
   * Static factory, equivalent to calling the constructor with the same providers.
   */
  public static MembersInjector<AppState> create(
      Provider<UiState> uiStateProvider,
      Provider<SyncRequester> syncRequesterProvider,
      Provider<NetworkCache> networkCacheProvider,
      Provider<Picasso> picassoProvider,
      Provider<BitmapLoader> bitmapLoaderProvider,
      Provider<VideoManager> videoManagerProvider,
      Provider<AutoPlayManager> autoPlayManagerProvider,
      Provider<DownloadManager> downloadManagerProvider,
      Provider<JsonGraph> graphProvider) {
    return new AppState_MembersInjector(
        uiStateProvider,
        syncRequesterProvider,
        networkCacheProvider,
        picassoProvider,
        bitmapLoaderProvider,
        videoManagerProvider,
        autoPlayManagerProvider,
        downloadManagerProvider,
        graphProvider);
  }
}
