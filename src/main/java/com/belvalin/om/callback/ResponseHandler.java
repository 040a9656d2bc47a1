/*
 * Pairs the type a response decodes into with its conversion to a string.
 */
package com.belvalin.om.callback;

public abstract class ResponseHandler {

    public abstract String parseResponse(Object result);

    public abstract Class getResultType();
}
