package com.telvorio.api.adapters;

/**
 * Told by a screen adapter when the user moves past its screen, e.g. "accept_terms" or "submit".
 * Called on the UI thread.
 */
public interface AdapterListener {
    void transitionToNextState(String nextState);
}
