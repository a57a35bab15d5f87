package com.elvevo.core.common.enums;

/**
 * Log levels, from none to full. AdminLogger writes a message when its level is within the configured one.
 */
public enum LogLevel {
    LEVEL_NONE,
    LEVEL_ERROR,
    LEVEL_INFO,
    LEVEL_FULL
}
