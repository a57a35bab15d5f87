/*
 * Describes one card reader the app can pair with: its payment account, hardware kind, connection
 * method and network or serial identity. The constructor sets every field except two: isConnected
 * starts false, and bbposReader stays null until other code assigns it.
 */
package com.selvoza.androidapp.models;

import com.stripe.stripeterminal.external.models.Reader;

import java.util.HashMap;

public class CardReader {

    public Boolean isConnected = false;
    public HashMap<String, String> bbposReader;
    public Event.SalesAccount salesAccount;
    public ReaderType type;
    public String name;
    public String serial;
    public String ipAddress;
    public String port;
    public ConnectionType connectionType;
    public Reader stripeReader;
    /**
     * The caller passes this position to the constructor; nothing in this class reads it.
     */
    public int index;

    public CardReader(Event.SalesAccount sa, ReaderType type, String name, String ipAddress, String port, String serial, ConnectionType connectionType, Reader stripeReader, int index) {
        this.salesAccount = sa;
        this.type = type;
        this.name = name;
        this.serial = serial;
        this.ipAddress = ipAddress;
        this.port = port;
        this.connectionType = connectionType;
        this.stripeReader = stripeReader;
        this.index = index;
    }

    public enum ReaderType {
        Stripe, BBPOS, PAX
    }

    public enum ConnectionType {
        BT, WIFI, TCP, USB
    }

    public enum ReaderStatus {
        EMPTY, PROCESSING_PAYMENT, REMOVE_CARD, PAYMENT_METHOD_FAILED, BLUEFIN_ERROR, COMPLETE
    }

}
