/*
 * Holds an event record read through the shared Model base, with helpers that turn its timestamps
 * into display strings, date buckets and time-window checks. All timestamps are epoch seconds and
 * are multiplied by 1000 before Date or Calendar use them. getEventType, getTypeName and
 * getTypeDrawable each decode the numeric codes 1, 4 and 6 on their own, so a new code must be
 * added to all three. Converter turns the nested Location into a JSON string and back.
 */
package com.selvoza.androidapp.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.selvoza.androidapp.shared.Model;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Event extends Model {

    public int id;
    public String uuid;
    public String eventName;
    public String venueName;
    public long venueId;
    public int eventType;
    public long timeStart;
    public long dateStart;
    public long timeEnd;
    public long dateEnd;
    public boolean published;
    public String specialEvent;
    public boolean isSectionHeader;
    public String flyerUrl;
    public String subtitle;
    public String platform = "";
    @SerializedName("access_key")
    public String accessKey;
    /**
     * Epoch seconds after which readers may no longer be paired; zero means there is no cutoff.
     */
    public long chipperCutoff = 0;

    /**
     * Inside Event, the name Location resolves to the nested Event.Location, not the top-level
     * models.Location class.
     */
    public Location location = new Location();

    public String title = "";

    public boolean flexPassesAllowed = false;

    @SerializedName("sales_account_id")
    public String salesAccountId;

    /**
     * Formats both ends in the device's default time zone, each showing a weekday, month, day,
     * 12-hour clock time and short zone name, joined by " - ".
     */
    public String getFormattedStartTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d, h:mm a z", Locale.US);
        Date s = new Date(timeStart * 1000L);
        Date e = new Date(timeEnd * 1000L);
        return sdf.format(s) + " - " + sdf.format(e);
    }

    /**
     * Uses dateStart rather than timeStart, and shows only that one instant.
     */
    public String getFormattedStartTimeFlex() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d, h:mm a z", Locale.US);
        Date s = new Date(dateStart * 1000L);
        return sdf.format(s);
    }

    /**
     * True while the end time is no more than 12 hours in the past: an event that ended 11 hours
     * ago still counts, but one that ended 13 hours ago does not.
     */
    public boolean eventIsUpcoming() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -12);
        long comparisonDate = cal.getTimeInMillis();
        Date eventDate = new Date(timeEnd * 1000L);
        long compareAgainst = eventDate.getTime();
        return compareAgainst >= comparisonDate;
    }

    /**
     * True only once timeEnd is more than 30 days before now, so an event that ended between 12
     * hours and 30 days ago is neither upcoming nor expired.
     */
    public boolean eventHasExpired() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -30);
        long comparisonDate = cal.getTimeInMillis();
        Date eventDate = new Date(timeEnd * 1000L);
        long compareAgainst = eventDate.getTime();
        return comparisonDate > compareAgainst;
    }

    /**
     * Truncates the start to midnight of its day in the device's default time zone, so events on
     * the same local day get equal Date keys.
     */
    public Date getEventGroupingDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStart * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public boolean isReaderPairable() {
        if (chipperCutoff == 0) return true;

        // Compares epoch seconds on both sides, so a cutoff equal to the current second already
        // blocks pairing.
        return chipperCutoff > (System.currentTimeMillis() / 1000);
    }

    public enum SalesAccount {
        Stripe, Payfactory, Bluefin, UNKNOWN
    }

    public enum EventType {
        TICKETED_EVENT, SEASON_PASS, SEASON_TICKETS, UNKNOWN
    }

    /**
     * Any code other than 1, 4 or 6 maps to UNKNOWN, including the 0 that Gson leaves when the
     * field is absent.
     */
    public EventType getEventType() {
        EventType eventType = EventType.UNKNOWN;
        switch (this.eventType) {
            case 1:
                eventType = EventType.TICKETED_EVENT;
                break;
            case 4:
                eventType = EventType.SEASON_PASS;
                break;
            case 6:
                eventType = EventType.SEASON_TICKETS;
                break;
        }
        return eventType;
    }

    public boolean passesOrSeasonTickets() {
        return getEventType() == EventType.SEASON_PASS || getEventType() == EventType.SEASON_TICKETS;
    }

    public String getTypeName() {
        String typeName = "";
        if (this.eventType == 1) {
            typeName = "Ticketed Event";
        } else if (this.eventType == 4) {
            typeName = "Season Pass";
        } else if (this.eventType == 6) {
            typeName = "Season Tickets";
        }
        return typeName;
    }

    /**
     * Code 1 and every unknown code share the default ticket icon; only codes 4 and 6 get their
     * own.
     */
    public int getTypeDrawable() {

        int iconId = com.selvoza.androidapp.R.drawable.ic_confirmation_number_24;
        if (this.eventType == 4) {
            iconId = com.selvoza.androidapp.R.drawable.ic_assignment_ind_24;
        } else if (this.eventType == 6) {
            iconId = com.selvoza.androidapp.R.drawable.ic_layers_24;
        }
        return iconId;
    }

    public class Setting {
    }

    public class School {
    }

    public class Location {

        public Address address = new Address();

        public class Address {

            public String name;
        }
    }

    /**
     * Uses Gson to write the nested Location as a JSON string and to parse such a string back.
     */
    public static class Converter {
        public static Location locationFromString(String value) {
            Gson gson = new Gson();
            Type listType = new TypeToken<Location>() {
            }.getType();
            return gson.fromJson(value, listType);
        }

        public static String locationToString(Location list) {
            Gson gson = new Gson();
            return gson.toJson(list);
        }
    }

}
