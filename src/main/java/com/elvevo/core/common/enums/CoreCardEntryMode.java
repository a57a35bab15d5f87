package com.elvevo.core.common.enums;

/**
 * How a card was read for a secure card request.
 */
public enum CoreCardEntryMode {
    SWIPED,
    ICC
}
