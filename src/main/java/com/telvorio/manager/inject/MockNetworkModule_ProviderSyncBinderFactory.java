/*
 * A Dagger factory for SyncBinder. get() asks the SyncRequester provider for a requester, hands it
 * to MockNetworkModule.providerSyncBinder and returns the binder, throwing NullPointerException on
 * a null result. When the requester provider is unscoped, as in DaggerMockNetworkComponent, each
 * get() also builds a new requester and response set underneath.
 */
package com.telvorio.manager.inject;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.manager.services.SyncBinder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MockNetworkModule_ProviderSyncBinderFactory implements Factory<SyncBinder> {
  private final MockNetworkModule module;
  private final Provider<SyncRequester> syncRequesterProvider;

  public MockNetworkModule_ProviderSyncBinderFactory(
      MockNetworkModule module, Provider<SyncRequester> syncRequesterProvider) {
    this.module = module;
    this.syncRequesterProvider = syncRequesterProvider;
  }

  @Override
  public SyncBinder get() {
    SyncBinder provided = module.providerSyncBinder(syncRequesterProvider.get());
    if (provided == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SyncBinder> create(
      MockNetworkModule module, Provider<SyncRequester> syncRequesterProvider) {
    return new MockNetworkModule_ProviderSyncBinderFactory(module, syncRequesterProvider);
  }
}
