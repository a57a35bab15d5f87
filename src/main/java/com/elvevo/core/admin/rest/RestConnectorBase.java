package com.elvevo.core.admin.rest;

import com.elvevo.core.CoreTerminal;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreError;

/**
 * Shared parts of the gateway connector: the connect timeout, the names of the error events a
 * failed request raises, and the check that the terminal is set up before a request is sent.
 */
public class RestConnectorBase {
    /**
     * Each value is the name of the terminal event the failure is reported with.
     */
    static final String ERROR_SALE = "ERROR_SALE";
    static final String ERROR_REFUND = "ERROR_REFUND";
    static final String ERROR_REVERSAL = "ERROR_REVERSAL";
    static final String ERROR_REPORTING = "ERROR_REPORTING";
    static final String ERROR_UPDATE = "ERROR_UPDATE";
    static final String ERROR_SECURE_CARD = "ERROR_SECURE_CARD";
    static final String ERROR_SETTINGS = "ERROR_SETTINGS";

    /**
     * Connect timeout in milliseconds.
     */
    static int connectionTimeout = 30000;

    /**
     * @param timeout connect timeout in milliseconds, above 0
     * @return true if the value has been set
     */
    public static boolean setConnectionTimeOut(int timeout) {
        if (timeout <= 0) {
            return false;
        }
        connectionTimeout = timeout;
        return true;
    }

    public static int getConnectionTimeout() {
        return connectionTimeout;
    }

    static void validateTerminal(CoreTerminal terminal) throws CoreException {
        validateTerminal(terminal, false);
    }

    /**
     * A terminal needs an id, an api key and a gateway url; apart from a settings request it also
     * needs the currency, which comes with the settings. A failure is a settings error.
     */
    static void validateTerminal(CoreTerminal terminal, boolean isSettingsRequest) throws CoreException {
        if (terminal == null || terminal.getTerminalId() == null || terminal.getTerminalId().trim().isEmpty()) {
            throw new CoreException(CoreError.INCORRECT_SETTINGS_TERMINAL, "Terminal id missing", ERROR_SETTINGS);
        }
        if (terminal.getApiKey() == null || terminal.getApiKey().trim().isEmpty()) {
            throw new CoreException(CoreError.INCORRECT_API_KEY, "Api key missing", ERROR_SETTINGS);
        }
        if (terminal.getUrl() == null || terminal.getUrl().trim().isEmpty()) {
            throw new CoreException(CoreError.ERROR_INVALID_URL, "Gateway url missing", ERROR_SETTINGS);
        }
        if (!isSettingsRequest && terminal.getCurrency() == null) {
            throw new CoreException(CoreError.SETTINGS_MISSING, "Terminal currency missing, retrieve the settings first", ERROR_SETTINGS);
        }
    }
}
