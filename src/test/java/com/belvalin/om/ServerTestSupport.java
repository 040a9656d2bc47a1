/*
 * Base class for the server-backed tests. Before each test it clears the library's singletons by
 * reflection, starts a local server on a free port and points JZAuth's global URL at it. Helpers
 * initialize with the phone-state permission, register a device, and turn the listener-based calls
 * into a blocking result or error.
 */
package com.belvalin.om;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.belvalin.om.util.DeviceInfo;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import authserver.AuthServer;

/** Starts the auth server's stand-in for each test, in what is to the library a fresh process. */
abstract class ServerTestSupport {
    /**
     * The server in use; useServer stops the previous one and stopServer stops the last one after
     * each test.
     */
    AuthServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        // Robolectric keeps the library's statics from test to test; a new process has none.
        resetStatic(JZAuth.class, "instance");
        // These names must match the library's private static fields; if one is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        resetStatic(AuthInfo.class, "mInstance");
        resetStatic(DeviceInfo.class, "cachedSerial");
        app = RuntimeEnvironment.getApplication();
        // This must come after the resets, because useServer calls JZAuth.getInstance and the URL
        // has to be set on the fresh instance, not on one that is about to be discarded.
        useServer(new AuthServer(0, 3600));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stopping the old server frees its port; the replacement starts with no registered clients,
     * while the device's local registration stays as it was.
     */
    void useServer(AuthServer newServer) {
        if (server != null) {
            server.stop();
        }
        server = newServer;
        JZAuth.getInstance().setGlobalURL(server.url());
    }

    void initializeWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        JZAuth.getInstance().initialize(app, "acme");
    }

    void register(String clientName) {
        initializeWithPermission();
        AuthInfo.getInstance().setClientName(clientName);
        // The district name is also set so that StateAndSettingsTest can check it is reloaded
        // after registration.
        AuthInfo.getInstance().setQuxianName("Haidian");
        result(JZAuth.getInstance()::registerDevice);
    }

    /** Waits for the listener, which answers on HttpClient's thread, and gives its result. */
    static String result(Consumer<ResultListener> call) {
        Object outcome = await(call);
        if (outcome instanceof JZAuthException) {
            fail("error " + ((JZAuthException) outcome).getCode() + ": " + ((JZAuthException) outcome).getMessage());
        }
        // A timed-out wait leaves outcome null and fails in await first, so this cast only sees a
        // String.
        return (String) outcome;
    }

    static JZAuthException error(Consumer<ResultListener> call) {
        Object outcome = await(call);
        assertTrue("expected an error, got " + outcome, outcome instanceof JZAuthException);
        return (JZAuthException) outcome;
    }

    /**
     * A one-element array carries the answer out of the anonymous listener, which runs on another
     * thread. countDown happens-before the return from await, so reading outcome[0] afterwards
     * sees the listener's write.
     */
    private static Object await(Consumer<ResultListener> call) {
        Object[] outcome = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        call.accept(new ResultListener() {
            @Override
            public void onResult(String result) {
                outcome[0] = result;
                done.countDown();
            }

            @Override
            public void onError(JZAuthException e) {
                outcome[0] = e;
                done.countDown();
            }
        });
        try {
            // The 20 s limit turns a listener that never answers into a failed assertion instead
            // of a hung test.
            assertTrue("the listener never answered", done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return outcome[0];
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target sets the static field, and setAccessible above allows it although the
        // field is private.
        field.set(null, null);
    }
}
