package com.telvorio.api.model.evaluator;

/**
 * Told when a user logs in and when the state is reset (logout).
 */
public interface LoginWatcher {
    void onLogin();

    void onResetState();
}
