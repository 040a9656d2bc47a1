/*
 * Unchecked exception that carries an integer code alongside a message or cause. Constructors
 * without a code use 0. JZAuth uses 101, 102, 103 and 303, and RegisterCallback passes server
 * result codes.
 */
package com.belvalin.om;

public class JZAuthException extends RuntimeException {
    private final int code;

    public JZAuthException() {
        this.code = 0;
    }

    public JZAuthException(String message) {
        super(message);
        this.code = 0;
    }

    public JZAuthException(int code, String message) {
        super(message);
        this.code = code;
    }

    public JZAuthException(int code, Exception e) {
        super(e);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
