/* Stand-in for Stripe Terminal Android 4.x (com.stripe:stripeterminal, no longer served; 6.0 differs from the calls). */
package com.stripe.stripeterminal.external.models;

/** An available reader update; the stand-in readers run current software and report none. */
public class ReaderSoftwareUpdate {

    public enum UpdateDurationEstimate {
        LESS_THAN_ONE_MINUTE, ONE_TO_TWO_MINUTES, TWO_TO_FIVE_MINUTES, FIVE_TO_FIFTEEN_MINUTES
    }

    private final String _version;
    private final UpdateDurationEstimate _durationEstimate;

    public ReaderSoftwareUpdate(String version, UpdateDurationEstimate durationEstimate) {
        _version = version;
        _durationEstimate = durationEstimate;
    }

    public String getVersion() {
        return _version;
    }

    public UpdateDurationEstimate getDurationEstimate() {
        return _durationEstimate;
    }
}
