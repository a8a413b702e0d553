package com.telvorio.api.utils;

/**
 * Receives the size of a prepared video and player errors. Both do nothing by default, so a
 * subclass overrides only what it shows.
 */
public class OnPreparedWithSizeListener {
    public void onVideoSizeChanged(int width, int height) {
    }

    public void onShowError(String errorMessage, int errorType) {
    }
}
