package com.elvevo.core;

/**
 * A sale read from a chip, or tapped: the card's EMV data (TLV) and its encrypted part with the key
 * serial number.
 */
public class CoreSaleEmv extends CoreSale {
    private String ksn;
    private String tlvString;
    private String encryptedC2;

    CoreSaleEmv() {
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }

    public String getEncryptedC2() {
        return encryptedC2;
    }

    public void setEncryptedC2(String encryptedC2) {
        this.encryptedC2 = encryptedC2;
    }
}
