/*
 * Dagger provider for AppStateModule's VideoManager binding, which depends on two other bindings.
 * The constructor keeps providers for UiState and AutoPlayManager. Each get call resolves both of
 * them first and then passes the results to provideVideoManager, so the component's scoping of
 * those providers decides whether the instances are shared.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.video.AutoPlayManager;
import com.telvorio.manager.video.VideoManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppStateModule_ProvideVideoManagerFactory implements Factory<VideoManager> {
  private final AppStateModule module;
  /**
   * Supplies the UiState argument; provideVideoManager registers it as the full-screen listener.
   */
  private final Provider<UiState> uiStateProvider;
  /**
   * Supplies the AutoPlayManager argument; it is resolved on every get even though
   * provideVideoManager does not read it.
   */
  private final Provider<AutoPlayManager> autoPlayManagerProvider;

  public AppStateModule_ProvideVideoManagerFactory(
      AppStateModule module, 
      Provider<UiState> uiStateProvider, 
      Provider<AutoPlayManager> autoPlayManagerProvider) {  
    this.module = module;
    this.uiStateProvider = uiStateProvider;
    this.autoPlayManagerProvider = autoPlayManagerProvider;
  }

  @Override
  public VideoManager get() {  
    // Java evaluates arguments left to right, so UiState is obtained before AutoPlayManager. A
    // failure in either provider stops the call before the module runs.
    VideoManager provided = module.provideVideoManager(uiStateProvider.get(), autoPlayManagerProvider.get());
    // Null results are refused because the binding is non-@Nullable.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<VideoManager> create(
      AppStateModule module, 
      Provider<UiState> uiStateProvider, 
      Provider<AutoPlayManager> autoPlayManagerProvider) {  
    return new AppStateModule_ProvideVideoManagerFactory(module, uiStateProvider, autoPlayManagerProvider);
  }
}
