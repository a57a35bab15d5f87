package com.elvevo.core;

/**
 * A swiped sale: the encrypted track data with its key serial number.
 */
public class CoreSaleTrack extends CoreSale {
    private String ksn;
    private String encryptedTrackData;

    CoreSaleTrack() {
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }
}
