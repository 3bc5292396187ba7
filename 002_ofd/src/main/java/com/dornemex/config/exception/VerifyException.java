/*
 * An unchecked exception holding an error code and a message, either taken from an OfdErrorType or
 * passed in directly; getErrcode returns the code.
 */
package com.dornemex.config.exception;

import com.dornemex.util.OfdErrorType;

/**
 * A signature that does not verify.
 */
public class VerifyException extends RuntimeException {
    private final String errcode;

    public VerifyException(OfdErrorType errorType) {
        this(errorType.getErrcode(), errorType.getMessage());
    }

    public VerifyException(String errcode, String message) {
        super(message);
        this.errcode = errcode;
    }

    public String getErrcode() {
        return errcode;
    }
}
