/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

import java.util.List;

/** One state of a payment intent; Terminal hands out a new one at each step. */
public class PaymentIntent {

    private final String _id;
    private final long _amount;
    private final String _currency;
    private final PaymentIntentStatus _status;
    private final List<Charge> _charges;

    public PaymentIntent(String id, long amount, String currency, PaymentIntentStatus status, List<Charge> charges) {
        _id = id;
        _amount = amount;
        _currency = currency;
        _status = status;
        _charges = charges;
    }

    public String getId() {
        return _id;
    }

    public long getAmount() {
        return _amount;
    }

    public String getCurrency() {
        return _currency;
    }

    public PaymentIntentStatus getStatus() {
        return _status;
    }

    public List<Charge> getCharges() {
        return _charges;
    }
}
