/*
 * A Dagger factory that calls NetworkModule.provideSyncBinder on every get(), so each call yields
 * whatever binder the module builds then. A null result is turned into a NullPointerException.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.services.SyncBinder;

import dagger.internal.Factory;

public final class NetworkModule_ProvideSyncBinderFactory implements Factory<SyncBinder> {
  private final NetworkModule module;

  public NetworkModule_ProvideSyncBinderFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public SyncBinder get() {
    SyncBinder provided = module.provideSyncBinder();
    if (provided == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SyncBinder> create(NetworkModule module) {
    return new NetworkModule_ProvideSyncBinderFactory(module);
  }
}
