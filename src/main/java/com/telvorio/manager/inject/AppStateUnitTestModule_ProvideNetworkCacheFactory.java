/*
 * Dagger provider for AppStateUnitTestModule's NetworkCache binding. create wraps the module, and
 * each get call delegates to provideNetworkCache and rejects null.
 */
package com.telvorio.manager.inject;

import com.telvorio.api.persist.NetworkCache;

import dagger.internal.Factory;

public final class AppStateUnitTestModule_ProvideNetworkCacheFactory implements Factory<NetworkCache> {
  private final AppStateUnitTestModule module;

  public AppStateUnitTestModule_ProvideNetworkCacheFactory(AppStateUnitTestModule module) {  
    this.module = module;
  }

  @Override
  public NetworkCache get() {  
    NetworkCache provided = module.provideNetworkCache();
    // The test module returns null for NetworkCache, so get throws NullPointerException whenever
    // it is called.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<NetworkCache> create(AppStateUnitTestModule module) {  
    return new AppStateUnitTestModule_ProvideNetworkCacheFactory(module);
  }
}
