/*
 * Receives either a result string or a JZAuthException.
 */
package com.belvalin.om;

public interface ResultListener {
    void onResult(String result);

    void onError(JZAuthException e);
}
