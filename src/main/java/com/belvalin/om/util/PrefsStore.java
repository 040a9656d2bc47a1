/*
 * Wraps one private SharedPreferences file behind a lazily created singleton. init must run before
 * any other method, because prefs and editor are static and set only there. The put methods only
 * stage values on the shared editor, and the caller must apply or commit it.
 */
package com.belvalin.om.util;

import android.content.Context;
import android.content.SharedPreferences;

//通过单例模式来创建SharedPreferences,实现Preference
public class PrefsStore {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    /**
     * volatile lets the double-checked locking publish a fully built instance.
     */
    private static volatile PrefsStore instance = null;

    //单例模式，创建PrefsStore的单例类
    public static PrefsStore getInstance() {
        if (instance == null) {
            synchronized (PrefsStore.class) {
                if (instance == null) {
                    instance = new PrefsStore();
                }
            }
        }
        return instance;
    }

    //传递context,创建SharedPreferences
    public void init(Context context) {
        prefs = context.getSharedPreferences("JZAuth_data", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    //return:返回某个key的value值
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    //写入值并返回Editor,由调用方提交
    public SharedPreferences.Editor putLong(String key, long value) {
        editor.putLong(key, value);
        return editor;
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        return editor;
    }

    //清除SharedPreferences
    public void clear() {
        // apply writes asynchronously and also flushes any values still staged on the shared
        // editor.
        editor.clear().apply();
    }
}
