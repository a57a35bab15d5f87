package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.LogLevel;

/**
 * Every log message, before the logger filters it by level.
 */
public interface CoreAPILogsListener {
    void onLogMessage(String message, LogLevel level);
}
