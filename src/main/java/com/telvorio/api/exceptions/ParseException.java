package com.telvorio.api.exceptions;

/**
 * Checked failure to turn server data into a model. Kept apart from JSONException on purpose, so
 * callers can tell the two apart.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
