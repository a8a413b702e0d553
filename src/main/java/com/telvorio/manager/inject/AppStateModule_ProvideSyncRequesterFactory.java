/*
 * Dagger provider for AppStateModule's SyncRequester binding. get returns what
 * provideSyncRequester yields, which is the service-wide instance rather than the module's field,
 * and it rejects null.
 */
package com.telvorio.manager.inject;

import com.telvorio.api.model.evaluator.SyncRequester;

import dagger.internal.Factory;

public final class AppStateModule_ProvideSyncRequesterFactory implements Factory<SyncRequester> {
  private final AppStateModule module;

  public AppStateModule_ProvideSyncRequesterFactory(AppStateModule module) {  
    this.module = module;
  }

  @Override
  public SyncRequester get() {  
    SyncRequester provided = module.provideSyncRequester();
    // The check throws NullPointerException if getInstance ever returns null to the module.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SyncRequester> create(AppStateModule module) {  
    return new AppStateModule_ProvideSyncRequesterFactory(module);
  }
}
