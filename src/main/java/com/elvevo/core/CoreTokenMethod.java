package com.elvevo.core;

/**
 * The card data a secure card is made from: chip or track.
 */
public class CoreTokenMethod {
    private CoreEmvSecureCard emvSecureCard;
    private CoreTrackSecureCard trackSecureCard;

    public CoreTokenMethod(CoreEmvSecureCard emvSecureCard) {
        this.emvSecureCard = emvSecureCard;
    }

    public CoreTokenMethod(CoreTrackSecureCard trackSecureCard) {
        this.trackSecureCard = trackSecureCard;
    }
}
