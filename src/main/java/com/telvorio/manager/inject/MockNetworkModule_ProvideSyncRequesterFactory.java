/*
 * A Dagger factory for SyncRequester. Each get() first pulls a response set from the given
 * provider, then passes it to MockNetworkModule.provideSyncRequester and returns the result unless
 * it is null. With the unscoped provider used in DaggerMockNetworkComponent, every call therefore
 * builds a requester over a freshly made set.
 */
package com.telvorio.manager.inject;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.manager.services.mock.MockSyncResponse;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class MockNetworkModule_ProvideSyncRequesterFactory implements Factory<SyncRequester> {
  private final MockNetworkModule module;
  private final Provider<Set<MockSyncResponse>> mockSyncResponseSetProvider;

  public MockNetworkModule_ProvideSyncRequesterFactory(
      MockNetworkModule module, Provider<Set<MockSyncResponse>> mockSyncResponseSetProvider) {
    this.module = module;
    this.mockSyncResponseSetProvider = mockSyncResponseSetProvider;
  }

  @Override
  public SyncRequester get() {
    SyncRequester provided = module.provideSyncRequester(mockSyncResponseSetProvider.get());
    // Null is refused with NullPointerException because the provider method is not marked
    // @Nullable.
    if (provided == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SyncRequester> create(
      MockNetworkModule module, Provider<Set<MockSyncResponse>> mockSyncResponseSetProvider) {
    return new MockNetworkModule_ProvideSyncRequesterFactory(module, mockSyncResponseSetProvider);
  }
}
