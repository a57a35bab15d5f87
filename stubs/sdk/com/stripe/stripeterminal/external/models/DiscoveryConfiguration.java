/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

/** What to discover: readers in Bluetooth range, on USB, or registered at a location (Internet). */
public abstract class DiscoveryConfiguration {

    private final int _timeout;

    /** The stand-in's readers answer alike whether simulated or not. */
    DiscoveryConfiguration(int timeout, boolean isSimulated) {
        _timeout = timeout;
    }

    /** Seconds; 0 discovers until canceled. */
    public int getTimeout() {
        return _timeout;
    }

    public static class BluetoothDiscoveryConfiguration extends DiscoveryConfiguration {

        public BluetoothDiscoveryConfiguration(int timeout, boolean isSimulated) {
            super(timeout, isSimulated);
        }
    }

    public static class UsbDiscoveryConfiguration extends DiscoveryConfiguration {

        public UsbDiscoveryConfiguration(int timeout, boolean isSimulated) {
            super(timeout, isSimulated);
        }
    }

    public static class InternetDiscoveryConfiguration extends DiscoveryConfiguration {

        private final String _location;

        public InternetDiscoveryConfiguration(int timeout, String location, boolean isSimulated, DiscoveryFilter discoveryFilter) {
            super(timeout, isSimulated);
            _location = location;
        }

        public String getLocation() {
            return _location;
        }
    }
}
