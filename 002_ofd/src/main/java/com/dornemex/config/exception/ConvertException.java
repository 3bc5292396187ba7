/*
 * An unchecked exception carrying an OfdErrorType, whose message becomes the exception message;
 * OfdReadUtil and OfdConvertUtil throw it when a package fails to read or convert.
 */
package com.dornemex.config.exception;

import com.dornemex.util.OfdErrorType;

/**
 * A document that cannot be read or converted.
 */
public class ConvertException extends RuntimeException {
    private final OfdErrorType errorType;

    public ConvertException(OfdErrorType errorType) {
        super(errorType.getMessage());
        this.errorType = errorType;
    }

    public OfdErrorType getErrorType() {
        return errorType;
    }
}
