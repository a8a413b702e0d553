package com.telvorio.api.network;

/**
 * The session shared by every request of the process: the auth token and whatever else the
 * implementation keeps (cookies). One instance is registered at start.
 */
public abstract class NetworkContext {
    private static NetworkContext instance;

    public static synchronized void setInstance(NetworkContext networkContext) {
        instance = networkContext;
    }

    public static synchronized NetworkContext getInstance() {
        return instance;
    }

    public abstract String getAuthToken();

    public abstract void setAuthToken(String authToken);

    /** Forgets the session. */
    public abstract void reset();
}
