package com.elvevo.core.common.enums;

/**
 * Gateway mode of the terminal. TEST and DEV read their own gateway URL from the app resources.
 */
public enum CoreMode {
    LIVE,
    TEST,
    DEV
}
