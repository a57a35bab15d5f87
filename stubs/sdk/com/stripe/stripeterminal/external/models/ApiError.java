/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

/** The Stripe API's error on a failed request, e.g. code "card_declined" with its decline code. */
public class ApiError {

    private final String _code;
    private final String _declineCode;

    public ApiError(String code, String declineCode) {
        _code = code;
        _declineCode = declineCode;
    }

    public String getCode() {
        return _code;
    }

    public String getDeclineCode() {
        return _declineCode;
    }
}
