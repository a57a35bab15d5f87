/*
 * Holds one terminal's configuration and derives service endpoints from its base url by appending
 * fixed paths at each call. The constructor supplies only the id and url and presets the terminal
 * type, so the remaining settings stay at Java defaults until a setter runs. Because every
 * endpoint getter reads the current url, calling setUrl redirects all derived endpoints at once.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.TerminalType;

public class CoreTerminal {
    private String terminalId;
    private Currency currency;
    private String url;
    private String deviceType;
    private String apiKey;
    private String integrationId;
    /**
     * Starts as LIVE, and this class offers only a getter; being protected, it can still be
     * written by subclasses or by code in the same package.
     */
    protected CoreMode mode = CoreMode.LIVE;
    /**
     * Public with a getter but no setter, so callers flip it by writing the field directly; it is
     * false until then.
     */
    public boolean offlineMode;
    private CoreSettings coreSettings;
    /**
     * False unless setProcessOfflineWhenCommsDown is called with true.
     */
    protected boolean processOfflineWhenCommsDown = false;
    /**
     * A primitive int, so it reads 0 until setOrderIdLength is called.
     */
    private int orderIdLength;

    private TerminalType terminalType;

    /**
     * Currency, device type, api key and integration id remain null after construction, while the
     * type is preset to CHP and can be replaced through setTerminalType.
     */
    public CoreTerminal(String terminalId, String url) {
        this.terminalId = terminalId;
        this.url = url;
        this.terminalType = TerminalType.CHP;
    }

    public String getTerminalId() {
        return this.terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public Currency getCurrency() {
        return this.currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public TerminalType getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType;
    }

    public String getTerminalUrl() {
        // Plain concatenation with no separator handling, so a base of X gives X/terminal/, and a
        // base that already ends in a slash yields a doubled slash.
        return this.url + "/terminal/";
    }

    public String getAuthorizationUrl() {
        return this.url + "/authentication";
    }

    //PAYCON//
    public String getPayconexSaleUrl() {
        // The three getters below share the hard-coded 3.8 path segment and differ only in the
        // leading segment.
        return this.url + "/qsapi/3.8/";
    }

    public String getPayconexReportingUrl() {
        return this.url + "/rsapi/3.8/";
    }

    public String getPayconexTransactionStatusUrl() {
        return this.url + "/tsapi/3.8/";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public CoreMode getMode() {
        return mode;
    }

    public boolean getOfflineMode() {
        return offlineMode;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public boolean getProcessOfflineWhenCommsDown() {
        return processOfflineWhenCommsDown;
    }

    public void setProcessOfflineWhenCommsDown(boolean processOfflineWhenCommsDown) {
        this.processOfflineWhenCommsDown = processOfflineWhenCommsDown;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }

    public int getOrderIdLength() {
        return orderIdLength;
    }

    public void setOrderIdLength(int orderIdLength) {
        this.orderIdLength = orderIdLength;
    }

}
