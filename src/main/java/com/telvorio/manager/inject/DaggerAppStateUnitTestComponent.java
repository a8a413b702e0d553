/*
 * Builds the same wiring as the production AppState graph, but sourced from
 * AppStateUnitTestModule. build() requires that module, and initialize wraps each of its nine
 * provider methods in a ScopedProvider. On top of those it builds the JsonGraph factory and the
 * AppState members injector, and inject(AppState) fills an AppState's fields from these providers.
 * Scoped values are created on first request and then reused for the life of this component, so a
 * test that needs fresh UI state, caches or managers must build a new component.
 */
package com.telvorio.manager.inject;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.model.JsonGraph_Factory;
import com.telvorio.manager.model.SortedLists;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.AppState_MembersInjector;
import com.telvorio.manager.persist.DownloadManager;
import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.utils.BitmapLoader;
import com.telvorio.manager.video.AutoPlayManager;
import com.telvorio.manager.video.VideoManager;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerAppStateUnitTestComponent implements AppStateUnitTestComponent {
  private Provider<UiState> provideUiStateProvider;
  private Provider<SyncRequester> provideSyncRequesterProvider;
  private Provider<NetworkCache> provideNetworkCacheProvider;
  private Provider<Picasso> providePicassoProvider;
  private Provider<BitmapLoader> provideBitmapLoaderProvider;
  private Provider<AutoPlayManager> provideAutoPlayManagerProvider;
  private Provider<VideoManager> provideVideoManagerProvider;
  private Provider<DownloadManager> provideDownloadManagerProvider;
  private Provider<SortedLists> provideSortedListsProvider;
  private Provider<JsonGraph> jsonGraphProvider;
  private MembersInjector<AppState> appStateMembersInjector;

  private DaggerAppStateUnitTestComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Runs once from the constructor. Each field must be assigned before a later factory captures
   * it, which is why UI state and auto-play come before the video manager.
   */
  private void initialize(final Builder builder) {
    this.provideUiStateProvider =
        ScopedProvider.create(
            AppStateUnitTestModule_ProvideUiStateFactory.create(builder.appStateUnitTestModule));
    this.provideSyncRequesterProvider =
        ScopedProvider.create(
            AppStateUnitTestModule_ProvideSyncRequesterFactory.create(
                builder.appStateUnitTestModule));
    this.provideNetworkCacheProvider =
        ScopedProvider.create(
            AppStateUnitTestModule_ProvideNetworkCacheFactory.create(builder.appStateUnitTestModule));
    this.providePicassoProvider =
        ScopedProvider.create(
            AppStateUnitTestModule_ProvidePicassoFactory.create(builder.appStateUnitTestModule));
    this.provideBitmapLoaderProvider =
        ScopedProvider.create(
            AppStateUnitTestModule_ProvideBitmapLoaderFactory.create(
                builder.appStateUnitTestModule));
    this.provideAutoPlayManagerProvider =
        ScopedProvider.create(
            AppStateUnitTestModule_ProvideAutoPlayManagerFactory.create(
                builder.appStateUnitTestModule));
    // Depends on the scoped UI state and auto-play providers, so the video manager sees the same
    // instances that are later injected into AppState.
    this.provideVideoManagerProvider =
        ScopedProvider.create(
            AppStateUnitTestModule_ProvideVideoManagerFactory.create(
                builder.appStateUnitTestModule,
                provideUiStateProvider,
                provideAutoPlayManagerProvider));
    this.provideDownloadManagerProvider =
        ScopedProvider.create(
            AppStateUnitTestModule_ProvideDownloadManagerFactory.create(
                builder.appStateUnitTestModule));
    this.provideSortedListsProvider =
        ScopedProvider.create(
            AppStateUnitTestModule_ProvideSortedListsFactory.create(builder.appStateUnitTestModule));
    // Left unscoped, so jsonGraph() goes back through JsonGraph_Factory on each call, though the
    // SortedLists it receives is the shared scoped one.
    this.jsonGraphProvider = JsonGraph_Factory.create(MembersInjectors.noOp(), provideSortedListsProvider);
    // The nine providers are passed in the positional order that AppState_MembersInjector.create
    // declares. Nothing is injected until inject(AppState) is called.
    this.appStateMembersInjector =
        AppState_MembersInjector.create(
            provideUiStateProvider,
            provideSyncRequesterProvider,
            provideNetworkCacheProvider,
            providePicassoProvider,
            provideBitmapLoaderProvider,
            provideVideoManagerProvider,
            provideAutoPlayManagerProvider,
            provideDownloadManagerProvider,
            jsonGraphProvider);
  }

  @Override
  public void inject(AppState appState) {
    appStateMembersInjector.injectMembers(appState);
  }

  @Override
  public JsonGraph jsonGraph() {
    return jsonGraphProvider.get();
  }

  public static final class Builder {
    private AppStateUnitTestModule appStateUnitTestModule;

    private Builder() {}

    /**
     * Throws IllegalStateException when the module was never supplied, instead of letting
     * initialize hand null to every factory.
     */
    public AppStateUnitTestComponent build() {
      if (appStateUnitTestModule == null) {
        throw new IllegalStateException("appStateUnitTestModule must be set");
      }
      return new DaggerAppStateUnitTestComponent(this);
    }

    /**
     * Rejects null immediately with NullPointerException, so the only way to reach build() without
     * a module is never calling this setter.
     */
    public Builder appStateUnitTestModule(AppStateUnitTestModule appStateUnitTestModule) {
      if (appStateUnitTestModule == null) {
        throw new NullPointerException("appStateUnitTestModule");
      }
      this.appStateUnitTestModule = appStateUnitTestModule;
      return this;
    }
  }
}
