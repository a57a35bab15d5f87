/* Stand-in for PAX POSLink (com.pax.poslink; PAX ships it as a vendor jar, no registry serves it). */
package com.pax.poslink;

public class PaymentRequest {

    public static final int SALE = 2;

    /** In cents, as text: "1250" is 12.50. */
    public String Amount;
    public int TransType;
    public int TenderType;
    public String ECRRefNum;
    public String ExtData;
}
