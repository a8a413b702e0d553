package com.telvorio.api.network.requests;

/**
 * Logs a user in with email and password and gets an auth token.
 *
 * POST {host}/api/v1/tokens/   (sent without a session)
 * body     {"username": "<email>", "password": "<password>"}
 * 2xx      (201) {"access_token": "<token>", "id": "<token id>"} and header X-HvApi-Id: <token id>
 *          (the id is what DELETE {host}/api/v1/tokens/{id}/ takes at logout);
 *          later requests send "Authorization: Bearer <token>".
 * errors   401 {"error": "BadCredentials"}, 403 {"error": "InCooldownPeriod"} (too many failed
 *          tries), 403 {"error": "PasswordResetRequired"}.
 */
public class LoginRequest extends LoginPostRequest {

    public LoginRequest(String host, String username, String password) {
        super(host + "/api/v1/tokens/", "username", username, "password", password);
    }
}
