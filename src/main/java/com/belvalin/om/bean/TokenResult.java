/*
 * Read-only holder for a token reply, with snake_case field names that match the reply's JSON
 * keys; a key with no matching field, such as token_type, is skipped, as GetTokenTest checks.
 */
package com.belvalin.om.bean;

/**
 * The server's reply to /oauth/token; DataUtils.toObject fills it by field name. expires_time is
 * absolute milliseconds.
 */
public class TokenResult {
    private String access_token;
    private long expires_time;
    private String scope;

    public String getAccess_token() {
        return access_token;
    }

    public long getExpires_time() {
        return expires_time;
    }

    public String getScope() {
        return scope;
    }
}
