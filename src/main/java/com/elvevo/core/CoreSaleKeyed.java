package com.elvevo.core;

/**
 * A sale with the card number keyed in, either in clear or encrypted by the device.
 */
public class CoreSaleKeyed extends CoreSale {
    private String ksn;
    private String encryptedData;
    private String cardNumber;
    private String cardCvv;

    CoreSaleKeyed() {
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardCvv() {
        return cardCvv;
    }
}
