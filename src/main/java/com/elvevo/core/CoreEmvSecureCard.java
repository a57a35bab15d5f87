package com.elvevo.core;

/**
 * Chip data read for a secure card.
 */
public class CoreEmvSecureCard {
    private String ksn;
    private String tlvString;

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }
}
