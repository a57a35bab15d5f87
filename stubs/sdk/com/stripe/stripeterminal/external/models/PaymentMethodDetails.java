/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

public class PaymentMethodDetails {

    private final CardPresentDetails _cardPresentDetails;

    public PaymentMethodDetails(CardPresentDetails cardPresentDetails) {
        _cardPresentDetails = cardPresentDetails;
    }

    public CardPresentDetails getCardPresentDetails() {
        return _cardPresentDetails;
    }
}
