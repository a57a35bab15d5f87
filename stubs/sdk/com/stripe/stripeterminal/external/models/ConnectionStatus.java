/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

public enum ConnectionStatus {
    NOT_CONNECTED, CONNECTING, CONNECTED
}
