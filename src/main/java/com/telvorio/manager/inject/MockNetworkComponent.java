/*
 * A Dagger component over MockNetworkModule that inherits inject(SyncActivity) from
 * NetworkComponent.
 */
package com.telvorio.manager.inject;

import dagger.Component;

@Component(modules = { MockNetworkModule.class })
public interface MockNetworkComponent extends NetworkComponent {
}
