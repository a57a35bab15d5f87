package com.selvoza.androidapp.models;

public class CheckIn {
    public int result;
    public String resultMsg;               // display message of the check-in result
    public long ticketId;
    public String mode;
    public Data data;                       // checked-in info

    public static class Data {
        public long orderId;                    // checked-in order id
        public String scansRemaining;           // scans remaining
        public String number;
        public boolean _empty;
        public String row;                      // row of checked in guest
        public String section;                  // section of checked in guest
        public String purchaserName;            // purchaser name
        public String ticketName;               // ticket name
    }
}
