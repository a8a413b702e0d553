/*
 * Dagger provider for AppStateModule's AutoPlayManager binding. create wraps one module instance,
 * and each get call asks that module for a value and rejects null.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.video.AutoPlayManager;

import dagger.internal.Factory;

public final class AppStateModule_ProvideAutoPlayManagerFactory implements Factory<AutoPlayManager> {
  private final AppStateModule module;

  public AppStateModule_ProvideAutoPlayManagerFactory(AppStateModule module) {  
    this.module = module;
  }

  @Override
  public AutoPlayManager get() {  
    AutoPlayManager provided = module.provideAutoPlayManager();
    // A null result throws NullPointerException because the binding is not marked @Nullable.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AutoPlayManager> create(AppStateModule module) {  
    return new AppStateModule_ProvideAutoPlayManagerFactory(module);
  }
}
