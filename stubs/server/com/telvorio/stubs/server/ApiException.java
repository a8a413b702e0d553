package com.telvorio.stubs.server;

/**
 * Stand-in server (test only, not part of the app): an error answer of the stand-in REST server,
 * carried as HTTP status plus the server error code the app matches (e.g. "BadCredentials").
 */
class ApiException extends RuntimeException {
    final int status;
    final String error;

    ApiException(int status, String error, String message) {
        super(message);
        this.status = status;
        this.error = error;
    }

    static ApiException notFound(String what) {
        return new ApiException(404, "NotFound", what + " not found");
    }

    static ApiException forbidden(String what) {
        return new ApiException(403, "PermissionDenied", what);
    }

    static ApiException badRequest(String error, String what) {
        return new ApiException(400, error, what);
    }
}
