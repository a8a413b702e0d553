/*
 * Dagger factory for MockSyncRequester. It holds providers for the handler and the response set
 * and resolves both only when an instance is requested, so each built requester sees what the
 * providers return at that call.
 */
package com.telvorio.manager.services;

import android.os.Handler;

import com.telvorio.manager.services.mock.MockSyncResponse;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class MockSyncRequester_Factory implements Factory<MockSyncRequester> {
  private final Provider<Handler> syncHandlerProvider;
  private final Provider<Set<MockSyncResponse>> responsesProvider;

  public MockSyncRequester_Factory(
      Provider<Handler> syncHandlerProvider,
      Provider<Set<MockSyncResponse>> responsesProvider) {  
    this.syncHandlerProvider = syncHandlerProvider;
    this.responsesProvider = responsesProvider;
  }

  /**
   * Handler first, then the responses, matching the constructor's parameter order.
   */
  @Override
  public MockSyncRequester get() {    
    return new MockSyncRequester(syncHandlerProvider.get(), responsesProvider.get());
  }

  public static Factory<MockSyncRequester> create(
      Provider<Handler> syncHandlerProvider,
      Provider<Set<MockSyncResponse>> responsesProvider) {
    return new MockSyncRequester_Factory(syncHandlerProvider, responsesProvider);
  }
}
