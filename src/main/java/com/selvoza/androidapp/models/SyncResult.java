/*
 * Sync reply with an overall result string, a success count and per-ticket status records.
 */
package com.selvoza.androidapp.models;

import com.selvoza.androidapp.shared.Model;

import java.util.ArrayList;
import java.util.List;

public class SyncResult extends Model {

    public String result;
    public Data data;

    public static class Ticket {
        public boolean success;
        public int status;
        public String id;
        public String msg;
        public String scanUser;
        public int remainingScans;
        public long timestamp;
    }

    public static class Data {
        public int scanSuccess;
        public List<Ticket> tickets = new ArrayList<>();
    }

    /**
     * The match ignores case, and "PARTIAL SUCCESS" also counts, so failures of single tickets
     * show only in each Ticket's success flag.
     */
    public boolean isSuccess() {
        return result.equalsIgnoreCase("SUCCESS") || result.equalsIgnoreCase("PARTIAL SUCCESS");
    }
}
