package com.elvevo.core.common;

/**
 * Base of the objects built from a gateway answer.
 */
public class ResponseJson {
    public ResponseJson() {
    }
}
