/*
 * Entry point of the client. It prepares storage and device info, registers the device with the
 * server, obtains OAuth access tokens and reports each outcome through a ResultListener. One
 * initialize() form also sets the vendor, which both registration and token requests reject when
 * missing. RegisterCallback records a successful registration in the isRegister flag, which
 * checkAuth() reads. getToken() works only after that, and reuses the token TokenCallback cached
 * while enough of its lifetime remains.
 */
package com.belvalin.om;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.belvalin.om.callback.RegisterCallback;
import com.belvalin.om.callback.TokenCallback;
import com.belvalin.om.util.DataUtils;
import com.belvalin.om.util.DeviceInfo;
import com.belvalin.om.util.HttpClient;
import com.belvalin.om.util.PrefsStore;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JZAuth {
    public static final String TAG = "JzAuth";
    private Boolean debug = false;

    public String getGlobalURL() {
        return HttpClient.getBaseUrl();
    }

    public void setGlobalURL(String url) {
        HttpClient.setBaseUrl(url);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Boolean DEBUG() {
        return debug;
    }

    /**
     * Fixed library version values, separate from the host app's version read in initialize().
     */
    public String getVersionName() {
        return "1.7.1";
    }

    public int getVersionCode() {
        return 8;
    }

    private static JZAuth instance;

    public static JZAuth getInstance() {
        if (instance == null) {
            synchronized (JZAuth.class) {
                if (instance == null) {
                    instance = new JZAuth();
                }
            }
        }
        return instance;
    }

    public void initialize(Context context) {
        if (context == null)
            throw new JZAuthException(101, "context不能为null");
        // Both stores are initialized before AuthInfo.getInstance() below, because AuthInfo's
        // first construction reads PrefsStore and DeviceInfo.
        PrefsStore.getInstance().init(context);
        DeviceInfo.init(context);
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AuthInfo.getInstance().setCurrentVersion(versionName);
    }

    public void initialize(Context context, String vendor) {
        initialize(context);
        // The vendor is checked after initialize(context), so a bad vendor throws 102 with the
        // stores already set up.
        if (vendor == null || "".equals(vendor)) {
            throw new JZAuthException(102, "vendor不能为null或空字符串");
        }
        AuthInfo.getInstance().setVendor(vendor);
    }

    @SuppressWarnings("unchecked")
    public void registerDevice(final ResultListener listener) {
        // Checks run in this order: already registered (101), missing vendor (102), then a
        // clientId that cannot be generated (103). Each failure is reported through the listener
        // and ends the call without a request.
        if (checkAuth()) {
            listener.onError(new JZAuthException(101, "设备已注册"));
            return;
        }
        if (AuthInfo.getInstance().checkVendor()) {
            listener.onError(new JZAuthException(102, "vendor不能为null或空字符串"));
            return;
        }
        if (AuthInfo.getInstance().getClientId() == null) {
            AuthInfo.getInstance().generateID();
            if (AuthInfo.getInstance().getClientId() == null) {
                listener.onError(new JZAuthException(103, "ClientId生成失败,可能是因为未授予相关权限"));
                return;
            }
        }
        // The request body is the AuthInfo map plus fixed OAuth client settings. Failures from put
        // are ignored, so the request is still sent.
        JSONObject data = new JSONObject(DataUtils.toMap(AuthInfo.getInstance()));
        try {
            data.put("resourceIds", "open_basedata_server");
            data.put("clientScope", "read,write");
            data.put("authorizedGrantTypes", "authorization_code,password,implicit,client_credentials");
            data.put("webServerRedirectUri", "none");
        } catch (Exception ignored) {
        }
        // RegisterCallback saves the profile and sets isRegister on success. 0L fills the slot
        // that getToken fills with the remaining token lifetime.
        HttpClient.post("/client/register", null, data, listener, new RegisterCallback(), 0L);
    }

    public void getToken(final ResultListener listener) {
        if (checkAuth()) {
            if (AuthInfo.getInstance().checkVendor()) {
                listener.onError(new JZAuthException(102, "vendor不能为null或空字符串"));
                return;
            }
            // Reuses the stored token if more than 5 seconds of its lifetime remain. Example: with
            // expires_time 1,000,010,000 and now 1,000,000,000, cacheTime is 10,000 ms, so the
            // cached pair is returned without a request. At 4,000 ms remaining, a new token is
            // fetched instead.
            String cacheToken = PrefsStore.getInstance().getString("access_token", null);
            try {
                long cacheTime = 0;
                if (cacheToken != null && !cacheToken.isEmpty() && checkAuth()) {
                    long expireTime = PrefsStore.getInstance().getLong("expires_time", 0);
                    cacheTime = expireTime - System.currentTimeMillis();
                    if (cacheTime > 1000 * 5) {
                        JSONObject res = new JSONObject();
                        res.put("access_token", cacheToken);
                        res.put("expires_time", expireTime);
                        listener.onResult(res.toString());
                        return;
                    }
                }
                // Client-credentials grant: the Basic header is Base64 of clientId:clientSecret,
                // and NO_WRAP keeps the encoding on one line.
                String auth = Base64.encodeToString((AuthInfo.getInstance().getClientId() + ":" + AuthInfo.getInstance().getClientSecret()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/x-www-form-urlencoded");
                header.put("Authorization", "Basic " + auth.trim());
                // cacheTime is 0 when no token was cached; otherwise it holds the remaining
                // lifetime, which may be negative.
                HttpClient.post("/oauth/token?grant_type=client_credentials", header, null, listener, new TokenCallback(), cacheTime);
            } catch (Exception e) {
                // Any exception, such as one from building the cached JSON reply, is reported as
                // code 303.
                listener.onError(new JZAuthException(303, e));
            }
        } else {
            listener.onError(new JZAuthException(101, "设备尚未注册,无法获取token"));
        }
    }

    /**
     * True once RegisterCallback has stored the flag after a server result of 0.
     */
    public boolean checkAuth() {
        return PrefsStore.getInstance().getBoolean("isRegister");
    }

    public void clear() {
        PrefsStore.getInstance().clear();
    }

}
