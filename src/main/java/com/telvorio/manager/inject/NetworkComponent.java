package com.telvorio.manager.inject;

import com.telvorio.manager.SyncActivity;

import dagger.Component;

/**
 * Binds SyncBinder through NetworkModule for injection into SyncActivity.
 */
@Component(modules = { NetworkModule.class })
public interface NetworkComponent {
    /* Tell Dagger that the dependencies of our object reference tree be resolved */
    public void inject(SyncActivity activity);
}
