/*
 * Derives a device id from an app id, build properties and the serial number, hashed to MD5 hex.
 * init must supply a Context before getSerial runs on API 27 and above, because the permission
 * check reads it. The serial is cached in a static field after the first lookup that doesn't
 * return early.
 */
package com.belvalin.om.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.belvalin.om.JZAuth;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.UUID;

public class DeviceInfo {
    /**
     * Released after the permission check, so the Context is used once.
     */
    private static WeakReference<Context> contextRef;
    private static String cachedSerial;

    public static String buildDeviceId(String appId) {
        String serial = getSerial();
        if (serial == null) {
            return null;
        }
        int addLen;
        String deviceIdShort = appId + Build.MANUFACTURER;
        // one digit per build property, used to pad the id up to 13 characters
        String lengthDigits = "" + Build.BOARD.length() % 10
                + Build.BRAND.length() % 10 + Build.SUPPORTED_ABIS[0].length() % 10
                + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10
                + Build.HOST.length() % 10 + Build.ID.length() % 10
                + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10
                + Build.TYPE.length() % 10 + Build.USER.length() % 10;
        // Example: appId "abc" plus manufacturer "Google" is 9 characters, so 4 digits are
        // appended. A prefix of 13 or more characters is cut to 13.
        addLen = 13 - deviceIdShort.length();
        if (addLen > 0) {
            deviceIdShort += lengthDigits.substring(0, addLen);
        } else {
            deviceIdShort = deviceIdShort.substring(0, 13);
        }
        // The prefix hash fills the high 64 bits and the serial hash the low 64. Both are ints
        // sign-extended to long.
        UUID deviceUuid = new UUID(deviceIdShort.hashCode(), serial.hashCode());
        return DataUtils.md5(deviceUuid.toString());
    }

    public static void init(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static String getSerial() {
        if (cachedSerial != null) {
            return cachedSerial;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                if (contextRef.get().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (JZAuth.getInstance().DEBUG()) {
                        Log.e(JZAuth.TAG, "SERIAL:" + "READ_PHONE_STATE is not granted");
                    }
                    // Nothing is cached here, so a later call retries once the permission is
                    // granted. Until then buildDeviceId returns null.
                    return null;
                }
                contextRef.clear();
                cachedSerial = Build.getSerial();
            } else {
                // Below API 27 the static SERIAL field is read reflectively.
                cachedSerial = Objects.requireNonNull(Build.class.getField("SERIAL").get(null)).toString();
            }
        } catch (Exception e) {
            // Any exception, including one from an absent Context, falls back to Build.ID, which
            // is then cached.
            cachedSerial = Build.ID;
        }
        if (JZAuth.getInstance().DEBUG()) {
            Log.d(JZAuth.TAG, "SERIAL:" + cachedSerial);
        }
        return cachedSerial;
    }
}
