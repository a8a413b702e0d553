/*
 * Dagger provider for AppStateUnitTestModule's BitmapLoader binding. create wraps the module, and
 * each get call delegates to provideBitmapLoader and rejects null.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.utils.BitmapLoader;

import dagger.internal.Factory;

public final class AppStateUnitTestModule_ProvideBitmapLoaderFactory implements Factory<BitmapLoader> {
  private final AppStateUnitTestModule module;

  public AppStateUnitTestModule_ProvideBitmapLoaderFactory(AppStateUnitTestModule module) {  
    this.module = module;
  }

  @Override
  public BitmapLoader get() {  
    BitmapLoader provided = module.provideBitmapLoader();
    // provideBitmapLoader in the test module returns null, so every get call ends in this
    // NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<BitmapLoader> create(AppStateUnitTestModule module) {  
    return new AppStateUnitTestModule_ProvideBitmapLoaderFactory(module);
  }
}
