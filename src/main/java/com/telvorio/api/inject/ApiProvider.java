package com.telvorio.api.inject;

import com.telvorio.api.network.TelvoRioApi;

/**
 * Hands out the one TelvoRioApi of the process, so a flag set through one provider is seen
 * through every other. The instance is built on first use through ObjectProvider, so a test can
 * inject another class for TelvoRioApi before that.
 */
public class ApiProvider extends ObjectProvider<TelvoRioApi> {
    private static TelvoRioApi instance;

    public TelvoRioApi getInstance() {
        synchronized (ApiProvider.class) {
            if (instance == null) {
                instance = newInstance(TelvoRioApi.class);
            }
            return instance;
        }
    }
}
