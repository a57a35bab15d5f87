/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

import com.stripe.stripeterminal.external.callable.InternetReaderListener;
import com.stripe.stripeterminal.external.callable.MobileReaderListener;

/** How to connect a discovered reader: Bluetooth and USB readers report to a MobileReaderListener. */
public abstract class ConnectionConfiguration {

    private final String _locationId;
    private final MobileReaderListener _readerListener;

    ConnectionConfiguration(String locationId, MobileReaderListener readerListener) {
        _locationId = locationId;
        _readerListener = readerListener;
    }

    public String getLocationId() {
        return _locationId;
    }

    public MobileReaderListener getReaderListener() {
        return _readerListener;
    }

    public static class BluetoothConnectionConfiguration extends ConnectionConfiguration {

        /** The stand-in reader never drops the link, so there is nothing to reconnect. */
        public BluetoothConnectionConfiguration(String locationId, boolean autoReconnectOnUnexpectedDisconnect, MobileReaderListener readerListener) {
            super(locationId, readerListener);
        }
    }

    public static class InternetConnectionConfiguration extends ConnectionConfiguration {

        /** The reader is registered at its location already; no other POS uses it. */
        public InternetConnectionConfiguration(InternetReaderListener readerListener, boolean failIfInUse) {
            super(null, null);
        }
    }

    public static class UsbConnectionConfiguration extends ConnectionConfiguration {

        public UsbConnectionConfiguration(String locationId, MobileReaderListener readerListener) {
            super(locationId, readerListener);
        }
    }
}
