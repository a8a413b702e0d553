/*
 * Dagger provider for AppStateModule's NetworkCache binding. Each get call runs
 * provideNetworkCache, so a secured-store failure wrapped there surfaces from get, and a null
 * result is rejected.
 */
package com.telvorio.manager.inject;

import com.telvorio.api.persist.NetworkCache;

import dagger.internal.Factory;

public final class AppStateModule_ProvideNetworkCacheFactory implements Factory<NetworkCache> {
  private final AppStateModule module;

  public AppStateModule_ProvideNetworkCacheFactory(AppStateModule module) {  
    this.module = module;
  }

  @Override
  public NetworkCache get() {  
    NetworkCache provided = module.provideNetworkCache();
    // Guards the non-@Nullable contract; returning null from the module throws here.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<NetworkCache> create(AppStateModule module) {  
    return new AppStateModule_ProvideNetworkCacheFactory(module);
  }
}
