/*
 * Tests initialize on its own, without a server. With the phone-state permission granted and a
 * package versionName set, it must build a client id and record the host app's version. It must
 * throw JZAuthException with code 101 for a null context and 102 for an empty vendor.
 */
package com.belvalin.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializeBuildsClientIdAndRecordsHostVersion() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric's mutable PackageInfo for the app's own package sets the versionName that
        // initialize is expected to read back.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4.0";

        JZAuth.getInstance().initialize(app, "acme");

        assertNotNull(AuthInfo.getInstance().getClientId());
        assertEquals("2.4.0", AuthInfo.getInstance().getCurrentVersion());
    }

    @Test
    public void initializeRejectsNullContextAndEmptyVendor() {
        assertCode(101, () -> JZAuth.getInstance().initialize(null, "acme"));
        assertCode(102, () -> JZAuth.getInstance().initialize(RuntimeEnvironment.getApplication(), ""));
    }

    /**
     * fail throws an AssertionError, not a JZAuthException, so a call that returns normally
     * escapes the catch and fails the test.
     */
    private static void assertCode(int code, Runnable call) {
        try {
            call.run();
            fail("expected JZAuthException " + code);
        } catch (JZAuthException e) {
            assertEquals(code, e.getCode());
        }
    }
}
