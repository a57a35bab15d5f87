package com.elvevo.core.common;

import com.elvevo.core.common.enums.CoreError;

/**
 * A failed gateway request. errorFrom names the error event the terminal raises for it (one of
 * the RestConnectorBase ERROR_* values, e.g. "ERROR_SALE").
 */
public class CoreException extends Exception {
    private final CoreError error;
    private final String errorFrom;

    public CoreException(CoreError error, String message, String errorFrom) {
        super(message);
        this.error = error;
        this.errorFrom = errorFrom;
    }

    public CoreError getError() {
        return error;
    }

    public String getErrorFrom() {
        return errorFrom;
    }
}
