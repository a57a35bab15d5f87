/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

public class Charge {

    private final PaymentMethodDetails _paymentMethodDetails;

    public Charge(PaymentMethodDetails paymentMethodDetails) {
        _paymentMethodDetails = paymentMethodDetails;
    }

    public PaymentMethodDetails getPaymentMethodDetails() {
        return _paymentMethodDetails;
    }
}
