/*
 * Dagger provider for AppStateModule's UiState binding. create wraps the module, and each get call
 * asks provideUiState for a value built on the module's AppState and rejects null.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.persist.UiState;

import dagger.internal.Factory;

public final class AppStateModule_ProvideUiStateFactory implements Factory<UiState> {
  private final AppStateModule module;

  public AppStateModule_ProvideUiStateFactory(AppStateModule module) {  
    this.module = module;
  }

  @Override
  public UiState get() {  
    UiState provided = module.provideUiState();
    // A null result is refused with NullPointerException because the binding is non-@Nullable.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<UiState> create(AppStateModule module) {  
    return new AppStateModule_ProvideUiStateFactory(module);
  }
}
