/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

/**
 * Only three fields are kept here; Stripe's ReceiptDetails also carries others, such as
 * accountType.
 */
public class ReceiptDetails {

    private final String _applicationPreferredName;
    private final String _dedicatedFileName;
    private final String _applicationCryptogram;

    public ReceiptDetails(String applicationPreferredName, String dedicatedFileName, String applicationCryptogram) {
        _applicationPreferredName = applicationPreferredName;
        _dedicatedFileName = dedicatedFileName;
        _applicationCryptogram = applicationCryptogram;
    }

    public String getApplicationPreferredName() {
        return _applicationPreferredName;
    }

    public String getDedicatedFileName() {
        return _dedicatedFileName;
    }

    public String getApplicationCryptogram() {
        return _applicationCryptogram;
    }
}
