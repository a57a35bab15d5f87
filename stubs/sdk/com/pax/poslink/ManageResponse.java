/* Stand-in for PAX POSLink (com.pax.poslink; PAX ships it as a vendor jar, no registry serves it). */
package com.pax.poslink;

public class ManageResponse {

    public String ResultCode;
    public String ResultTxt;
    public String ModelName;
    public String SN;
}
