/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.callable;

/** The app supplies connection tokens from its backend; Terminal asks before it connects a reader. */
public interface ConnectionTokenProvider {

    void fetchConnectionToken(ConnectionTokenCallback callback);
}
