/*
 * Dagger provider for AppStateModule's BitmapLoader binding. create wraps the module, and every
 * get call delegates to provideBitmapLoader and rejects a null result.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.utils.BitmapLoader;

import dagger.internal.Factory;

public final class AppStateModule_ProvideBitmapLoaderFactory implements Factory<BitmapLoader> {
  private final AppStateModule module;

  public AppStateModule_ProvideBitmapLoaderFactory(AppStateModule module) {  
    this.module = module;
  }

  @Override
  public BitmapLoader get() {  
    BitmapLoader provided = module.provideBitmapLoader();
    // This null check enforces that the binding is non-@Nullable and fails fast with
    // NullPointerException.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<BitmapLoader> create(AppStateModule module) {  
    return new AppStateModule_ProvideBitmapLoaderFactory(module);
  }
}
