/*
 * Stand-in for com.bbpos.bbdevice.CAPK of the BBPOS BBDevice SDK (not served by any registry):
 * one certification authority public key held by the reader, read and written as public fields.
 */
package com.bbpos.bbdevice;

public class CAPK {

    public String location;
    public String rid;
    public String index;
    public String exponent;
    public String size;
    public String modulus;
    public String checksum;

    public CAPK() {
    }
}
