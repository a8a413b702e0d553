package com.telvorio.manager.services.requests;

import android.content.Context;

import com.telvorio.manager.persist.AppState;

/**
 * Hook that prepares the AppState requests rely on before they run.
 */
public interface RequestStateInitializer {
    
    /**
     * Initializes the {@link AppState} used by requests.
     * @param context application's context
     * @param appState the state to initialize
     */
    void initRequestState(Context context, AppState appState);

}
