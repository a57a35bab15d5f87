/* Stand-in for PAX POSLink (com.pax.poslink; PAX ships it as a vendor jar, no registry serves it). */
package com.pax.poslink;

public class ManageRequest {

    public static final int INIT = 1;

    public int TransType;

    /** The code of a manage transaction name; -1 for a name the terminal does not know. */
    public int ParseTransType(String name) {
        return "INIT".equals(name) ? INIT : -1;
    }
}
