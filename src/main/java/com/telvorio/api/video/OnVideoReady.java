package com.telvorio.api.video;

/**
 * Receives the playable URI of a requested video (a cached file:// URI or the best remote URL), or
 * an error when none can be had.
 */
public interface OnVideoReady {
    void onVideoReady(String uri);

    void onError();
}
