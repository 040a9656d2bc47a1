/*
 * Turns a token response into the JSON string handed to getToken's listener, and caches the token
 * for later calls.
 */
package com.belvalin.om.callback;

import com.belvalin.om.bean.TokenResult;
import com.belvalin.om.util.PrefsStore;

import org.json.JSONObject;

public class TokenCallback extends ResponseHandler {

    @Override
    @SuppressWarnings("unchecked")
    public Class getResultType() {
        return TokenResult.class;
    }

    @Override
    public String parseResponse(Object r) {
        TokenResult res = (TokenResult) r;
        // The token is cached for getToken only when the response has a scope. The returned JSON
        // has the same two keys as getToken's cached reply, so the listener always sees one
        // format.
        if (res.getScope() != null) {
            PrefsStore.getInstance().putLong("expires_time", res.getExpires_time())
                    .putString("access_token", res.getAccess_token()).apply();
        }
        JSONObject result = new JSONObject();
        try {
            result.put("access_token", res.getAccess_token());
            result.put("expires_time", res.getExpires_time());
        } catch (Exception ignored) {
        }
        return result.toString();
    }
}
