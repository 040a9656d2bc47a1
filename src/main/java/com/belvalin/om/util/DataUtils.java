/*
 * Converts between objects, JSON and maps by reflection, and hashes strings to hex MD5. toObject
 * builds a new instance and copies each JSON key into the field of the same name, recursing into
 * nested objects. md5 gives DeviceInfo its final id.
 */
package com.belvalin.om.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DataUtils {
    public static Map toMap(Object data) {
        Map map = new HashMap();
        if (data == null)
            return map;
        // Only fields declared on the object's own class are read, static ones included; inherited
        // fields are skipped.
        Field[] fields = data.getClass().getDeclaredFields();
        // One failing field stops the loop, so the map keeps only the fields read before it.
        try {
            for (Field field : fields) {
                field.setAccessible(true);
                map.put(field.getName(), field.get(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    public static Object toObject(JSONObject jsonObject, Class clazz) {
        if (jsonObject == null) return null;
        Object result = null;
        try {
            // The class needs a no-argument constructor; otherwise the error is logged and null is
            // returned.
            result = clazz.newInstance();
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String jsonKey = String.valueOf(iterator.next());
                Field field;
                try {
                    field = clazz.getDeclaredField(jsonKey);
                } catch (NoSuchFieldException e) {
                    continue;
                }
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers))
                    continue;
                field.setAccessible(true);
                Object json = jsonObject.get(jsonKey);
                if (json instanceof JSONObject) {
                    // Nested objects take the field's declared type. Other values are assigned as
                    // they are, so a type mismatch aborts the remaining keys and leaves a partly
                    // filled instance.
                    json = toObject((JSONObject) json, field.getType());
                }
                field.set(result, json);
            }
        } catch (Exception e) {
            Log.e("jsonObject2Object", e.toString());
        }
        return result;
    }

    public static String md5(String plainText) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(plainText.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps a negative byte into 0 to 255, so -1 becomes ff rather
                // than ffffffff. A zero is padded in front of values under 16.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() < 2)
                    builder.append(0);
                builder.append(hex);
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
