/*
 * Creates the NetworkComponent through DaggerNetworkComponent.create(); that component injects
 * SyncActivity.
 */
package com.telvorio.manager.inject;

import android.os.Handler;

public class InjectFactory {
    public NetworkComponent createNetworkComponent(Handler syncHandler) {
        return DaggerNetworkComponent.create();
    }

}
