/*
 * Dagger factory that builds a MockSyncBinder from a provider of its one dependency.
 */
package com.telvorio.manager.services;

import com.telvorio.api.model.evaluator.SyncRequester;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MockSyncBinder_Factory implements Factory<MockSyncBinder> {
  private final Provider<SyncRequester> syncRequesterProvider;

  public MockSyncBinder_Factory(Provider<SyncRequester> syncRequesterProvider) {  
    this.syncRequesterProvider = syncRequesterProvider;
  }

  /**
   * Each call makes a new MockSyncBinder and asks the provider for the SyncRequester at that
   * moment.
   */
  @Override
  public MockSyncBinder get() {    
    return new MockSyncBinder(syncRequesterProvider.get());
  }

  /**
   * Only wraps the provider; nothing is built until get is called.
   */
  public static Factory<MockSyncBinder> create(Provider<SyncRequester> syncRequesterProvider) {
    return new MockSyncBinder_Factory(syncRequesterProvider);
  }
}
