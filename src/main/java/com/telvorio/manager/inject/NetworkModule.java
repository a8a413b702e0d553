package com.telvorio.manager.inject;

import com.telvorio.manager.services.ServiceSyncBinder;
import com.telvorio.manager.services.SyncBinder;

import dagger.Provides;

@dagger.Module
public class NetworkModule {
    /* Tell Dagger that it should use our ServiceSyncBinder when
    *  anyone injects a SyncBinder */
    @Provides
    SyncBinder provideSyncBinder() {
        return new ServiceSyncBinder();
    }
}
