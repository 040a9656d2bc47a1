/*
 * Robolectric tests of getToken against the local server that ServerTestSupport starts for each
 * test. An unexpired token is reused and an expired one is fetched again. Getting a token before
 * registration, or from a server that does not know the client, is refused. A reply with extra
 * keys still maps onto TokenResult.
 */
package com.belvalin.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.belvalin.om.bean.TokenResult;
import com.belvalin.om.util.DataUtils;

import authserver.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class GetTokenTest extends ServerTestSupport {

    @Test
    public void freshTokenThenCachedOne() throws Exception {
        register("Acme Clinic");

        JSONObject first = new JSONObject(result(JZAuth.getInstance()::getToken));
        JSONObject second = new JSONObject(result(JZAuth.getInstance()::getToken));

        // The server was built with a 3600 s lifetime, which is 3,600,000 ms; requiring more than
        // 3,000,000 ms past now leaves 600 s of slack for the time the test takes.
        assertTrue(first.getLong("expires_time") > System.currentTimeMillis() + 3000 * 1000L);
        // the stand-in hands out a new random token on each request
        assertEquals(first.getString("access_token"), second.getString("access_token"));
        assertEquals(first.getLong("expires_time"), second.getLong("expires_time"));
    }

    @Test
    public void expiredTokenIsRequestedAgain() throws Exception {
        // Port 0 lets the system pick a free port, and a lifetime of 0 makes expires_time equal
        // the issue time, so the token is already expired when the second getToken runs.
        useServer(new AuthServer(0, 0));
        register("Acme Clinic");

        String first = new JSONObject(result(JZAuth.getInstance()::getToken)).getString("access_token");
        String second = new JSONObject(result(JZAuth.getInstance()::getToken)).getString("access_token");

        assertNotEquals(first, second);
    }

    @Test
    public void tokenNeedsRegistrationAndAcceptedCredentials() throws Exception {
        initializeWithPermission();
        // The device is initialized but not registered, and the test expects code 101.
        assertEquals(101, error(JZAuth.getInstance()::getToken).getCode());

        register("Acme Clinic");
        // The new server starts with no stored clients, so it rejects the registered device's
        // credentials; the local registration state is unchanged, and the listener must report
        // code 1.
        useServer(new AuthServer(0, 3600)); // a server that never registered this device
        assertEquals(1, error(JZAuth.getInstance()::getToken).getCode());
    }

    @Test
    public void replyKeysWithoutAFieldAreSkipped() throws Exception {
        // token_type has no field in TokenResult; the test expects toObject to ignore it and still
        // fill the other fields.
        TokenResult token = (TokenResult) DataUtils.toObject(new JSONObject(
                "{\"access_token\":\"a\",\"token_type\":\"bearer\",\"expires_time\":5,\"scope\":\"all\"}"),
                TokenResult.class);

        assertEquals(5, token.getExpires_time());
        assertEquals("all", token.getScope());
    }
}
