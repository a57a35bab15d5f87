/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

public class CardPresentDetails {

    private final String _brand;
    private final String _last4;
    private final ReceiptDetails _receiptDetails;

    public CardPresentDetails(String brand, String last4, ReceiptDetails receiptDetails) {
        _brand = brand;
        _last4 = last4;
        _receiptDetails = receiptDetails;
    }

    public String getBrand() {
        return _brand;
    }

    public String getLast4() {
        return _last4;
    }

    public ReceiptDetails getReceiptDetails() {
        return _receiptDetails;
    }
}
