/*
 * Read-only holder for a register reply: getters expose the code and text, and toString turns the
 * object back into JSON text by wrapping the map that DataUtils.toMap builds from it.
 */
package com.belvalin.om.bean;

import com.belvalin.om.util.DataUtils;

import org.json.JSONObject;

/**
 * The server's reply to /client/register; DataUtils.toObject fills it by field name.
 */
public class AuthResult {
    private int result;
    private String desc;

    public int getResult() {
        return result;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return new JSONObject(DataUtils.toMap(this)).toString();
    }
}
