/*
 * Dagger provider for AppStateUnitTestModule's SyncRequester binding. create wraps the module, and
 * each get call asks provideSyncRequester for a value and rejects null.
 */
package com.telvorio.manager.inject;

import com.telvorio.api.model.evaluator.SyncRequester;

import dagger.internal.Factory;

public final class AppStateUnitTestModule_ProvideSyncRequesterFactory implements Factory<SyncRequester> {
  private final AppStateUnitTestModule module;

  public AppStateUnitTestModule_ProvideSyncRequesterFactory(AppStateUnitTestModule module) {  
    this.module = module;
  }

  @Override
  public SyncRequester get() {  
    SyncRequester provided = module.provideSyncRequester();
    // The test module's provideSyncRequester returns null, so get throws here every time.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SyncRequester> create(AppStateUnitTestModule module) {  
    return new AppStateUnitTestModule_ProvideSyncRequesterFactory(module);
  }
}
