/*
 * Abstract base for sync requests that holds a fixed priority, an optional tag, and cancelable and
 * recursive flags. The interface's Object-typed parseResponse and getPriority cast the state to
 * AppState and delegate to AppState overloads that subclasses override. By default, parsing yields
 * a NoOpSyncComplete and cancel and onError do nothing.
 */
package com.telvorio.manager.services.requests;

import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequestTag;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.completes.NoOpSyncComplete;
import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.manager.persist.AppState;

import java.io.Serializable;

import org.json.JSONException;

public abstract class BaseSyncRequest implements SyncRequest, SyncRequestTag {
    /**
     * Priorities rise in this order: background -100, low 0, visible 100, high 200, UI waiting
     * 300.
     */
    public static final int PRIORITY_VISIBLE = 100, PRIORITY_HIGH = 200, PRIORITY_UI_WAITING = 300, PRIORITY_LOW = 0, PRIORITY_BACKGROUND = -100;

    final int priority;
    boolean isRecursive = false;
    String tag = null;
    boolean cancelable = false;

    /**
     * With no argument, the request gets the lowest named level, PRIORITY_BACKGROUND.
     */
    public BaseSyncRequest() {
        this.priority = PRIORITY_BACKGROUND;
    }

    public BaseSyncRequest(int priority) {
        this.priority = priority;
    }

    @Override
    public SyncComplete parseResponse(SyncRequester syncRequester, Object state, TelvoRioApi.Response response) throws JSONException {
        // The cast throws ClassCastException if the caller passes any state other than an
        // AppState.
        return this.parseResponse(syncRequester, (AppState) state, response);
    }

    public SyncComplete parseResponse(SyncRequester syncRequester, AppState state, TelvoRioApi.Response response) throws JSONException {
        return new NoOpSyncComplete();
    }

    @Override
    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public boolean isPruneable() {
        // PRIORITY_VISIBLE itself counts as pruneable. For example, PRIORITY_LOW 0 <= 100 is
        // pruneable, while PRIORITY_HIGH 200 is not.
        return this.priority <= BaseSyncRequest.getFlushThreshold();
    }

    @Override
    public int getPriority(Object state) {
        return getPriority((AppState) state);
    }

    /**
     * The state is ignored here, so the priority fixed at construction is returned unless a
     * subclass overrides this.
     */
    public int getPriority(AppState state) {
        return this.priority;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onError(int errorId, String errorMsg, String url) {
    }

    @Override
    public void setRecursive(boolean isRecursive) {
        this.isRecursive = isRecursive;
    }

    public boolean canSerialize() {
        // The check uses the runtime class, so it is true only for subclasses that declare
        // Serializable, such as CustomAssessmentSyncRequest.
        return this instanceof Serializable;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public static int getFlushThreshold() {
        return PRIORITY_VISIBLE;
    }

    public static int getBackgroundPriority(int fromVisible) {
        // Subtracts from the background level, so fromVisible 5 gives -100 - 5 = -105, below every
        // named priority.
        return PRIORITY_BACKGROUND - fromVisible;
    }
}
