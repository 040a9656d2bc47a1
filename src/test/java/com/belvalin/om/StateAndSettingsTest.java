/*
 * Tests what JZAuth and AuthInfo keep across calls. A new AuthInfo reloads the saved form only
 * after registration, and clear drops both the registration and the stored token. Debug mode logs
 * the request and reply under JZAuth.TAG. AuthInfo.toString shows identity and form as JSON
 * without the secret.
 */
package com.belvalin.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvalin.om.util.PrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StateAndSettingsTest extends ServerTestSupport {

    @Test
    public void newAuthInfoReloadsTheFormOnlyOnceRegistered() {
        initializeWithPermission();
        AuthInfo.getInstance().setClientName("Acme Clinic");
        // Before registration nothing has been saved, so a fresh AuthInfo does not see the
        // singleton's client name.
        assertNull(new AuthInfo().getClientName());

        register("Acme Clinic");

        // A new AuthInfo plays the role of a restarted app and must read the form that
        // registration saved.
        AuthInfo restarted = new AuthInfo();
        assertTrue(JZAuth.getInstance().checkAuth());
        assertEquals("Acme Clinic", restarted.getClientName());
        assertEquals("Haidian", restarted.getQuxianName());
    }

    @Test
    public void clearForgetsRegistrationAndToken() {
        register("Acme Clinic");
        // The token is fetched first so that clear has a stored access_token to remove.
        result(JZAuth.getInstance()::getToken);

        JZAuth.getInstance().clear();

        assertFalse(JZAuth.getInstance().checkAuth());
        assertNull(PrefsStore.getInstance().getString("access_token", null));
        // After clear the device counts as unregistered again, so getToken gives the same 101 as
        // before registration.
        assertEquals(101, error(JZAuth.getInstance()::getToken).getCode());
    }

    @Test
    public void debugLogsTheExchange() {
        JZAuth.getInstance().setDebug(true);
        register("Acme Clinic");

        // ShadowLog records the android.util.Log calls; the joined text also serves as the failure
        // message, so a failed check prints the whole log.
        String log = ShadowLog.getLogsForTag(JZAuth.TAG).stream().map(item -> item.msg).collect(Collectors.joining("\n"));

        assertTrue(log, log.contains("SERIAL:unknown"));
        assertTrue(log, log.contains("Body:{"));
        assertTrue(log, log.contains("response result:{\"result\":0"));
    }

    @Test
    public void toStringShowsIdentityAndFormButNoSecret() throws Exception {
        initializeWithPermission();
        AuthInfo.getInstance().setClientName("Acme Clinic");

        JSONObject json = new JSONObject(AuthInfo.getInstance().toString());

        assertEquals(AuthInfo.getInstance().getClientId(), json.getString("clientId"));
        assertEquals("Acme Clinic", json.getString("clientName"));
        // Neither secret field nor the static singleton field may appear in the JSON.
        assertFalse(json.has("clientSecret"));
        assertFalse(json.has("secret"));
        assertFalse(json.has("mInstance"));
    }
}
