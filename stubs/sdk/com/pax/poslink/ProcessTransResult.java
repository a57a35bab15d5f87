/* Stand-in for PAX POSLink (com.pax.poslink; PAX ships it as a vendor jar, no registry serves it). */
package com.pax.poslink;

public class ProcessTransResult {

    public enum ProcessTransResultCode { OK, ERROR }

    public ProcessTransResultCode Code;

    ProcessTransResult(ProcessTransResultCode code) {
        Code = code;
    }
}
