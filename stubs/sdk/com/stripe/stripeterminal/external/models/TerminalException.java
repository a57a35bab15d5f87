/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

public class TerminalException extends Exception {

    /**
     * Only the ten codes listed; the SDK's enum defines many more.
     */
    public enum TerminalErrorCode {
        CANCELED, CANCEL_FAILED, NOT_CONNECTED_TO_READER, ALREADY_CONNECTED_TO_READER, CONNECTION_TOKEN_PROVIDER_ERROR,
        INVALID_REQUIRED_PARAMETER, UNEXPECTED_OPERATION, STRIPE_API_ERROR, DECLINED_BY_STRIPE_API, UNEXPECTED_SDK_ERROR
    }

    private final TerminalErrorCode _errorCode;
    private final String _errorMessage;
    private final PaymentIntent _paymentIntent;
    private final ApiError _apiError;

    public TerminalException(TerminalErrorCode errorCode, String errorMessage, Throwable cause, PaymentIntent paymentIntent, ApiError apiError) {
        super(errorMessage, cause);
        _errorCode = errorCode;
        _errorMessage = errorMessage;
        _paymentIntent = paymentIntent;
        _apiError = apiError;
    }

    public TerminalException(TerminalErrorCode errorCode, String errorMessage) {
        this(errorCode, errorMessage, null, null, null);
    }

    public TerminalErrorCode getErrorCode() {
        return _errorCode;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public PaymentIntent getPaymentIntent() {
        return _paymentIntent;
    }

    public ApiError getApiError() {
        return _apiError;
    }
}
