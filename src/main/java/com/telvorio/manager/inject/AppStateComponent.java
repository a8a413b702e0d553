/*
 * Dagger component with singleton scope, built from AppStateModule, that fills an AppState's
 * injected members and exposes the JsonGraph binding.
 */
package com.telvorio.manager.inject;

import com.telvorio.manager.model.JsonGraph;
import com.telvorio.manager.persist.AppState;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {AppStateModule.class})
public interface AppStateComponent {
	void inject(AppState appState);

	JsonGraph jsonGraph();
}
