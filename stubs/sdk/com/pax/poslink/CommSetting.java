/* Stand-in for PAX POSLink (com.pax.poslink; PAX ships it as a vendor jar, no registry serves it). */
package com.pax.poslink;

/** How to reach the terminal: "BLUETOOTH" with a MAC address, or "TCP" with an IP and port. */
public class CommSetting {

    String _type;
    String _macAddr;
    String _destIP;
    String _destPort;

    public void setType(String type) {
        _type = type;
    }

    public void setMacAddr(String macAddr) {
        _macAddr = macAddr;
    }

    public void setDestIP(String destIP) {
        _destIP = destIP;
    }

    public void setDestPort(String destPort) {
        _destPort = destPort;
    }

    /** The stand-in terminal answers well within any timeout. */
    public void setTimeOut(String timeOut) {
    }
}
