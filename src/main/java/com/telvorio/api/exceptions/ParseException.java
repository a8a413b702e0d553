package com.telvorio.api.exceptions;

/**
 * Thrown when server data can be read as JSON but does not hold what the model expects. Checked,
 * and not a JSONException, so callers can tell the two apart.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
