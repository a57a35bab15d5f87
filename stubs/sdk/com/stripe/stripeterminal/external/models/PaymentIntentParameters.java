/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

import java.util.Map;

public class PaymentIntentParameters {

    private final long _amount;
    private final String _currency;
    private final String _description;
    private final Long _applicationFeeAmount;

    private PaymentIntentParameters(Builder builder) {
        _amount = builder._amount;
        _currency = builder._currency;
        _description = builder._description;
        _applicationFeeAmount = builder._applicationFeeAmount;
    }

    public long getAmount() {
        return _amount;
    }

    public String getCurrency() {
        return _currency;
    }

    public String getDescription() {
        return _description;
    }

    public Long getApplicationFeeAmount() {
        return _applicationFeeAmount;
    }

    public static class Builder {

        private long _amount;
        private String _currency;
        private String _description;
        private Long _applicationFeeAmount;

        public Builder setAmount(long amount) {
            _amount = amount;
            return this;
        }

        public Builder setCurrency(String currency) {
            _currency = currency;
            return this;
        }

        public Builder setDescription(String description) {
            _description = description;
            return this;
        }

        /** Metadata goes to the payment service only; the stand-in keeps none. */
        public Builder setMetadata(Map<String, String> metadata) {
            return this;
        }

        public Builder setApplicationFeeAmount(long applicationFeeAmount) {
            _applicationFeeAmount = applicationFeeAmount;
            return this;
        }

        public PaymentIntentParameters build() {
            return new PaymentIntentParameters(this);
        }
    }
}
