/*
 * Wires SyncActivity injection. The Builder supplies a NetworkModule, or a fresh one when none was
 * given. initialize turns it into a SyncBinder provider and a members injector for SyncActivity,
 * and inject hands the activity to that injector to fill its fields.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.SyncActivity;
import com.telvorio.manager.SyncActivity_MembersInjector;
import com.telvorio.manager.services.SyncBinder;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * NetworkModule's binding is unscoped, so every inject call builds a new binder.
 */
public final class DaggerNetworkComponent implements NetworkComponent {
  private Provider<SyncBinder> provideSyncBinderProvider;
  private MembersInjector<SyncActivity> syncActivityMembersInjector;

  private DaggerNetworkComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static NetworkComponent create() {
    return builder().build();
  }

  private void initialize(final Builder builder) {
    this.provideSyncBinderProvider =
        NetworkModule_ProvideSyncBinderFactory.create(builder.networkModule);
    this.syncActivityMembersInjector =
        SyncActivity_MembersInjector.create(MembersInjectors.noOp(), provideSyncBinderProvider);
  }

  @Override
  public void inject(SyncActivity activity) {
    syncActivityMembersInjector.injectMembers(activity);
  }

  public static final class Builder {
    private NetworkModule networkModule;

    private Builder() {}

    public NetworkComponent build() {
      // Calling build without networkModule falls back to a new default module.
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerNetworkComponent(this);
    }

    public Builder networkModule(NetworkModule networkModule) {
      // An explicit null is rejected instead of silently taking the default.
      if (networkModule == null) {
        throw new NullPointerException("networkModule");
      }
      this.networkModule = networkModule;
      return this;
    }
  }
}
