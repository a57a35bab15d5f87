/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.callable;

public interface Cancelable {

    void cancel(Callback callback);
}
