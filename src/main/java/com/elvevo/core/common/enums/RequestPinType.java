package com.elvevo.core.common.enums;

/**
 * Steps of a PIN entry reported to the listener.
 */
public enum RequestPinType {
    PIN_STARTED,
    CHARACTER_ADDED,
    CHARACTER_REMOVED,
    PIN_FINISHED,
    PIN_LAYOUT
}
