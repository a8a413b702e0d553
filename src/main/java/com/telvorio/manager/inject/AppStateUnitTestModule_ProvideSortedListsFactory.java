/*
 * Dagger provider for AppStateUnitTestModule's SortedLists binding. Each get call builds
 * SortedLists from the module's syncRequester field and rejects null.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.model.SortedLists;

import dagger.internal.Factory;

public final class AppStateUnitTestModule_ProvideSortedListsFactory implements Factory<SortedLists> {
  private final AppStateUnitTestModule module;

  public AppStateUnitTestModule_ProvideSortedListsFactory(AppStateUnitTestModule module) {  
    this.module = module;
  }

  @Override
  public SortedLists get() {  
    SortedLists provided = module.provideSortedLists();
    // This check passes here because provideSortedLists constructs an object rather than returning
    // null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SortedLists> create(AppStateUnitTestModule module) {  
    return new AppStateUnitTestModule_ProvideSortedListsFactory(module);
  }
}
