/*
 * Dagger provider for AppStateUnitTestModule's Picasso binding. create wraps the module, and get
 * delegates to providePicasso and refuses null.
 */
package com.telvorio.manager.inject;

import com.squareup.picasso.Picasso;

import dagger.internal.Factory;

public final class AppStateUnitTestModule_ProvidePicassoFactory implements Factory<Picasso> {
  private final AppStateUnitTestModule module;

  public AppStateUnitTestModule_ProvidePicassoFactory(AppStateUnitTestModule module) {  
    this.module = module;
  }

  @Override
  public Picasso get() {  
    Picasso provided = module.providePicasso();
    // providePicasso in the test module always yields null, so this check throws on each get.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Picasso> create(AppStateUnitTestModule module) {  
    return new AppStateUnitTestModule_ProvidePicassoFactory(module);
  }
}
