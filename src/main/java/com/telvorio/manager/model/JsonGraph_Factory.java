/*
 * Builds JsonGraph instances by getting a SortedLists from the provider, passing it to the
 * constructor, and then running the members injector on the new instance.
 */
package com.telvorio.manager.model;

import dagger.MembersInjector;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class JsonGraph_Factory implements Factory<JsonGraph> {
  private final MembersInjector<JsonGraph> membersInjector;
  private final Provider<SortedLists> sortedListsProvider;

  public JsonGraph_Factory(MembersInjector<JsonGraph> membersInjector,
      Provider<SortedLists> sortedListsProvider) {
    this.membersInjector = membersInjector;
    this.sortedListsProvider = sortedListsProvider;
  }

  @Override
  public JsonGraph get() {
    // Constructor injection comes first because member injection needs an existing instance to
    // work on.
    JsonGraph instance = new JsonGraph(sortedListsProvider.get());
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<JsonGraph> create(
      MembersInjector<JsonGraph> membersInjector,
      Provider<SortedLists> sortedListsProvider) {
    return new JsonGraph_Factory(membersInjector, sortedListsProvider);
  }
}
