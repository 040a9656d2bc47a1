/*
 * Tests registerDevice end to end against ServerTestSupport's server. A successful reply marks the
 * device registered, saves the form fields to PrefsStore, and makes a second call fail with 101. A
 * server refusal reaches onError with the reply's result as the code and its desc as the message.
 * A missing vendor gives 102 and a missing permission gives 103.
 */
package com.belvalin.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.belvalin.om.util.PrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceTest extends ServerTestSupport {

    @Test
    public void registerStoresStateAndFormOnce() throws Exception {
        initializeWithPermission();
        AuthInfo.getInstance().setClientName("Acme Clinic");
        AuthInfo.getInstance().setContact("Li Wei");

        JSONObject reply = new JSONObject(result(JZAuth.getInstance()::registerDevice));

        assertEquals(0, reply.getInt("result"));
        assertTrue(JZAuth.getInstance().checkAuth());
        assertEquals("Acme Clinic", PrefsStore.getInstance().getString("client_name", null));
        assertEquals("Li Wei", PrefsStore.getInstance().getString("contact", null));
        // Once the device is registered, a repeated registerDevice is expected to fail with 101.
        assertEquals(101, error(JZAuth.getInstance()::registerDevice).getCode());
    }

    @Test
    public void serverRefusalReachesListenerAndLeavesDeviceUnregistered() {
        initializeWithPermission();

        // No client name was set, so the server answers result 400 with a desc; the library must
        // pass both on as the exception's code and message, and store nothing.
        JZAuthException refusal = error(JZAuth.getInstance()::registerDevice);

        assertEquals(400, refusal.getCode());
        assertEquals("clientName is missing", refusal.getMessage());
        assertFalse(JZAuth.getInstance().checkAuth());
        assertEquals(null, PrefsStore.getInstance().getString("client_name", null));
    }

    @Test
    public void registerReportsMissingVendorAndMissingPermission() {
        // This overload passes no vendor, so registerDevice must fail with 102 before the
        // permission is even relevant.
        JZAuth.getInstance().initialize(app);
        assertEquals(102, error(JZAuth.getInstance()::registerDevice).getCode());

        JZAuth.getInstance().initialize(app, "acme");
        // The vendor is now set, but READ_PHONE_STATE was never granted in this test, so the
        // expected code is 103 and the device stays unregistered.
        assertEquals(103, error(JZAuth.getInstance()::registerDevice).getCode());
        assertFalse(JZAuth.getInstance().checkAuth());
    }

    @Test
    public void permissionGrantedAfterInitializeRegistersInOneCall() {
        JZAuth.getInstance().initialize(app, "acme");
        AuthInfo.getInstance().setClientName("Acme Clinic");
        // The permission is granted only after initialize, so the test expects registerDevice to
        // check it when it runs, not only during initialize.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        result(JZAuth.getInstance()::registerDevice);

        assertTrue(JZAuth.getInstance().checkAuth());
    }
}
