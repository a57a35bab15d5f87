package com.elvevo.core.common.enums;

/**
 * Where the cardholder signature is collected. MANUAL leaves it to the app.
 */
public enum SignatureCollection {
    MANUAL
}
