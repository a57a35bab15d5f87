/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

/** Options of a card collection; the stand-in always attaches the card to the intent, as the app asks. */
public class CollectPaymentIntentConfiguration {

    private CollectPaymentIntentConfiguration() {
    }

    public static class Builder {

        public Builder updatePaymentIntent(boolean updatePaymentIntent) {
            return this;
        }

        public CollectPaymentIntentConfiguration build() {
            return new CollectPaymentIntentConfiguration();
        }
    }
}
