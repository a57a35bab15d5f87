/* Stand-in for PAX POSLink (com.pax.poslink; PAX ships it as a vendor jar, no registry serves it). */
package com.pax.poslink;

public class PaymentResponse {

    public String ResultCode;
    public String ResultTxt;
    public String CardType;
    public String BogusAccountNum;
    public PaymentEmvTag PaymentEmvTag;
    public PaymentTransInfo PaymentTransInfo;

    public static class PaymentEmvTag {
        public String Ac;
        public String Aip;
        public String Tc;
    }

    public static class PaymentTransInfo {
        public String SN;
    }
}
