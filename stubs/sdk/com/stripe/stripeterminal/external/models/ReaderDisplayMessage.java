/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

public enum ReaderDisplayMessage {
    REMOVE_CARD("Remove card");

    private final String _text;

    ReaderDisplayMessage(String text) {
        _text = text;
    }

    @Override
    public String toString() {
        return _text;
    }
}
