package com.telvorio.api.webrtc;

/**
 * Sends a line about the live session to the server's log.
 */
public interface LiveServerLogger {
    void log(String message);
}
