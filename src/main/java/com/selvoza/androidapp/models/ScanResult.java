/*
 * Scan outcome: a numeric result code, a message and the holder and seat details of the ticket;
 * getResult turns the code into the Result enum.
 */
package com.selvoza.androidapp.models;

public class ScanResult {

    public int result;
    public long ticketId;
    public String mode = "";
    public String resultMsg = "";
    public Data data = new Data();

    public enum Result {
        VALID,
        REPEATED_SCAN,
        DUPLICATE,
        VOIDED,
        DO_NOT_EXIST,
        WRONG_EVENT,
        OFFLINE_VALID,
        OFFLINE_INVALID,
        UNKNOWN,
        NETWORK_ERROR
    }

    /**
     * Only the nine listed codes map to a named outcome, and any other value becomes UNKNOWN. Enum
     * order does not follow the codes: code 1 is DUPLICATE, while REPEATED_SCAN needs 300.
     * Ticket.checkLocalStatus returns 1 or 200, which decode here as DUPLICATE and OFFLINE_VALID.
     */
    public Result getResult() {
        switch (result) {
            case 0:
                return Result.VALID;
            case 1:
                return Result.DUPLICATE;
            case 2:
                return Result.VOIDED;
            case 3:
                return Result.DO_NOT_EXIST;
            case 9:
                return Result.NETWORK_ERROR;
            case 4:
                return Result.WRONG_EVENT;
            case 200:
                return Result.OFFLINE_VALID;
            case 500:
                return Result.OFFLINE_INVALID;
            case 300:
                return Result.REPEATED_SCAN;
            default:
                return Result.UNKNOWN;

        }
    }

    public static class Data {
        public String purchaserName = "";
        public long orderId;
        public String ticketName = "";
        public String section = "";
        public String row = "";
        public String number = "";
        public String scansRemaining = "";
        public boolean _empty;
    }
}
