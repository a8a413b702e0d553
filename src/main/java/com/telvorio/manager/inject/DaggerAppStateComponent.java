/*
 * Wires the object graph for AppState. The builder takes one AppStateModule, and initialize turns
 * each of that module's provider methods into a Provider. inject(AppState) then hands those
 * providers to the AppState members injector, which fills the object's fields. Nine providers are
 * wrapped in ScopedProvider, so each returns one shared instance per component after its first
 * get, while jsonGraph() goes through an unwrapped factory. A module must be set on the builder
 * before build(), and initialize runs in the constructor, so every provider exists before any
 * inject or jsonGraph call.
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

public final class DaggerAppStateComponent implements AppStateComponent {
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

  private DaggerAppStateComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assignment order matters, because a provider field is read as soon as a later factory is
   * created. Moving the video manager line above the UI state or auto-play lines would pass null
   * providers into its factory.
   */
  private void initialize(final Builder builder) {
    this.provideUiStateProvider =
        ScopedProvider.create(AppStateModule_ProvideUiStateFactory.create(builder.appStateModule));
    this.provideSyncRequesterProvider =
        ScopedProvider.create(
            AppStateModule_ProvideSyncRequesterFactory.create(builder.appStateModule));
    this.provideNetworkCacheProvider =
        ScopedProvider.create(
            AppStateModule_ProvideNetworkCacheFactory.create(builder.appStateModule));
    this.providePicassoProvider =
        ScopedProvider.create(AppStateModule_ProvidePicassoFactory.create(builder.appStateModule));
    this.provideBitmapLoaderProvider =
        ScopedProvider.create(
            AppStateModule_ProvideBitmapLoaderFactory.create(builder.appStateModule));
    this.provideAutoPlayManagerProvider =
        ScopedProvider.create(
            AppStateModule_ProvideAutoPlayManagerFactory.create(builder.appStateModule));
    // The video manager factory receives the same scoped UI state and auto-play providers that
    // AppState later gets, so both sides share those instances.
    this.provideVideoManagerProvider =
        ScopedProvider.create(
            AppStateModule_ProvideVideoManagerFactory.create(
                builder.appStateModule, provideUiStateProvider, provideAutoPlayManagerProvider));
    this.provideDownloadManagerProvider =
        ScopedProvider.create(
            AppStateModule_ProvideDownloadManagerFactory.create(builder.appStateModule));
    this.provideSortedListsProvider =
        ScopedProvider.create(
            AppStateModule_ProvideSortedListsFactory.create(builder.appStateModule));
    // Not wrapped in ScopedProvider, so this component keeps no cached JsonGraph of its own. The
    // no-op injector does no member injection, and the sorted lists come from the scoped provider
    // above.
    this.jsonGraphProvider = JsonGraph_Factory.create(MembersInjectors.noOp(), provideSortedListsProvider);
    // The providers are passed in the positional order that create expects. Since each has a
    // distinct generic type, a swapped pair fails to compile rather than misrouting a dependency.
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
    private AppStateModule appStateModule;

    private Builder() {}

    /**
     * Fails fast with IllegalStateException when no module was set, since every factory in
     * initialize reads builder.appStateModule.
     */
    public AppStateComponent build() {
      if (appStateModule == null) {
        throw new IllegalStateException("appStateModule must be set");
      }
      return new DaggerAppStateComponent(this);
    }

    /**
     * Rejects null at once, so build() can only fail on a module that was never supplied.
     */
    public Builder appStateModule(AppStateModule appStateModule) {
      if (appStateModule == null) {
        throw new NullPointerException("appStateModule");
      }
      this.appStateModule = appStateModule;
      return this;
    }
  }
}
