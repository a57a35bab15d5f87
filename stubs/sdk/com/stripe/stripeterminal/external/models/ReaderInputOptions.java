/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

import java.util.List;

/** The ways the reader accepts a card, shown as e.g. "Swipe / Insert / Tap". */
public class ReaderInputOptions {

    private final List<String> _options;

    public ReaderInputOptions(List<String> options) {
        _options = options;
    }

    @Override
    public String toString() {
        return String.join(" / ", _options);
    }
}
