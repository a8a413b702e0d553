/*
 * Dagger provider for AppStateUnitTestModule's AutoPlayManager binding. create wraps the module,
 * and each get call asks provideAutoPlayManager for a value and rejects null.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.video.AutoPlayManager;

import dagger.internal.Factory;

public final class AppStateUnitTestModule_ProvideAutoPlayManagerFactory implements Factory<AutoPlayManager> {
  private final AppStateUnitTestModule module;

  public AppStateUnitTestModule_ProvideAutoPlayManagerFactory(AppStateUnitTestModule module) {  
    this.module = module;
  }

  @Override
  public AutoPlayManager get() {  
    AutoPlayManager provided = module.provideAutoPlayManager();
    // With the module as shown, provideAutoPlayManager always returns null, so this check throws
    // on every get.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AutoPlayManager> create(AppStateUnitTestModule module) {  
    return new AppStateUnitTestModule_ProvideAutoPlayManagerFactory(module);
  }
}
