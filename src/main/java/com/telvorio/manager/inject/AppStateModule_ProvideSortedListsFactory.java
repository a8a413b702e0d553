/*
 * Dagger provider for AppStateModule's SortedLists binding. create wraps the module, and each get
 * call builds a value through provideSortedLists and rejects null.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.model.SortedLists;

import dagger.internal.Factory;

public final class AppStateModule_ProvideSortedListsFactory implements Factory<SortedLists> {
  private final AppStateModule module;

  public AppStateModule_ProvideSortedListsFactory(AppStateModule module) {  
    this.module = module;
  }

  @Override
  public SortedLists get() {  
    SortedLists provided = module.provideSortedLists();
    // Non-@Nullable bindings may not yield null, so a null result throws NullPointerException
    // here.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SortedLists> create(AppStateModule module) {  
    return new AppStateModule_ProvideSortedListsFactory(module);
  }
}
