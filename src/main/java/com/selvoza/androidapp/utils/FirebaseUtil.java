/*
 * Sends analytics events to Firebase Analytics. The static log helpers each build an Event and
 * chain setters that each write one key into the event's Bundle. They finish with log(), which
 * picks the event name and passes the Bundle to the analytics instance for the application.
 * logScreenView does not use Event: it builds its own screen_view Bundle, logs through an instance
 * taken from the current activity and also writes a line to the Android log. Setting the same key
 * twice keeps only the last value, because each setter is a plain Bundle put.
 */
package com.selvoza.androidapp.utils;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.shared.Application;

public class FirebaseUtil {
    /**
     * Event name that log() uses when an Event was built with a null or empty name.
     */
    public static final String DEFAULT_NAME = "android_general";

    public static void logScreenView(final String name, final String cls) {
        Log.i("Navigation", name + " " + cls);
        // Gets the analytics instance from the activity returned by Application.getActivity, not
        // from the application instance that Event.log uses.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(com.selvoza.androidapp.shared.Application.getActivity());
        Bundle params = new Bundle();
        params.putString("screen_name", name);
        params.putString("screen_class", cls);
        mFirebaseAnalytics.logEvent("screen_view", params);
    }

    /**
     * Records a point-of-sale failure as a purchase event marked failed: success is SUCCESS_FAILED
     * (0), value is 0, currency is USD, the tag goes into method and the affiliation is the
     * current user's instanceId.
     */
    public static void logPosError(final String tag, final String code, final String message, final String orderId) {
        // The returned user is dereferenced for instanceId, so it has to be non-null when this
        // runs.
        User user = Application.getInstance().getUser_2();

        // Content joins code and message with a colon, so code "E1" and message "declined" give
        // "E1: declined". A null orderId is stored as an empty transaction_id.
        new Event(Event.PURCHASE)
                .setAffiliation(user.instanceId)
                .setContentType("error")
                .setContent(String.format("%s: %s", code, message))
                .setCurrency(Event.CURRENCY_USD)
                .setMethod(tag)
                .setSuccess(Event.SUCCESS_FAILED)
                .setTransactionId(orderId == null ? "" : orderId)
                .setValue(0D)
                .log();
    }

    public static void logOfflineScanningActivation(final String instanceId, final String eventId, final String date) {
        // Content type joins the two ids with a hyphen, so "7" and "12" give "7-12". The date goes
        // into start_date, and the same data is then written to the Android log.
        new Event("offline_scanning_activated")
                .setContentType(instanceId + "-" + eventId)
                .setStartDate(date)
                .log();

        Log.i("offline_scanning_activated ", instanceId + "-" + eventId + " " + date);
    }

    public static void logOfflineScanningDeactivation(final String instanceId, final String eventId, final double minutes ) {
        // String.valueOf sends minutes through the String overload, so value holds text such as
        // "12.5" instead of a number.
        new Event("offline_scanning_duration")
                .setContentType(instanceId + "-" + eventId)
                .setValue(String.valueOf(minutes))
                .log();

        Log.i("offline_scanning_duration ", instanceId + "-" + eventId + " " + String.valueOf(minutes));
    }

    public static void logOfflineScanningSynced(final String instanceId, final String eventId, final int scannedCount ) {
        // The int count resolves to setValue(double) by widening, so 40 scans are stored as the
        // double 40.0.
        new Event("offline_scanning_synced")
                .setContentType(instanceId + "-" + eventId)
                .setValue(scannedCount)
                .log();

        Log.i("offline_scanning_synced ", instanceId + "-" + eventId + " " + scannedCount);
    }

    public static void logCardReader(final String pairable, int success, final String id, final String serial, final String brand, final String screen) {
        // Maps a reader pairing attempt onto select_item keys: pairable becomes affiliation, id
        // the content, serial the item id, brand the item brand and screen the screen name. Source
        // and content type are fixed strings.
        new Event(Event.SELECT_ITEM)
                .setAffiliation(pairable)
                .setSuccess(success)
                .setSource("Stripe")
                .setContentType("Reader pairing")
                .setContent(id)
                .setItemBrand(brand)
                .setItem(serial)
                .setScreenName(screen)
                .log();
    }

    /**
     * Fluent builder for one analytics event. Every setter returns this so calls can be chained,
     * and nothing is sent until log().
     */
    public static class Event {
        public static final String PURCHASE = "purchase";
        public static final String SCREEN_VIEW = "screen_view";
        public static final String SELECT_CONTENT = "select_content";
        public static final String SELECT_ITEM = "select_item";

        public static final String CURRENCY_USD = "USD";
        public static final int SUCCESS_FAILED = 0;

        /**
         * Public and mutable, so callers can add keys the setters do not cover before calling
         * log().
         */
        public final Bundle params;
        public final String name;

        public Event(final String name) {
            this.name = name;
            params = new Bundle();
        }

        public Event setAffiliation(final String value) {
            params.putString("affiliation", value);
            return this;
        }
        public Event setCampaign(final String value) {
            params.putString("campaign", value);
            return this;
        }
        public Event setContent(final String value) {
            params.putString("content", value);
            return this;
        }
        public Event setContentType(final String value) {
            params.putString("content_type", value);
            return this;
        }
        public Event setCurrency(final String value) {
            params.putString("currency", value);
            return this;
        }
        public Event setEndDate(final String value) {
            params.putString("end_date", value);
            return this;
        }
        public Event setItem(final String value) {
            params.putString("item_id", value);
            return this;
        }
        public Event setItemBrand(final String value) {
            params.putString("item_brand", value);
            return this;
        }
        public Event setMethod(final String value) {
            params.putString("method", value);
            return this;
        }
        public Event setQuantity(final int value) {
            params.putInt("quantity", value);
            return this;
        }
        public Event setScreenClass(final String value) {
            params.putString("screen_class", value);
            return this;
        }
        public Event setScreenName(final String value) {
            params.putString("screen_name", value);
            return this;
        }
        public Event setSource(final String value) {
            params.putString("source", value);
            return this;
        }
        public Event setStartDate(final String value) {
            params.putString("start_date", value);
            return this;
        }
        public Event setSuccess(final int value) {
            params.putInt("success", value);
            return this;
        }
        public Event setTransactionId(final String value) {
            params.putString("transaction_id", value);
            return this;
        }
        /**
         * Unboxes its argument into the double slot, so the Double passed in must be non-null.
         */
        public Event setValue(final Double value) {
            params.putDouble("value", value);
            return this;
        }
        /**
         * Stores text under the same value key the numeric overloads use. Whichever setter runs
         * last decides the stored type.
         */
        public Event setValue(final String value) {
            params.putString("value", value);
            return this;
        }

        public Event setValue(final double value) {
            params.putDouble("value", value);
            return this;
        }

        /**
         * Sends the Bundle as it is at call time. A second call sends the same event again.
         */
        public void log() {
            // With new Event(""), for example, the event is logged as android_general.
            final String name = this.name != null && !this.name.isEmpty() ? this.name : DEFAULT_NAME;
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Application.getInstance());
            firebaseAnalytics.logEvent(name, params);
        }
    }
}
