/*
 * Dagger members injector for SyncActivity: it runs the BaseActivity injector first, then sets the
 * syncBinder field from its provider.
 */
package com.telvorio.manager;

import com.telvorio.manager.services.SyncBinder;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SyncActivity_MembersInjector implements MembersInjector<SyncActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<SyncBinder> syncBinderProvider;

  public SyncActivity_MembersInjector(MembersInjector<BaseActivity> supertypeInjector,
      Provider<SyncBinder> syncBinderProvider) {  
    this.supertypeInjector = supertypeInjector;
    this.syncBinderProvider = syncBinderProvider;
  }

  @Override
  public void injectMembers(SyncActivity instance) {
    // Rejects null with a NullPointerException before any injection is attempted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The provider is asked on every call, so each injected activity gets whatever it returns at
    // that moment.
    instance.syncBinder = syncBinderProvider.get();
  }

  /**
   * Static factory equivalent to calling the constructor.
   */
  public static MembersInjector<SyncActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<SyncBinder> syncBinderProvider) {  
    return new SyncActivity_MembersInjector(supertypeInjector, syncBinderProvider);
  }
}
