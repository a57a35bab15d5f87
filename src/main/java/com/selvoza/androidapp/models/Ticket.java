/*
 * Ticket or pass record read through the shared Model base. It has getters that return text for
 * display even when fields are null, and a local scan-state check whose codes ScanResult decodes.
 */
package com.selvoza.androidapp.models;

import com.google.gson.annotations.SerializedName;
import com.selvoza.androidapp.shared.Model;

import java.util.List;

public class Ticket extends Model {

    @SerializedName("event_id")
    public long eventId;
    public long id;
    public String instance;

    /**
     * Gson reads either the camelCase or the snake_case key, and writes the camelCase one.
     */
    @SerializedName(alternate = {"first_name"}, value = "firstName")
    public String firstName = "";
    @SerializedName(alternate = {"last_name"}, value = "lastName")
    public String lastName = "";
    public String email = "";
    public String phone = "";
    @SerializedName(alternate = {"scan_user"}, value = "scanUser")
    public String scanUser = "";

    @SerializedName(alternate = {"is_pass"}, value = "isPass")
    public boolean isPass = false;
    /**
     * Any of the keys "timeStamp", "scan_time_t" or "timestamp" fills scanTime on read.
     */
    @SerializedName(alternate = {"scan_time_t", "timestamp"}, value = "timeStamp")
    public long scanTime;
    @SerializedName("remainingScans")
    public int remainingScans = 0;
    public int scanDate;
    public String section = "";
    public String row = "";
    public String number = "";
    public int scans = 0;
    public boolean hasLocalChange = false;
    public boolean isFlexPass = false;
    public boolean scanned;

    public String getPhone() {
        if (phone != null) {
            return phone;
        } else {
            return "";
        }
    }

    public String getEmail() {
        if (email != null) {
            return email;
        } else {
            return "";
        }
    }

    /**
     * Returns "" only when both parts are null; otherwise it joins them with one space, so "Ann"
     * and "" give "Ann ".
     */
    public String getName() {
        if (firstName != null || lastName != null) {
            return String.format("%s %s", firstName, lastName);
        } else {
            return "";
        }
    }

    /**
     * Always joins three parts with spaces, so empty fields leave extra blanks: "", "B" and "12"
     * give " B 12".
     */
    public String getSeatingLocation() {
        return section + " " + row + " " + number;
    }

    /**
     * Returns 1 (DUPLICATE in ScanResult) when the ticket is scanned with no scans left; otherwise
     * it returns 200 (OFFLINE_VALID), unscanned tickets included.
     */
    public int checkLocalStatus() {
        return (scanned && remainingScans <= 0) ? 1 : 200;
    }

    public boolean getHasLocalChange() {
        return hasLocalChange;
    }

    public boolean sortList() {
        // true for tickets that have not been scanned yet
        return !scanned;
    }

    public static class SyncRequest extends Model {
        public String scanUser;
        public List<SyncedTicket> tickets;

        public static class SyncedTicket extends Model {
            public String id;
            public int scans;
            public long timestamp;
        }
    }
}
