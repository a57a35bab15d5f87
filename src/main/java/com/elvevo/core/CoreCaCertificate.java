package com.elvevo.core;

/**
 * A certificate authority public key of the settings, named by its RID followed by its
 * two-digit index.
 */
public class CoreCaCertificate {
    private String rid;

    public String getRid() {
        return rid;
    }
}
