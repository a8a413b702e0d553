/*
 * Builds the mock network graph for SyncActivity. initialize chains three unscoped factories: the
 * response set feeds the sync requester, which feeds the sync binder. inject(SyncActivity) passes
 * the binder provider to the activity's members injector. Nothing here is cached, so each
 * injection runs the chain again and creates a new set, requester and binder.
 */
package com.telvorio.manager.inject;

import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.manager.SyncActivity;
import com.telvorio.manager.SyncActivity_MembersInjector;
import com.telvorio.manager.services.SyncBinder;
import com.telvorio.manager.services.mock.MockSyncResponse;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import java.util.Set;

import javax.inject.Provider;

public final class DaggerMockNetworkComponent implements MockNetworkComponent {
  private Provider<Set<MockSyncResponse>> provideMockSyncResponsesProvider;
  private Provider<SyncRequester> provideSyncRequesterProvider;
  private Provider<SyncBinder> providerSyncBinderProvider;
  private MembersInjector<SyncActivity> syncActivityMembersInjector;

  private DaggerMockNetworkComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Fields must be assigned in this order, because each factory captures the provider created on
   * the line before it.
   */
  private void initialize(final Builder builder) {
    this.provideMockSyncResponsesProvider =
        MockNetworkModule_ProvideMockSyncResponsesFactory.create(builder.mockNetworkModule);
    this.provideSyncRequesterProvider =
        MockNetworkModule_ProvideSyncRequesterFactory.create(
            builder.mockNetworkModule, provideMockSyncResponsesProvider);
    this.providerSyncBinderProvider =
        MockNetworkModule_ProviderSyncBinderFactory.create(
            builder.mockNetworkModule, provideSyncRequesterProvider);
    // The first argument is a no-op injector, which does nothing. The SyncBinder provider supplies
    // the activity's binder.
    this.syncActivityMembersInjector =
        SyncActivity_MembersInjector.create(MembersInjectors.noOp(), providerSyncBinderProvider);
  }

  @Override
  public void inject(SyncActivity activity) {
    syncActivityMembersInjector.injectMembers(activity);
  }

  public static final class Builder {
    private MockNetworkModule mockNetworkModule;

    private Builder() {}

    /**
     * A missing module is reported here, before initialize would pass null into all three
     * factories.
     */
    public MockNetworkComponent build() {
      if (mockNetworkModule == null) {
        throw new IllegalStateException("mockNetworkModule must be set");
      }
      return new DaggerMockNetworkComponent(this);
    }

    public Builder mockNetworkModule(MockNetworkModule mockNetworkModule) {
      if (mockNetworkModule == null) {
        throw new NullPointerException("mockNetworkModule");
      }
      this.mockNetworkModule = mockNetworkModule;
      return this;
    }
  }
}
