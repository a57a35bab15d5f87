/*
 * Holds swiped card data for a token request, set field by field; a CoreTokenMethod built from it
 * carries it instead of chip data.
 */
package com.elvevo.core;

/**
 * Track data read for a secure card.
 */
public class CoreTrackSecureCard {
    private String ksn;
    private String cardHolderName;
    private String encryptedTrackData;

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }
}
