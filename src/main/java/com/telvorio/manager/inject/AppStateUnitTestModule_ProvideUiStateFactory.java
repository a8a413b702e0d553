/*
 * Dagger provider for AppStateUnitTestModule's UiState binding. Each get call asks provideUiState
 * for a UiState built on the module's AppState and rejects null.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.persist.UiState;

import dagger.internal.Factory;

public final class AppStateUnitTestModule_ProvideUiStateFactory implements Factory<UiState> {
  private final AppStateUnitTestModule module;

  public AppStateUnitTestModule_ProvideUiStateFactory(AppStateUnitTestModule module) {  
    this.module = module;
  }

  @Override
  public UiState get() {  
    UiState provided = module.provideUiState();
    // This check passes because provideUiState in the test module constructs a real object.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<UiState> create(AppStateUnitTestModule module) {  
    return new AppStateUnitTestModule_ProvideUiStateFactory(module);
  }
}
