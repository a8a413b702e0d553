/*
 * Dagger provider for AppStateModule's Picasso binding. get delegates to providePicasso, which
 * casts the shared network context, and it refuses a null result.
 */
package com.telvorio.manager.inject;

import com.squareup.picasso.Picasso;

import dagger.internal.Factory;

public final class AppStateModule_ProvidePicassoFactory implements Factory<Picasso> {
  private final AppStateModule module;

  public AppStateModule_ProvidePicassoFactory(AppStateModule module) {  
    this.module = module;
  }

  @Override
  public Picasso get() {  
    Picasso provided = module.providePicasso();
    // The null check throws NullPointerException because the Picasso binding is not @Nullable.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Picasso> create(AppStateModule module) {  
    return new AppStateModule_ProvidePicassoFactory(module);
  }
}
