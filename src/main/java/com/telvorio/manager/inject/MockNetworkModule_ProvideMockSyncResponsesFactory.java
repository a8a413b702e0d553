/*
 * A Dagger factory that calls MockNetworkModule.provideMockSyncResponses on each get() and rejects
 * a null result.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.services.mock.MockSyncResponse;

import dagger.internal.Factory;

import java.util.Set;

public final class MockNetworkModule_ProvideMockSyncResponsesFactory
    implements Factory<Set<MockSyncResponse>> {
  private final MockNetworkModule module;

  public MockNetworkModule_ProvideMockSyncResponsesFactory(MockNetworkModule module) {
    this.module = module;
  }

  @Override
  public Set<MockSyncResponse> get() {
    Set<MockSyncResponse> provided = module.provideMockSyncResponses();
    // Without this check, a null set would reach the requester factory; throwing here reports the
    // broken non-null contract at its source.
    if (provided == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Set<MockSyncResponse>> create(MockNetworkModule module) {
    return new MockNetworkModule_ProvideMockSyncResponsesFactory(module);
  }
}
