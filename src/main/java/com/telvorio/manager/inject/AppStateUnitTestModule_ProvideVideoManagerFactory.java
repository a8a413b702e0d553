/*
 * Dagger provider for AppStateUnitTestModule's VideoManager binding. It holds providers for
 * UiState and AutoPlayManager, resolves both on each get, passes them to provideVideoManager, and
 * rejects a null result. With the test module shown, that result is always null.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.video.AutoPlayManager;
import com.telvorio.manager.video.VideoManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppStateUnitTestModule_ProvideVideoManagerFactory
    implements Factory<VideoManager> {
  private final AppStateUnitTestModule module;
  /**
   * In the test component this supplies the real UiState built from the module's AppState.
   */
  private final Provider<UiState> uiStateProvider;
  /**
   * The test module's AutoPlayManager provider returns null, so its factory throws when resolved
   * here.
   */
  private final Provider<AutoPlayManager> autoPlayManagerProvider;

  public AppStateUnitTestModule_ProvideVideoManagerFactory(
      AppStateUnitTestModule module,
      Provider<UiState> uiStateProvider,
      Provider<AutoPlayManager> autoPlayManagerProvider) {
    this.module = module;
    this.uiStateProvider = uiStateProvider;
    this.autoPlayManagerProvider = autoPlayManagerProvider;
  }

  @Override
  public VideoManager get() {
    // Arguments are evaluated left to right: UiState first, then AutoPlayManager. The
    // AutoPlayManager lookup throws before provideVideoManager is reached.
    VideoManager provided =
        module.provideVideoManager(uiStateProvider.get(), autoPlayManagerProvider.get());
    // Even if both arguments resolved, provideVideoManager returns null, so this check would
    // throw.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<VideoManager> create(
      AppStateUnitTestModule module,
      Provider<UiState> uiStateProvider,
      Provider<AutoPlayManager> autoPlayManagerProvider) {
    return new AppStateUnitTestModule_ProvideVideoManagerFactory(
        module, uiStateProvider, autoPlayManagerProvider);
  }
}
