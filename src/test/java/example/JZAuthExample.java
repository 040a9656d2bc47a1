/*
 * Runnable example of the host app's calls. It grants the phone-state permission under
 * Robolectric, points JZAuth at the jzauth.url property or keeps its default URL, initializes with
 * jzauth.vendor and fills the form from jzauth.* properties. It then registers, asks for a token
 * twice, and prints each answer, checkAuth and the form.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.belvalin.om.AuthInfo;
import com.belvalin.om.JZAuth;
import com.belvalin.om.JZAuthException;
import com.belvalin.om.ResultListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, run under Robolectric by the README's example command: it registers the
 * device with the server at -Djzauth.url and asks for a token twice.
 */
@RunWith(RobolectricTestRunner.class)
public class JZAuthExample {

    @Test
    public void run() throws InterruptedException {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        JZAuth auth = JZAuth.getInstance();
        // With no jzauth.url property, the library's current URL is set back unchanged.
        auth.setGlobalURL(System.getProperty("jzauth.url", auth.getGlobalURL()));
        try {
            // An unset jzauth.vendor gives null here, and initialize may reject it.
            auth.initialize(context, System.getProperty("jzauth.vendor"));
        } catch (JZAuthException e) {
            System.out.println("initialize: error " + e.getCode() + ": " + e.getMessage());
            // After a rejected initialize the run prints the error and returns without trying to
            // register.
            return;
        }
        AuthInfo form = AuthInfo.getInstance();
        // Each setter receives null for a property that was not given on the command line.
        form.setClientName(System.getProperty("jzauth.clientName"));
        form.setContact(System.getProperty("jzauth.contact"));
        form.setContactInformation(System.getProperty("jzauth.contactInformation"));
        form.setLoc(System.getProperty("jzauth.loc"));
        form.setDishiId(System.getProperty("jzauth.dishiId"));
        form.setDishiName(System.getProperty("jzauth.dishiName"));
        form.setQuxianId(System.getProperty("jzauth.quxianId"));
        form.setQuxianName(System.getProperty("jzauth.quxianName"));
        form.setJiedaoId(System.getProperty("jzauth.jiedaoId"));
        form.setJiedaoName(System.getProperty("jzauth.jiedaoName"));
        form.setTime(System.getProperty("jzauth.time"));
        form.setSerialNumber(System.getProperty("jzauth.serialNumber"));
        form.setDeviceType(System.getProperty("jzauth.deviceType"));
        form.setActivationCode(System.getProperty("jzauth.activationCode"));

        // Each call waits for its answer, so getToken runs only after registerDevice has answered.
        call("registerDevice", auth::registerDevice);
        call("getToken", auth::getToken);
        // The second request shows whether the token from the first is reused while unexpired.
        call("getToken again", auth::getToken);
        System.out.println("checkAuth: " + auth.checkAuth());
        System.out.println("AuthInfo: " + form);
    }

    /** The listener answers on the library's own thread: wait for it. */
    private static void call(String name, Consumer<ResultListener> request) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        request.accept(new ResultListener() {
            @Override
            public void onResult(String result) {
                System.out.println(name + ": " + result);
                answered.countDown();
            }

            @Override
            public void onError(JZAuthException e) {
                System.out.println(name + ": error " + e.getCode() + ": " + e.getMessage());
                answered.countDown();
            }
        });
        answered.await(60, TimeUnit.SECONDS);
    }
}
